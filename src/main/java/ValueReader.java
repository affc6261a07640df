final class ValueReader {
	static int[] ranks;

	/**
	 * Returns the next big-endian 2-byte value of integer.dat; Span.incCursor reads one byte.
	 */
	static final int readValue(boolean flag) {
		// Java evaluates the left operand first, so the first byte read becomes the high byte.
		return (Span.incCursor(14894) << 8) + Span.incCursor(14894);
	}
}
