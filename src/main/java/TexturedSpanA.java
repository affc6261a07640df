/**
 * Holds two shared static int arrays, created elsewhere.
 */
final class TexturedSpanA {
	static int[] spanSizes;
	static int[] decorationSolid;
}
