/**
 * Holds one shared static string array.
 */
final class TextTable {
	static String[] texts;
}
