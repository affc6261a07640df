/*
 * Builds per-font glyph bytes from AWT font metrics and reads zero-terminated strings from a
 * shared byte buffer. loadFont turns a font name into a Helvetica Font and draws its 95 characters
 * through DownloadTask.drawGlyph. It then copies the bytes gathered in LinkedNode.largeBuffer into
 * GlyphTables.glyphs at the given font index, and may go on to load variant forms into that same
 * slot. Instances only allocate their working arrays.
 */
import java.awt.Font;
import java.awt.FontMetrics;

final class NetConfig {
	int lineHeight;
	int baseline;
	static Platform platform;
	int glyphCount;
	int[] lengths;
	byte mode;
	int[] kernTable;
	int[][] tables;
	byte[] bitmap;
	int total;
	static int[] widths;
	int flushed;
	static int drawCalls;
	static int createCalls = 0;
	int width;
	byte[] window;
	int position;
	static int readCalls;
	static int[] stride;
	boolean[] enabled;
	int[] counts;
	int[] codes;
	int bitPos = 0;
	byte[] output;
	byte[] packed;
	boolean[] usedFlags = new boolean[256];
	byte[] scratch = new byte[4096];
	int glyphIndex;
	int cursor;
	int minCode;
	byte[] symbols;
	int maxCode;
	byte[][] tableData;
	static int[] advances;
	int height;
	int[][] hints;
	int bufferCount;
	int[][] spacing;
	int written;

	/**
	 * Name parsing strips, in this order: a leading helvetica, h, f (sets bold), d (sets
	 * underline), a .jf suffix, a trailing b (Font style 1) and a trailing p, then parses the rest
	 * as the point size. Example: h12b.jf becomes 12b.jf, then 12b, then 12 with style 1. A
	 * non-numeric remainder makes parseInt throw, and that exception is wrapped.
	 */
	static final boolean loadFont(String name, int fontIndex, byte b, GameApplet canvas) {
		int yk = client.controlFlag;
		try {
			drawCalls++;
			boolean bold = false;
			boolean underline = false;
			name = name.toLowerCase();
			if (name.startsWith("helvetica")) {
				name = name.substring(9);
			}
			if (name.startsWith("h")) {
				name = name.substring(1);
			}
			if (name.startsWith("f")) {
				bold = true;
				name = name.substring(1);
			}
			if (name.startsWith("d")) {
				underline = true;
				name = name.substring(1);
			}
			if (name.endsWith(".jf")) {
				name = name.substring(0, name.length() - 3);
			}
			int style = 0;
			if (name.endsWith("b")) {
				style = 1;
				name = name.substring(0, name.length() - 1);
			}
			if (name.endsWith("p")) {
				name = name.substring(0, name.length() - 1);
			}
			int size = Integer.parseInt(name);
			Font font = new Font("Helvetica", style, size);
			if (b != -65) {
				widths = null;
			}
			FontMetrics metrics = canvas.getFontMetrics(font);
			// tickCount is reset to 855 before drawing, and whatever value it holds after the
			// drawGlyph calls sets how many bytes are copied out of LinkedNode.largeBuffer below.
			HuffmanCodec.tickCount = 855;
			String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
			int charIndex = 0;
			boolean iterating = yk == 0;
			while (true) {
				if (iterating) {
					// The loop ends after 95 characters (charIndex 0 to 94); if drawGlyph returns
					// false, the load stops before this call writes the slot.
					if (~charIndex <= -96) {
						break;
					}
					iterating = false;
				} else {
					if (!DownloadTask.drawGlyph(underline, chars.charAt(charIndex), fontIndex, metrics, font, canvas, b ^ 0xffffe601, charIndex)) {
						return false;
					}
					charIndex++;
					iterating = true;
				}
			}
			GlyphTables.glyphs[fontIndex] = new byte[HuffmanCodec.tickCount];
			int g = 0;
			boolean copying = yk == 0;
			while (true) {
				if (copying) {
					if (HuffmanCodec.tickCount <= g) {
						break;
					}
					copying = false;
				} else {
					GlyphTables.glyphs[fontIndex][g] = LinkedNode.largeBuffer[g];
					g++;
					copying = true;
				}
			}
			// After a style-1 load with pendingVariant set, the flag is cleared and f<size>p is
			// loaded into the same fontIndex. That nested call parses bold as true, so it then
			// loads d<size>p, the underline form, into that slot as well.
			if (style == 1 && Face.pendingVariant[fontIndex]) {
				Face.pendingVariant[fontIndex] = false;
				if (!loadFont(new StringBuffer("f").append(size).append("p").toString(), fontIndex, (byte) -65, canvas)) {
					return false;
				}
			}
			if (bold && !Face.pendingVariant[fontIndex]) {
				Face.pendingVariant[fontIndex] = false;
				if (!loadFont(new StringBuffer("d").append(size).append("p").toString(), fontIndex, (byte) -65, canvas)) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("ma.B(").append(name != null ? "{...}" : "null").append(',').append(fontIndex).append(',').append(b).append(',').append(canvas != null ? "{...}" : "null").append(')').toString());
		}
	}

	/**
	 * Reads from WorldMap.scratch at the shared cursor ColorModelHolder.offset and leaves the
	 * cursor one past the zero byte, so consecutive calls read consecutive strings. Example:
	 * 'A','B',0 at offset 10 give "AB" with offset 13. Each byte is cast straight to char, so a
	 * negative byte such as -23 becomes U+FFE9.
	 */
	static final String readString(int id) {
		int yk = client.controlFlag;
		try {
			readCalls++;
			if (id != 9) {
				readString(83);
			}
			// read a zero-terminated string
			String str = "";
			boolean reading = yk == 0;
			while (true) {
				if (reading) {
					if (~WorldMap.scratch[ColorModelHolder.offset] == -1) {
						ColorModelHolder.offset++;
						break;
					}
					reading = false;
				} else {
					str = new StringBuffer(String.valueOf(str)).append((char) WorldMap.scratch[ColorModelHolder.offset++]).toString();
					reading = true;
				}
			}
			return str;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("ma.A(").append(id).append(')').toString());
		}
	}

	{
		this.symbols = new byte[256];
		this.kernTable = new int[256];
	}

	NetConfig() {
		// tableData, hints, tables and spacing each have 6 rows of 258, matching the 6 entries of
		// counts; packed and bitmap are both 18002 bytes.
		this.packed = new byte[18002];
		this.bitmap = new byte[18002];
		this.enabled = new boolean[16];
		this.codes = new int[257];
		this.flushed = 0;
		this.lengths = new int[16];
		this.tableData = new byte[6][258];
		this.counts = new int[6];
		this.hints = new int[6][258];
		this.tables = new int[6][258];
		this.spacing = new int[6][258];
	}
}
