/**
 * A runtime failure together with the call context gathered while it travels outwards.
 */
final class WrappedException extends RuntimeException {
	Throwable cause;
	String context;

	WrappedException(Throwable cause, String context) {
		this.cause = cause;
		this.context = context;
	}

	/**
	 * Encodes text as CP1252, one byte per character.
	 */
	static final byte[] toBytes(String text, int guard) {
		byte[] out = new byte[text.length()];
		ThreadUtil.encodeCp1252(out, 0, (byte) 122, text, text.length(), 0);
		return out;
	}

	/**
	 * CRC-32 of data[start..end), through the table PixelRenderer builds.
	 */
	static final int checksum(int start, byte guard, byte[] data, int end) {
		// Starts at all ones and is inverted on return, as CRC-32 requires; an empty range (start
		// equal to end) returns 0.
		int crc = -1;
		for (int i = start; i < end; i++)
			crc = crc >>> 8 ^ PixelRenderer.crcTable[(crc ^ data[i]) & 0xff];
		return ~crc;
	}
}
