final class ColorUtil {

	/**
	 * Packs three 0..255 components into one 0xRRGGBB colour.
	 */
	static final int pack(int guard, int red, int green, int blue) {
		// Uses + rather than |, so a component above 255 spills into its neighbour.
		return (red << 16) + (green << 8) + blue;
	}
}
