/**
 * Returns the bitwise AND of two ints.
 */
final class BitOps {

	static final int and(int a, int b) {
		return a & b;
	}
}
