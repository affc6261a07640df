import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;

/**
 * The program: its start, the window loop, and the statics and drawing the other classes reach
 * it through.
 */
final class client extends GameApplet {
	static int controlFlag;
	static int[] levelTable;

	String[] settings;
	GameSurface surface;
	GameFrame frame;
	Image logo;
	WorldMap world;
	SceneRasterizer scene;
	int mouseX;
	int mouseY;
	int mouseButton;
	MenuList menu;
	int menuX;
	int menuY;
	String lastAction = "";
	PacketStream session;
	BitBuffer packet = new BitBuffer(5000);
	String input = "";
	String[] chat = new String[3];
	AudioDevice sound;
	SoundMixer mixer;
	byte[] sounds;

	/**
	 * Starts the client. Arguments: the content base URL, the cache folder, the game server's host
	 * and port, "members" or "free", the user name and password, and the RSA exponent and, when
	 * given, modulus of the login block.
	 */
	public static void main(String[] args) throws IOException {
		client app = start(args);
		app.loadContent();
		app.loadMap(BitBuffer.fetchFile(50, -16, "Map", 2));
		try {
			app.login();
		} catch (IOException e) {
			// A failed login leaves the client running with the map but no session; the reason
			// shows in the top line.
			app.lastAction = "No connection: " + e.getMessage();
		}
	}

	/**
	 * Opens the window on the client and the platform helper and starts painting it.
	 */
	static final client start(String[] args) throws IOException {
		final client app = new client();
		app.settings = args;
		NetConfig.platform = new Platform(new File(args[1]));
		DownloadTask.app = app;
		app.surface = new GameSurface(512, 334, 1000, app);
		app.surface.host = app;
		NetConfig.loadFont("h11p", 0, (byte) -65, app);
		NetConfig.loadFont("h12b", 1, (byte) -65, app);
		NetConfig.loadFont("h13b", 2, (byte) -65, app);
		app.frame = new GameFrame(app, 512, 334, "Game client", false, false);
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
		app.frame.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				app.type(e.getKeyChar());
			}
		});
		// Sound: 22050 frames a second, mono, the sound thread at priority 10.
		BufferPool.setSampleRate((byte) -46, 22050, false, 10);
		app.sound = NodeList.createDevice(NetConfig.platform, (byte) -32, app, 1024, 0);
		// The device and the client share one mixer, which poll feeds decoded sound sources into.
		app.sound.mixer = app.mixer = new SoundMixer();
		// Runs forever on the platform task: polls when logged in, repaints, then sleeps 20 ms, so
		// at most about 50 frames a second.
		NetConfig.platform.startTask(5, () -> {
			while (true) {
				// poll sets session to null on a stream error, which stops the polling here.
				if (app.session != null)
					app.poll();
				Graphics graphics = app.frame.getGraphics();
				app.paint(graphics);
				graphics.dispose();
				ClientRuntime.sleep(true, 20L);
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
		byte[] definitions = BitBuffer.fetchFile(10, -16, "Game definitions", 0);
		SoundThread.loadDefinitions(definitions, settings[4].equals("members"), -716);
		StateHolder.setCodec(new HuffmanCodec(PixelRenderer.decodeBytes(definitions, 29418, 0, "chat.dat")), -28739);
		logo = ImageStreamSource.createImage(35, this,
				PixelRenderer.decodeBytes(BitBuffer.fetchFile(30, -16, "Graphics", 1), 29418, 0, "logo.tga"));
		sounds = BitBuffer.fetchFile(40, -16, "Sound effects", 3);
		addMessage(100, "Loaded", 0);
	}

	/**
	 * Builds the regions around the start position (100, 100) of plane 0 from the map archive,
	 * or from loose .jm files when it is null, places their objects and grabs the minimap.
	 */
	final void loadMap(byte[] maps) {
		scene = new SceneRasterizer();
		WorldMap map = new WorldMap(scene, surface);
		map.primaryArchive = maps;
		map.datArchive = maps;
		map.loadSector(0, 24, 100, 100);
		// Object models are art the content does not carry: each registered name gets an empty one.
		Model[] models = new Model[NodeList.modelNameCount];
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
		// While a menu is open any click closes it; only a left click on a row records that row in
		// lastAction.
		if (menu != null) {
			int picked = menu.findEntryAt(menuY, menuX, 10, mouseY, mouseX);
			if (mouseButton == MouseEvent.BUTTON1 && picked >= 0)
				lastAction = menu.getName(picked, (byte) 69) + " " + menu.getLabel(picked, 6859);
			menu = null;
		} else if (world != null && mouseButton == MouseEvent.BUTTON3 && mouseX >= 113 && mouseX < 398 && mouseY >= 24
				&& mouseY < 309) {
			// The minimap shows 3 pixels per tile across 285 pixels, so tiles run 0 to 94: mouseX
			// 397 gives (397 - 113) / 3 = 94.
			int tileX = (mouseX - 113) / 3;
			int tileZ = (mouseY - 24) / 3;
			menu = new MenuList(surface, 0);
			menu.addTextEntry(0, "tile " + tileX + "," + tileZ, 0, "Walk to", 0);
			int location = world.getLocation(tileX, tileZ, -31);
			// Values 48001 to 59999 index names from 0, so 48001 reads names[0]; other values fall
			// back to the solid-tile check.
			if (location > 48000 && location < 60000)
				menu.addTextEntry(0, AudioDevice.names[location - 48001], 0, "Examine", 0);
			else if ((world.tileFlags[tileX][tileZ] & 64) != 0)
				menu.addTextEntry(0, "solid tile " + tileX + "," + tileZ, 0, "Examine", 0);
			menuX = mouseX;
			menuY = mouseY;
		}
	}

	/**
	 * Logs in to the game server of the settings: the login packet's block (a marker byte 10, the
	 * cipher seeds, user name and password) is RSA-encrypted, both ciphers are keyed from the seeds,
	 * and the server's answer must be 0. The time-out guards the wait for the answer.
	 */
	final void login() throws IOException {
		Socket socket = new Socket(settings[2], Integer.parseInt(settings[3]));
		PacketStream stream = new PacketSocket(socket.getInputStream(), socket.getOutputStream());
		int[] seeds = new int[4];
		PacketBuffer block = new PacketBuffer(new byte[100]);
		block.putByte(-71, 10);
		for (int i = 0; i < seeds.length; i++) {
			// Each seed lies in 0 to 99999999 and follows the marker byte as 4 bytes.
			seeds[i] = (int) (Math.random() * 99999999D);
			block.putInt(seeds[i], 28);
		}
		block.putStringTerminated((byte) 96, settings[5]);
		block.putStringTerminated((byte) 96, settings[6]);
		block.rsaEncrypt(settings.length > 8 ? new BigInteger(settings[8]) : UrlDownloader.modulus, 17194,
				new BigInteger(settings[7]));
		stream.writePacket(0, (byte) 34);
		stream.buffer.writeBytes(0, block.position, block.data, false);
		stream.flush(true);
		// Keyed only after the login packet has been flushed, with the same seeds that were
		// written into the block.
		stream.setup((byte) -62, seeds);
		stream.markEnd((byte) 0);
		BitBuffer answer = new BitBuffer(5000);
		// Polls every 20 ms until answer bytes arrive; calling flushBuffer on each pass lets a
		// stream error end the wait.
		while (stream.encodeInto(answer, false) == 0) {
			stream.flushBuffer(0, (byte) -41);
			ClientRuntime.sleep(true, 20L);
		}
		// Only a first answer byte of 0 is accepted; any other value closes the socket.
		if (answer.data[0] != 0) {
			socket.close();
			throw new IOException("login refused");
		}
		// Chat is quiet while nobody talks, so the time-out is off once logged in.
		stream.timeoutLimit = 0;
		session = stream;
	}

	/**
	 * Takes the packets that have arrived: chat lines are added under the cleaned sender name, and a
	 * sound packet's entry of the sounds content is decoded through the mu-law table and mixed in.
	 * A stream error ends the session.
	 */
	final synchronized void poll() {
		// poll runs on the paint task while type runs on the key-event thread; both are
		// synchronized because both use the session's buffer.
		try {
			while (session.encodeInto(packet, false) > 0) {
				// Byte 0 holds the opcode, so the reads that follow start at position 1.
				packet.position = 1;
				int opcode = session.readByte(packet.data[0], 12882);
				if (opcode == 2) {
					byte[] entry = PixelRenderer.decodeBytes(sounds, 29418, 0, packet.readString(0));
					if (entry != null)
						mixer.enqueueSource(new Source(0, ByteDecoder.decodeBytes(entry, entry.length, 0, 0), 0, entry.length), 0,
								entry.length);
				} else if (opcode == 1) {
					String name = TextFormat.sanitizeText(packet.readString(0), -104);
					String text = ThreadUtil.toText((byte) -100, packet);
					if (name != null) {
						// Shifts the lines up one slot, dropping the oldest; the newest stays at
						// the last index and is drawn lowest.
						System.arraycopy(chat, 1, chat, 0, chat.length - 1);
						chat[chat.length - 1] = name + ": " + text;
					}
				}
			}
			session.flushBuffer(0, (byte) -41);
		} catch (IOException e) {
			session = null;
			lastAction = "Connection lost: " + e.getMessage();
		}
	}

	/**
	 * A key typed in the window: Enter queues the line as a chat packet unless it is empty; poll's
	 * flushBuffer sends it and surfaces any error.
	 */
	final synchronized void type(char key) {
		if (key == '\n') {
			// An empty line sends nothing, but the input is still cleared.
			if (session != null && input.length() > 0) {
				session.writePacket(1, (byte) 34);
				BufferUtil.writeStringTo(session.buffer, input, -32495);
				session.finishPacket(true);
			}
			input = "";
		} else if (key == '\b' && input.length() > 0)
			input = input.substring(0, input.length() - 1);
		else if (ThreadUtil.CHARSET.indexOf(key) >= 0 && input.length() < 80)
			input += key;
	}

	public final void paint(Graphics graphics) {
		if (world != null) {
			surface.reset((byte) 0);
			// Draws the minimap at 113, 24, 285 by 285; click tests the same rectangle, so both
			// must change together.
			surface.dispatchDraw(0, 113, (byte) -90, 0, 285, 285, 749, 24);
			if (menu != null)
				menu.drawEntryAt(11989, menuY, mouseX, menuX, mouseY);
			surface.drawText(1, 10, 16, lastAction, 0xffff00, 0);
			// Chat rows sit at y 283, 297 and 311, above the input line at 325.
			for (int i = 0; i < chat.length; i++)
				if (chat[i] != null)
					surface.drawText(1, 10, 283 + 14 * i, chat[i], 0x00ffff, 0);
			if (session != null)
				surface.drawText(1, 10, 325, settings[5] + ": " + input + "*", 0xffffff, 0);
		}
		surface.draw(graphics);
		if (logo != null)
			graphics.drawImage(logo, (512 - logo.getWidth(this)) / 2, 10, this);
	}

	/**
	 * Returns the next big-endian 4-byte value of integer.dat.
	 */
	static final int readValue(int guard) {
		// High half first: halves 1 and 2 give 65536 + 2 = 65538.
		return (ValueReader.readValue(true) << 16) + ValueReader.readValue(true);
	}

	static final void dispatch(Platform helper, Object arg, byte guard) {
	}

	/**
	 * The loading screen: text centred over a bar filled progress percent.
	 */
	final void addMessage(int progress, String text, int guard) {
		surface.fillRect(256, 0, 334, 0, 0, 0, 512);
		surface.fillRect(256, 116, 20, 160, 0x8c1111, 0, 280);
		surface.fillRect(256, 118, 16, 162, 0, 0, 276);
		// For progress 50 the fill is 276 * 50 / 100 = 138 pixels; values above 100 are clamped to
		// the full 276.
		surface.fillRect(256, 118, 16, 162, 0x8c1111, 0, 276 * Math.min(progress, 100) / 100);
		surface.drawText(1, 256 - surface.textWidth(text, 1, 0) / 2, 150, text, 0xffffff, 0);
	}

	// Sprite ids of 5000 and above: GameSurface.dispatchDraw hands over the slot past the base of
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
