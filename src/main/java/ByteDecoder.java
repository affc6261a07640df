/**
 * Keeps decoding state in plain int and array fields beside static helpers over shared tables:
 * indexOfName interns names into SceneRasterizer.labels, counted by NodeList.modelNameCount;
 * isNameChar and isSafeChar classify characters; readString takes a length-prefixed string from a
 * PacketBuffer; decodeBytes maps bytes through WorldMap.tileData. Each helper rethrows a
 * RuntimeException via PacketBuffer.wrapException with its method and arguments.
 */
final class ByteDecoder {

	int lastCode;
	int bitPos;
	int lastValue;
	int height;
	int mark;
	int depth;
	int[] queue = new int[10];
	int itemCount;
	String name;
	int groupSize;
	int headerLen;
	int sourceIndex;
	int jumpIndex;
	int maxValue;
	int[] history;
	String label;
	int[] values;
	int total;
	int size;
	int bitCount;
	String text;
	int limit;
	int keyCount;
	static int nameCalls = 0;

	static final int indexOfName(String name, int codec) {
		try {
			if (codec >= -57)
				indexOfName(null, 116);
			checkCalls++;
			// The name "na", in any case, maps to index 0 and is not stored in the table.
			if (name.equalsIgnoreCase("na"))
				return 0;
			// Linear search. An unknown name is appended at index modelNameCount, which grows by one.
			// Matching ignores case, so the first spelling stored is kept.
			for (int i = 0;; i++) {
				if (i >= NodeList.modelNameCount) {
					SceneRasterizer.labels[NodeList.modelNameCount++] = name;
					return NodeList.modelNameCount - 1;
				}
				if (SceneRasterizer.labels[i].equalsIgnoreCase(name))
					return i;
			}
		} catch (RuntimeException e) {
			// Non-null references appear as {...} in the message, so the name's text is kept out
			// of it while null still shows as null.
			throw PacketBuffer.wrapException(e, new StringBuffer("p.C(")
					.append(name != null ? "{...}" : "null").append(',')
					.append(codec).append(')').toString());
		}
	}

	/**
	 * lastValue starts at -1; every other scalar set here starts at 0.
	 */
	ByteDecoder() {
		lastValue = -1;
		limit = 0;
		bitPos = 0;
		history = new int[12];
		values = new int[10];
		bitBuffer = 0;
		offset = 0;
		markCount = 0;
		mark = 0;
		depth = 0;
		groupSize = 0;
		headerLen = 0;
		itemCount = 0;
		total = 0;
	}

	int width;
	int markCount;
	int bitBuffer;
	int counter;
	int flagBits;
	int offset;
	int levelCount;
	static int[] objectHeights;
	int auxCount;
	int readPos;

	static int charCalls = 0;

	static final boolean isNameChar(char ch, int i) {
		try {
			// Any i other than 0 returns false without counting the call; with 0, '_' is accepted
			// and 'a' rejected.
			if (i != 0)
				return false;
			charCalls++;
			return ch == '\u00a0' || ch == ' ' || ch == '_' || ch == '-';
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("p.E(").append(ch)
					.append(',').append(i).append(')').toString());
		}
	}
	static int charTestCalls = 0;

	static final boolean isSafeChar(int i, char ch) {
		try {
			charTestCalls++;
			if (Character.isISOControl(ch))
				return false;
			if (UiText.isAlphanumeric(ch, -121))
				return true;
			for (int j = 0; j < CharTable.allowed.length; j++)
				if (ch == CharTable.allowed[j])
					return true;

			// Any i other than 28107, such as the 110 passed by readString, also sets the shared
			// objectHeights to null before the marker check.
			if (i != 28107)
				objectHeights = null;
			for (int k = 0; k < TextFormat.markers.length; k++)
				if (ch == TextFormat.markers[k])
					return true;

			return false;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("p.A(").append(i)
					.append(',').append(ch).append(')').toString());
		}
	}

	static final String readString(PacketBuffer packet, int maxLength,
			boolean allowHtml) {
		try {
			safeCalls++;
			try {
				int expectedLen = packet.readSmart(-32768);
				// The read length is capped, so 300 with maxLength 80 gives an 80-byte buffer.
				if (maxLength < expectedLen)
					expectedLen = maxLength;
				byte rawData[] = new byte[expectedLen];
				if (allowHtml)
					isSafeChar(110, '\uFFAD');
				// The packet's position moves forward by the count that decode returns.
				packet.position += TextFormat.handler.decode(packet.data,
						packet.position, 0, expectedLen, rawData, (byte) 61);
				return ImageStreamSource.decodeCp1252(rawData, 0, expectedLen, 0);
			} catch (Exception exception) {
				return "Cabbage";
			}
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("p.D(")
					.append(packet != null ? "{...}" : "null").append(',')
					.append(maxLength).append(',').append(allowHtml)
					.append(')').toString());
		}
	}

	static int safeCalls = 0;

	static final byte[] decodeBytes(byte buffer[], int length, int offset,
			int i) {
		try {
			decodeCount++;
			byte result[] = new byte[length];
			// Slots below offset stay 0: with length 4 and offset 1, result[0] is 0 and
			// result[1..3] come from buffer[i+1..i+3].
			for (int j = offset; j < length; j++)
				result[j] = WorldMap.tileData[ThreadUtil.maskByte(255, buffer[i + j])];

			return result;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("p.B(")
					.append(buffer != null ? "{...}" : "null").append(',')
					.append(length).append(',').append(offset).append(',')
					.append(i).append(')').toString());
		}
	}

	static int checkCalls = 0;
	static int decodeCount = 0;
}
