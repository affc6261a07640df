/*
 * Extends Surface with a sprite dispatcher that passes each sprite id to a host client routine
 * chosen by id range, or to Surface itself for low ids. It also has two static helpers: a signed
 * 16-bit big-endian byte read, and a quicksort that reorders an int key array and an Object array
 * together. On a RuntimeException, each method rethrows it through PacketBuffer.wrapException with
 * a tag built from its arguments.
 */
import java.awt.Component;

final class GameSurface extends Surface {
	static int[] roofTextures;
	static int drawCalls;
	static String[] labels = new String[100];
	static int readCalls;
	static int sortCalls;
	client host;

	/**
	 * When flag is set this returns 64; otherwise data[i1] is the high byte and data[i1+1] the low
	 * byte, and results 32768..65535 drop by 65536, so bytes 0xFF,0xFE give 65534 and then -2.
	 */
	static final int readShort(int i1, byte[] data, boolean flag) {
		try {
			if (flag) {
				return 64;
			}
			readCalls++;
			int value = 256 * ThreadUtil.maskByte(255, data[i1]) + ThreadUtil.maskByte(255, data[1 + i1]);
			if (value > 32767) {
				value -= 65536;
			}
			return value;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("mb.MB(").append(i1).append(',').append(data != null ? "{...}" : "null").append(',').append(flag).append(')').toString());
		}
	}

	/**
	 * The ranges are tested from the top down and the matched base is subtracted: 45123 goes to
	 * drawSprite40000 as 5123, 20000..39999 to drawSprite20000, 5000..19999 to drawSprite5000, and
	 * anything lower to Surface.drawSprite unchanged.
	 */
	final void dispatchDraw(int i1, int i2, byte b, int i3, int i4, int i5, int i6, int i7) {
		try {
			drawCalls++;
			if (b > -89) {
				labels = null;
			}
			// the id range selects which drawing routine handles the sprite
			if (i6 >= 50000) {
				this.host.drawSprite50000(i7, i1, i2, i4, 256, i6 - 50000, i5);
				return;
			}
			if (i6 >= 40000) {
				this.host.drawSprite40000(i7, i5, i2, 0, i1, i4, i6 - 40000);
				return;
			}
			if (i6 < 20000) {
				if (i6 >= 5000) {
					this.host.drawSprite5000(72, i4, i1, i2, i7, i3, i6 - 5000, i5);
					return;
				}
				super.drawSprite(i2, i7, i4, (byte) -117, i5, i6);
			} else {
				this.host.drawSprite20000(300, i6 - 20000, i3, i2, i5, i4, i1, i7);
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("mb.O(").append(i1).append(',').append(i2).append(',').append(b).append(',').append(i3).append(',').append(i4).append(',').append(i5).append(',').append(i6).append(',').append(i7).append(')').toString());
		}
	}

	GameSurface(int i1, int i2, int i3, Component component) {
		super(i1, i2, i3, component);
	}

	/**
	 * Sorts keys[lo..hi] ascending by recursive partitioning and swaps values at the same indices,
	 * so each value stays with its key; no partitioning happens unless lo < hi.
	 */
	static final void quickSortPairs(byte b, int[] keys, Object[] values, int lo, int hi) {
		int yk = client.controlFlag;
		try {
			if (~lo > ~hi) {
				int mid = (lo + hi) / 2;
				int store = lo;
				int pivot = keys[mid];
				keys[mid] = keys[hi];
				keys[hi] = pivot;
				Object pivotValue = values[mid];
				values[mid] = values[hi];
				values[hi] = pivotValue;
				int scan = lo;
				boolean scanning = yk == 0;
				while (true) {
					if (scanning) {
						if (~scan <= ~hi) {
							break;
						}
						scanning = false;
					} else {
						// A key moves left when it is below the pivot, or equal to it at an odd
						// scan index, which splits runs of equal keys between both halves.
						// Example: for keys 3,1,2 the pivot 1 is parked at the end, no key moves,
						// and 1 swaps to the front, giving 1,2,3.
						if (~(pivot + (scan & 1)) < ~keys[scan]) {
							int tmp = keys[scan];
							keys[scan] = keys[store];
							keys[store] = tmp;
							Object tmpValue = values[scan];
							values[scan] = values[store];
							values[store++] = tmpValue;
						}
						scan++;
						scanning = true;
					}
				}
				keys[hi] = keys[store];
				keys[store] = pivot;
				values[hi] = values[store];
				values[store] = pivotValue;
				quickSortPairs((byte) 44, keys, values, lo, store - 1);
				quickSortPairs((byte) -101, keys, values, store + 1, hi);
			}
			int unused = -115 % ((-41 - b) / 53);
			sortCalls++;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("mb.LB(").append(b).append(',').append(keys != null ? "{...}" : "null").append(',').append(values != null ? "{...}" : "null").append(',').append(lo).append(',').append(hi).append(')').toString());
		}
	}
}
