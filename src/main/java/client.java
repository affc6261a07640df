import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The program: its start, the window loop, and the statics and drawing the other classes reach
 * it through.
 */
final class client extends BoundsMinI {
	static int controlFlag;
	static int[] levelTable;

	String[] settings;
	MapConstants surface;
	SinCosTable frame;
	Image logo;
	BoundsMaxS world;
	SceneRasterizer scene;
	int mouseX;
	int mouseY;
	int mouseButton;
	MenuList menu;
	int menuX;
	int menuY;
	String lastAction = "";

	/**
	 * Starts the client. Arguments: the content base URL, the cache folder, the game server's host
	 * and port, and "members" or "free".
	 */
	public static void main(String[] args) throws IOException {
		client app = start(args);
		app.loadContent();
		app.loadMap(TexturedSpanE.fetchFile(50, -16, "Map", 2));
	}

	/**
	 * Opens the window on the client and the platform helper and starts painting it.
	 */
	static final client start(String[] args) throws IOException {
		final client app = new client();
		app.settings = args;
		NetConfig.fontLoader = new Stream(new File(args[1]));
		PixelOps.scene = app;
		app.surface = new MapConstants(512, 334, 1000, app);
		app.surface.host = app;
		NetConfig.loadFont("h11p", 0, (byte) -65, app);
		NetConfig.loadFont("h12b", 1, (byte) -65, app);
		NetConfig.loadFont("h13b", 2, (byte) -65, app);
		app.frame = new SinCosTable(app, 512, 334, "Game client", false, false);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouseMoved(e);
				app.mouseButton = e.getButton();
				app.click();
			}

			public void mouseMoved(MouseEvent e) {
				app.mouseX = e.getX();
				app.mouseY = e.getY();
			}
		};
		app.frame.addMouseListener(mouse);
		app.frame.addMouseMotionListener(mouse);
		NetConfig.fontLoader.startTask(5, () -> {
			while (true) {
				Graphics graphics = app.frame.getGraphics();
				app.paint(graphics);
				graphics.dispose();
				ClientRuntime.process(true, 20L);
			}
		}, (byte) 0);
		return app;
	}

	/**
	 * Checks the content against its CRCs and loads the definitions and the logo.
	 */
	final void loadContent() throws IOException {
		TexturedSpanB.suffix = "Starting";
		addMessage(0, "Loading...", 0);
		HuffmanCodec.loadContentCrcs(-31, new URL(settings[0]), this);
		ProgressDisplay.loadDefinitions(TexturedSpanE.fetchFile(10, -16, "Game definitions", 0), settings[4].equals("members"), -716);
		logo = ImageStreamSource.createImage(35, this,
				PixelRenderer.decodeBytes(TexturedSpanE.fetchFile(30, -16, "Graphics", 1), 29418, 0, "logo.tga"));
		addMessage(100, "Loaded", 0);
	}

	/**
	 * Builds the regions around the start position (100, 100) of plane 0 from the map archive,
	 * or from loose .jm files when it is null, places their objects and grabs the minimap.
	 */
	final void loadMap(byte[] maps) {
		scene = new SceneRasterizer();
		BoundsMaxS map = new BoundsMaxS(scene, surface);
		map.primaryArchive = maps;
		map.datArchive = maps;
		map.loadSector(0, 24, 100, 100);
		// Object models are art the content does not carry: each registered name gets an empty one.
		Model[] models = new Model[BoundsMaxA.frames];
		for (int i = 0; i < models.length; i++)
			models[i] = new Model(0, 0, true, true, false, false, true);
		map.addObjects(models, 98);
		world = map;
	}

	/**
	 * A right click on the minimap opens the menu for the tile under the mouse; a left click on a
	 * row carries it out, and any click closes the menu.
	 */
	final void click() {
		if (menu != null) {
			int picked = menu.findEntryAt(menuY, menuX, 10, mouseY, mouseX);
			if (mouseButton == MouseEvent.BUTTON1 && picked >= 0)
				lastAction = menu.getName(picked, (byte) 69) + " " + menu.getLabel(picked, 6859);
			menu = null;
		} else if (world != null && mouseButton == MouseEvent.BUTTON3 && mouseX >= 113 && mouseX < 398 && mouseY >= 24
				&& mouseY < 309) {
			int tileX = (mouseX - 113) / 3;
			int tileZ = (mouseY - 24) / 3;
			menu = new MenuList(surface, 0);
			menu.addTextEntry(0, "tile " + tileX + "," + tileZ, 0, "Walk to", 0);
			int location = world.getLocation(tileX, tileZ, -31);
			if (location > 48000 && location < 60000)
				menu.addTextEntry(0, SoundBuffer.names[location - 48001], 0, "Examine", 0);
			else if ((world.tileFlags[tileX][tileZ] & 64) != 0)
				menu.addTextEntry(0, "solid tile " + tileX + "," + tileZ, 0, "Examine", 0);
			menuX = mouseX;
			menuY = mouseY;
		}
	}

	public final void paint(Graphics graphics) {
		if (world != null) {
			surface.reset((byte) 0);
			surface.dispatchDraw(0, 113, (byte) -90, 0, 285, 285, 749, 24);
			if (menu != null)
				menu.drawEntryAt(11989, menuY, mouseX, menuX, mouseY);
			surface.drawText(1, 10, 325, lastAction, 0xffff00, 0);
		}
		surface.draw(graphics);
		if (logo != null)
			graphics.drawImage(logo, (512 - logo.getWidth(this)) / 2, 10, this);
	}

	/**
	 * Returns the next big-endian 4-byte value of integer.dat.
	 */
	static final int readValue(int guard) {
		return (ValueReader.readValue(true) << 16) + ValueReader.readValue(true);
	}

	static final void dispatch(Stream helper, Object arg, byte guard) {
	}

	/**
	 * The loading screen: text centred over a bar filled progress percent.
	 */
	final void addMessage(int progress, String text, int guard) {
		surface.fillRect(256, 0, 334, 0, 0, 0, 512);
		surface.fillRect(256, 116, 20, 160, 0x8c1111, 0, 280);
		surface.fillRect(256, 118, 16, 162, 0, 0, 276);
		surface.fillRect(256, 118, 16, 162, 0x8c1111, 0, 276 * Math.min(progress, 100) / 100);
		surface.drawText(1, 256 - surface.textWidth(text, 1, 0) / 2, 150, text, 0xffffff, 0);
	}

	// Sprite ids of 5000 and above: MapConstants.dispatchDraw hands over the slot past the base of
	// the id's range.
	final void drawSprite50000(int y, int unused, int x, int width, int guard, int id, int height) {
		surface.drawSprite(x, y, width, (byte) -117, height, id);
	}

	final void drawSprite40000(int y, int height, int x, int guard, int unused, int width, int id) {
		surface.drawSprite(x, y, width, (byte) -117, height, id);
	}

	final void drawSprite5000(int guard, int width, int unused, int x, int y, int unused2, int id, int height) {
		surface.drawSprite(x, y, width, (byte) -117, height, id);
	}

	final void drawSprite20000(int guard, int id, int unused, int x, int height, int width, int unused2, int y) {
		surface.drawSprite(x, y, width, (byte) -117, height, id);
	}
}
