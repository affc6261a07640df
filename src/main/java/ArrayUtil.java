final class ArrayUtil {
	static int[] checkpoints;
	static int[] extra;

	/**
	 * Returns the number of set bits, so 1 means value is a power of two.
	 */
	static final int checkValue(int value, byte guard) {
		return Integer.bitCount(value);
	}

	static final void sortPairs(Object[] values, int[] keys, int guard) {
		// The range handed over is the whole keys array, 0 to keys.length - 1.
		GameSurface.quickSortPairs((byte) 44, keys, values, 0, keys.length - 1);
	}
}
