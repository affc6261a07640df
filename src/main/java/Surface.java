import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * The 2D pixel surface: 0xRRGGBB pixels, sprite slots grabbed from it, and text drawn with the
 * glyph tables that NetConfig.loadFont builds.
 */
class Surface {
	/**
	 * Indexed by object id; WorldMap.addObjects uses it to pick the model to copy.
	 */
	static int[] modelIndices;

	final int width;
	final int height;
	final int[] pixels;
	private final BufferedImage image;
	private final Component component;
	private final int[][] slotPixels;
	private final int[] slotWidths;
	private final int[] slotHeights;

	Surface(int width, int height, int count, Component component) {
		this.width = width;
		this.height = height;
		this.component = component;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// This is the image's own backing array, so pixel writes show in image with no copy step,
		// and draw only blits it.
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		slotPixels = new int[count][];
		slotWidths = new int[count];
		slotHeights = new int[count];
	}

	final void draw(Graphics graphics) {
		graphics.drawImage(image, 0, 0, component);
	}

	final void reset(byte guard) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0;
	}

	/**
	 * Points off the surface are dropped, so a row running past the right edge does not wrap onto
	 * the next line.
	 */
	final void setPixel(int x, int guard, int colour, int y) {
		if (x >= 0 && y >= 0 && x < width && y < height)
			pixels[x + y * width] = colour;
	}

	final void fillRow(byte guard, int colour, int y, int length, int x) {
		for (int i = 0; i < length; i++)
			setPixel(x + i, 0, colour, y);
	}

	final void fillColumn(int length, int colour, int x, int guard, int y) {
		for (int i = 0; i < length; i++)
			setPixel(x, 0, colour, y + i);
	}

	/**
	 * Blends colour over the rectangle, alpha out of 256.
	 */
	final void fillRect(int alpha, int x, int height, int y, int colour, int guard, int width) {
		// Both loops are clipped to the surface, so a rectangle partly off it only touches the
		// visible part.
		for (int yy = Math.max(y, 0); yy < Math.min(y + height, this.height); yy++)
			for (int xx = Math.max(x, 0); xx < Math.min(x + width, this.width); xx++) {
				int old = pixels[xx + yy * this.width];
				// Red and blue share one multiply and green gets another. The masks drop bits that
				// spill into the next channel, and >>> 8 divides by 256. Example: alpha 128 of
				// 0xff0000 over black gives 0x7f0000.
				pixels[xx + yy * this.width] = ((colour & 0xff00ff) * alpha + (old & 0xff00ff) * (256 - alpha) & 0xff00ff00)
						+ ((colour & 0xff00) * alpha + (old & 0xff00) * (256 - alpha) & 0xff0000) >>> 8;
			}
	}

	/**
	 * Grabs the width by height region at (x, y) into sprite slot slot.
	 */
	final void copyRegion(int x, int width, int y, int slot, int height, int guard) {
		// No clipping here: the region must lie inside the surface, or System.arraycopy throws.
		int[] grabbed = new int[width * height];
		for (int yy = 0; yy < height; yy++)
			System.arraycopy(pixels, x + (y + yy) * this.width, grabbed, yy * width, width);
		slotPixels[slot] = grabbed;
		slotWidths[slot] = width;
		slotHeights[slot] = height;
	}

	/**
	 * Draws sprite slot id scaled to width by height at (x, y); black pixels are left out.
	 */
	void drawSprite(int x, int y, int width, byte guard, int height, int id) {
		int[] sprite = slotPixels[id];
		if (sprite == null || width <= 0 || height <= 0)
			return;
		for (int yy = 0; yy < height; yy++)
			for (int xx = 0; xx < width; xx++) {
				// Nearest-neighbour scaling. A 10-wide sprite drawn at width 20 reads column xx *
				// 10 / 20, so each source column is used twice.
				int colour = sprite[xx * slotWidths[id] / width + yy * slotHeights[id] / height * slotWidths[id]];
				// 0 is transparent, so pure black cannot be drawn from a sprite.
				if (colour != 0)
					setPixel(x + xx, 0, colour, y + yy);
			}
	}

	final int lineHeightOf(int guard, int font) {
		return GlyphTables.glyphs[font][4];
	}

	final int textWidth(String text, int font, int guard) {
		int total = 0;
		for (int i = 0; i < text.length(); i++)
			total += GlyphTables.glyphs[font][FileIndex.charIndexTable[text.charAt(i) & 0xff] + 6];
		return total;
	}

	/**
	 * Draws text with its baseline at y. A glyph's 9 header bytes hold its data offset (3 bytes),
	 * width, height, ascent, advance and two spare bytes; its data is one byte a pixel.
	 */
	final void drawText(int font, int x, int y, String text, int colour, int guard) {
		byte[] glyphs = GlyphTables.glyphs[font];
		for (int i = 0; i < text.length(); i++) {
			int header = FileIndex.charIndexTable[text.charAt(i) & 0xff];
			int offset = ((glyphs[header] & 0xff) << 16) + ((glyphs[header + 1] & 0xff) << 8) + (glyphs[header + 2] & 0xff);
			// Header bytes are read signed, so a width or height of 128 or more reads negative and
			// draws nothing.
			int glyphWidth = glyphs[header + 3];
			int top = y - glyphs[header + 5];
			for (int yy = 0; yy < glyphs[header + 4]; yy++)
				for (int xx = 0; xx < glyphWidth; xx++)
					if (glyphs[offset + xx + yy * glyphWidth] != 0)
						setPixel(x + xx, 0, colour, top + yy);
			x += glyphs[header + 6];
		}
	}
}
