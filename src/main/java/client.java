/**
 * The program: its start, and the statics and drawing the other classes reach it through.
 */
final class client extends BoundsMinI {
	static int controlFlag;
	static int[] levelTable;

	/**
	 * Returns the next big-endian 4-byte value of integer.dat.
	 */
	static final int readValue(int guard) {
		return (ValueReader.readValue(true) << 16) + ValueReader.readValue(true);
	}

	static final void dispatch(Stream helper, Object arg, byte guard) {
	}

	final void addMessage(int progress, String text, int guard) {
		throw new UnsupportedOperationException("the loading screen comes with the start issue (#3)");
	}

	final void drawSprite50000(int y, int unused, int x, int width, int guard, int id, int height) {
		throw new UnsupportedOperationException("sprite drawing comes with the world map issue (#4)");
	}

	final void drawSprite40000(int y, int height, int x, int guard, int unused, int width, int id) {
		throw new UnsupportedOperationException("sprite drawing comes with the world map issue (#4)");
	}

	final void drawSprite5000(int guard, int width, int unused, int x, int y, int unused2, int id, int height) {
		throw new UnsupportedOperationException("sprite drawing comes with the world map issue (#4)");
	}

	final void drawSprite20000(int guard, int id, int unused, int x, int height, int width, int unused2, int y) {
		throw new UnsupportedOperationException("sprite drawing comes with the world map issue (#4)");
	}
}
