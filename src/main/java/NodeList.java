/*
 * Combines static helpers with a circular doubly linked list built around a sentinel.
 * decodeArchive finds a named entry in a packed archive and decompresses or copies it, foldAccent
 * maps accented Latin letters to plain lowercase and separators to '_', and createDevice builds an
 * AudioDevice, falling back to simpler kinds when one fails. In the list, linkNode appends at the
 * tail, unlinkLast starts a backward walk from the tail, and unlinkFirst continues that walk
 * through the head cursor without removing any node.
 */
import java.awt.Component;

final class NodeList {
	static int loadCount;
	static int[] sortKeys;

	/**
	 * Archive layout: a 2-byte big-endian entry count, then 10 bytes per entry (a 4-byte name
	 * hash, a 3-byte unpacked size and a 3-byte packed size), then the entries' data back to back
	 * in table order. Returns null when no hash matches.
	 */
	static final byte[] decodeArchive(int extraSize, byte[] archive, byte[] output, boolean flag, String name) {
		int yk = client.controlFlag;
		try {
			if (!flag) {
				createDevice(null, (byte) 91, null, 61, -103);
			}
			unpackCount++;
			int entryCount = (0xff & archive[0]) * 256 - -(0xff & archive[1]);
			// entries are looked up by a hash of the upper-cased name
			name = name.toUpperCase();
			int hash = 0;
			int idx = 0;
			boolean found = yk == 0;
			int dataPos;
			while (true) {
				if (found) {
					if (~idx <= ~name.length()) {
						break;
					}
					found = false;
				} else {
					// hash = hash * 61 + ch - 32 over the upper-cased name, wrapping on int
					// overflow; "A" gives 33 and "AB" gives 33 * 61 + 66 - 32 = 2047. Only hashes
					// are compared, so the first entry with an equal hash is returned.
					hash = hash * 61 - -name.charAt(idx) - 32;
					idx++;
					found = true;
				}
			}
			// Entry 0's data starts right after the table, and each entry that does not match
			// advances dataPos by its packed size.
			dataPos = 2 - -(entryCount * 10);
			int entryIdx = 0;
			boolean searching = yk == 0;
			while (true) {
				if (searching) {
					if (entryIdx >= entryCount) {
						break;
					}
					searching = false;
				} else {
					int entryHash = (0xff & archive[entryIdx * 10 - -5])
							+ (65536 * (0xff & archive[3 + 10 * entryIdx]) + (archive[entryIdx * 10 - -2] & 0xff) * 16777216)
							+ 256 * (0xff & archive[4 + 10 * entryIdx]);
					int unpackedSize = (archive[entryIdx * 10 - -8] & 0xff) + 256 * (archive[7 + entryIdx * 10] & 0xff)
							+ (0xff & archive[10 * entryIdx - -6]) * 65536;
					int packedSize = 256 * (archive[10 * entryIdx + 10] & 0xff) + (0xff & archive[9 + entryIdx * 10]) * 65536
							- -(archive[11 + entryIdx * 10] & 0xff);
					if (~entryHash == ~hash) {
						// A caller-supplied output is used as given and must hold unpackedSize
						// bytes; a newly made one gets extraSize spare bytes at its end.
						if (output == null) {
							output = new byte[unpackedSize + extraSize];
						}
						// Differing sizes mean a compressed entry, which Decompressor.decompress
						// writes into output; equal sizes mean it is stored raw and is copied byte
						// for byte.
						if (~unpackedSize != ~packedSize) {
							Decompressor.decompress(output, unpackedSize, archive, packedSize, dataPos);
							if (yk == 0) {
								return output;
							}
						}
						int copyIdx = 0;
						boolean copying = yk == 0;
						while (true) {
							if (copying) {
								if (copyIdx >= unpackedSize) {
									break;
								}
								copying = false;
							} else {
								output[copyIdx] = archive[copyIdx + dataPos];
								copyIdx++;
								copying = true;
							}
						}
						return output;
					}
					dataPos += packedSize;
					entryIdx++;
					searching = true;
				}
			}
			return null;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.B(").append(extraSize).append(',').append(archive != null ? "{...}" : "null").append(',').append(output != null ? "{...}" : "null").append(',').append(flag).append(',').append(name != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Space, U+00A0, '_' and '-' become '_', while '[', ']' and '#' pass through unchanged. The
	 * accented vowels listed fold to a, e, i, o or u; ç and Ç become c, ÿ and Ÿ become y, ñ and Ñ
	 * become n, and ß becomes b (or '_' when client.controlFlag is nonzero). Any other character
	 * is lower-cased, so 'É' gives 'e' and 'Q' gives 'q'. A test of the form ~ch == -N checks ch
	 * == N - 1.
	 */
	static final char foldAccent(char input, int i1) {
		try {
			foldCount++;
			if (i1 > -55) {
				sortKeys = null;
			}
			char ch = input;
			if (~ch != -33 && ~ch != -161 && ch != '_' && ch != '-') {
				if (~ch == -92 || ch == ']' || ~ch == -36) {
					return input;
				}
				if (ch == '\u00e0' || ch == '\u00e1' || ch == '\u00e2' || ch == '\u00e4' || ~ch == -228
						|| ch == '\u00c0' || ch == '\u00c1' || ch == '\u00c2' || ch == '\u00c4' || ~ch == -196) {
					return 'a';
				}
				if (~ch == -233 || ch == '\u00e9' || ~ch == -235 || ch == '\u00eb' || ~ch == -201 || ch == '\u00c9'
						|| ch == '\u00ca' || ~ch == -204) {
					return 'e';
				}
				if (ch == '\u00ed' || ch == '\u00ee' || ch == '\u00ef' || ch == '\u00cd' || ~ch == -207 || ~ch == -208) {
					return 'i';
				}
				if (~ch == -243 || ch == '\u00f3' || ch == '\u00f4' || ~ch == -247 || ~ch == -246 || ~ch == -211
						|| ch == '\u00d3' || ch == '\u00d4' || ~ch == -215 || ch == '\u00d5') {
					return 'o';
				}
				if (~ch == -250 || ~ch == -251 || ~ch == -252 || ~ch == -253 || ~ch == -218 || ch == '\u00da'
						|| ~ch == -220 || ch == '\u00dc') {
					return 'u';
				}
				if (~ch == -232 || ~ch == -200) {
					return 'c';
				}
				if (ch == '\u00ff' || ~ch == -377) {
					return 'y';
				}
				if (ch == '\u00f1' || ch == '\u00d1') {
					return 'n';
				}
				if (ch != '\u00df') {
					return Character.toLowerCase(input);
				}
				if (client.controlFlag == 0) {
					return 'b';
				}
			}
			return '_';
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.A(").append(input).append(',').append(i1).append(')').toString());
		}
	}

	/**
	 * Inserts node just before the sentinel, making it the new tail; a node whose next is set is
	 * unlinked first. Linking A and then B gives the ring sentinel, A, B.
	 */
	final void linkNode(byte b, LinkedNode node) {
		try {
			if (node.next != null) {
				node.unlink(-19909);
			}
			setCount++;
			if (b < 55) {
				foldAccent('\u0017', -63);
			}
			node.next = this.sentinel;
			node.prev = this.sentinel.prev;
			node.next.prev = node;
			node.prev.next = node;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.C(").append(b).append(',').append(node != null ? "{...}" : "null").append(')').toString());
		}
	}

	LinkedNode sentinel;
	private LinkedNode head;
	/**
	 * Returns the node under the head cursor and moves the cursor to its prev, so repeated calls
	 * walk toward the front; at the sentinel it clears the cursor and returns null. Any argument
	 * other than -208 returns null without moving the cursor. unlinkLast must run first to set the
	 * cursor.
	 */
	final LinkedNode unlinkFirst(int i1) {
		try {
			if (i1 != -208) {
				return null;
			}
			removeCount++;
			LinkedNode first = this.head;
			if (this.sentinel == first) {
				this.head = null;
				return null;
			}
			this.head = first.prev;
			return first;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.E(").append(i1).append(')').toString());
		}
	}

	/**
	 * Starts the backward walk by returning the tail and parking the cursor on the node before it,
	 * or returns null on an empty list. With A and B linked, this returns B, and then unlinkFirst
	 * returns A and then null.
	 */
	final LinkedNode unlinkLast(int i1) {
		try {
			loadCount++;
			LinkedNode last = this.sentinel.prev;
			if (this.sentinel == last) {
				this.head = null;
				return null;
			}
			if (i1 != 2) {
				foldAccent('\b', -8);
			}
			this.head = last.prev;
			return last;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.F(").append(i1).append(')').toString());
		}
	}

	{
		this.sentinel = new LinkedNode();
	}


	public NodeList() {
		try {
			// The sentinel is created by the instance initializer before this runs; pointing it at
			// itself in both directions marks the list as empty.
			this.sentinel.next = this.sentinel;
			this.sentinel.prev = this.sentinel;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.<init>(").append(')').toString());
		}
	}

	static int unpackCount;
	static int foldCount;
	static int removeCount;
	static int modelNameCount = 0;
	static int decodeCount;
	static int setCount;

	/**
	 * Needs TexturedSpanB.sampleRate to be nonzero (otherwise IllegalStateException) and index to
	 * be 0 or 1 (otherwise IllegalArgumentException), and both exceptions are rethrown through
	 * wrapException. It tries AudioOutput, loaded by reflection, first; any Throwable there
	 * switches to SinkOutput, and a failure there returns a bare AudioDevice.
	 */
	static final AudioDevice createDevice(Platform platform, byte b, Component component, int bufferSize, int index) {
		try {
			createCount++;
			if (b != -32) {
				decodeCount = 57;
			}
			if (~TexturedSpanB.sampleRate != -1) {
				if (index < 0 || ~index <= -3) {
					throw new IllegalArgumentException();
				}
				if (~bufferSize > -257) {
					bufferSize = 256;
				}
				try {
					AudioDevice device = ((AudioDevice) Class.forName("AudioOutput").newInstance());
					device.bufferSize = bufferSize;
					// 256 ints per channel: 512 for stereo, 256 for mono.
					device.samples = new int[(BufferedFile.stereo ? 2 : 1) * 256];
					device.attach(component);
					// Rounds bufferSize down to a multiple of 1024, adds 1024 and caps the result
					// at 16384: 256 gives 1024, 5000 gives 5120 and 20000 gives 16384.
					device.capacity = (bufferSize & -1024) - -1024;
					if (device.capacity > 16384) {
						device.capacity = 16384;
					}
					device.setLimit(device.capacity);
					// A sound thread is created and started only while BufferUtil.soundThread is
					// null and soundThreadPriority is positive; after that, devices just claim a
					// slot in it.
					if (BitBuffer.soundThreadPriority > 0 && BufferUtil.soundThread == null) {
						BufferUtil.soundThread = new SoundThread();
						BufferUtil.soundThread.platform = platform;
						platform.startTask(BitBuffer.soundThreadPriority, BufferUtil.soundThread, (byte) 126);
					}
					if (BufferUtil.soundThread != null) {
						if (BufferUtil.soundThread.slots[index] != null) {
							// The catch below takes this throw, so an occupied slot falls through
							// to the fallback and then to a plain AudioDevice.
							throw new IllegalArgumentException();
						}
						BufferUtil.soundThread.slots[index] = device;
					}
					return device;
				} catch (Throwable failure) {
					// fall back to the built-in implementation when AudioOutput cannot be made
					try {
						AudioDevice generic = new SinkOutput(platform, index);
						generic.bufferSize = bufferSize;
						generic.samples = new int[(BufferedFile.stereo ? 2 : 1) * 256];
						generic.attach(component);
						// This fallback sets capacity to the 16384 maximum no matter what
						// bufferSize is.
						generic.capacity = 16384;
						generic.setLimit(generic.capacity);
						if (BitBuffer.soundThreadPriority > 0 && BufferUtil.soundThread == null) {
							BufferUtil.soundThread = new SoundThread();
							BufferUtil.soundThread.platform = platform;
							platform.startTask(BitBuffer.soundThreadPriority, BufferUtil.soundThread, (byte) 125);
						}
						if (BufferUtil.soundThread != null) {
							if (BufferUtil.soundThread.slots[index] != null) {
								throw new IllegalArgumentException();
							}
							BufferUtil.soundThread.slots[index] = generic;
						}
						return generic;
					} catch (Throwable ignored) {
						// Last resort: a plain AudioDevice stored in no slot.
						return new AudioDevice();
					}
				}
			}
			throw new IllegalStateException();
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("n.D(").append(platform != null ? "{...}" : "null").append(',').append(b).append(',').append(component != null ? "{...}" : "null").append(',').append(bufferSize).append(',').append(index).append(')').toString());
		}
	}

	static int createCount;
}
