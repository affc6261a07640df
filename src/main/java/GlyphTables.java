/**
 * Static glyph storage: 50 per-font byte arrays, plus size and offset tables.
 */
final class GlyphTables {
	static byte[][] glyphs = new byte[50][];
	static int count = 0;
	static int sizeTotal;
	static int[] sizes = new int[100];
	static int[] offsets = new int[100];
}
