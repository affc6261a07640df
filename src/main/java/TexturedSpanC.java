/**
 * Holds one int array and three string arrays, shared.
 */
final class TexturedSpanC {
	static int[] bases;
	static String[] texNames;
	static String[] labels;
	static String[] cNames;
}
