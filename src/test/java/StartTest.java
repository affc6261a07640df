/*
 * Starts the whole client once for the class. A ContentServer HTTP folder and a GameServer run on
 * free loopback ports. Settings give the content URL, cache folder, game host and port, mode,
 * user, password, and an RSA exponent and modulus. The tests cover the window, loading screen,
 * content cache and CRC check, map building, menus, login, chat and sound. All tests share the
 * single app and many static tables, so a test that changes settings, baseUrl or world resets or
 * restores them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
	@TempDir
	static File folder;
	static ServerSocket server;
	static ServerSocket game;
	static client app;

	@BeforeAll
	static void startOnTheContentStandIn() throws Exception {
		ContentServer.write(new File(folder, "content"), true);
		server = ContentServer.serve(new File(folder, "content"), 0);
		game = GameServer.serve(0);
		// Points the client's audio device at a WAV file the sound tests read back.
		System.setProperty("soundFile", new File(folder, "sound.wav").getPath());
		app = client.start(new String[] { "http://127.0.0.1:" + server.getLocalPort() + "/",
				new File(folder, "cache").getPath(), "127.0.0.1", "" + game.getLocalPort(), "free", "player", "secret",
				"65537", GameServer.MODULUS.toString() });
		// Loads and decodes all content once, before any test runs.
		app.loadContent();
	}

	@Test
	void windowShowsTheClientAndShiftsItsMouseEvents() {
		assertEquals("Game client", app.frame.getTitle());
		assertTrue(app.frame.isShowing());
		app.frame.dispatchEvent(new MouseEvent(app.frame, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 100, 1, false, MouseEvent.BUTTON3));
		assertEquals(40, app.mouseX);
		// The press at y = 100 arrives as 76, 24 pixels higher; later presses add the same 24 to
		// surface coordinates.
		assertEquals(76, app.mouseY);
	}

	@Test
	void loadingScreenDrawsTextWithTheFontsAndTheLogo() {
		// With no world, the loading screen is drawn instead of the scene.
		app.world = null;
		app.addMessage(50, "Loaded", 0);
		assertTrue(app.surface.textWidth("Loaded", 1, 0) > app.surface.textWidth("Load", 1, 0));
		assertTrue(app.surface.lineHeightOf(0, 2) > app.surface.lineHeightOf(0, 0));
		int lit = 0;
		// Counts white pixels in the box x 200..311, y 130..154 of the 512-wide surface.
		for (int y = 130; y < 155; y++)
			for (int x = 200; x < 312; x++)
				lit += app.surface.pixels[x + y * 512] == 0xffffff ? 1 : 0;
		assertTrue(lit > 20, "text pixels drawn");
		// 120 x 40 is the size ContentServer gives the logo.
		assertEquals(120, app.logo.getWidth(app));
		assertEquals(40, app.logo.getHeight(app));
		Image large = ImageStreamSource.createImage(35, app, ContentServer.logo(200, 130));
		assertEquals(200, large.getWidth(app));
		assertEquals(130, large.getHeight(app));
	}

	@Test
	void contentIsCheckedLoadedAndCached() throws Exception {
		assertEquals("Members object", UiText.menuTexts[1]);
		assertEquals("Sword", UiText.menuTexts[0]);
		// ContentServer names each packed file "content" + number + "_" + its CRC in hex.
		byte[] packed = Files.readAllBytes(new File(folder, "content/content1_" + Long.toHexString(ContentIndex.crcs[1])).toPath());
		assertArrayEquals(packed, ClientRuntime.fileIndex.readSector(1, (byte) -104));

		URL live = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
		// Port 1 is unreachable, so the file must come from the disk cache.
		BitBuffer.baseUrl = new URL("http://127.0.0.1:1/");
		byte[] loaded = ContentCache.cache[1];
		// Clearing the in-memory copy makes fetchFile go to the cache or the network.
		ContentCache.cache[1] = null;
		assertArrayEquals(loaded, BitBuffer.fetchFile(0, -16, "cached", 1), "read from the cache");

		// Overwrites cache entry 1 with three bytes that no longer match the CRC. With the network
		// unreachable the fetch fails, and once baseUrl is live again the file is downloaded and
		// rewritten to the cache.
		ClientRuntime.fileIndex.write(3, false, 1, new byte[] { 1, 2, 3 });
		ContentCache.cache[1] = null;
		assertThrows(IOException.class, () -> BitBuffer.fetchFile(0, -16, "stale", 1));
		BitBuffer.baseUrl = live;
		assertArrayEquals(loaded, BitBuffer.fetchFile(0, -16, "stale", 1), "downloaded again");
		assertArrayEquals(packed, ClientRuntime.fileIndex.readSector(1, (byte) -104));
	}

	@Test
	void wrongContentCrcsChecksumStopsTheStart() throws Exception {
		File content = new File(folder, "bad");
		ContentServer.write(content, true);
		byte[] table = Files.readAllBytes(new File(content, "contentcrcs").toPath());
		// Changing one byte breaks the table against its trailing checksum.
		table[0]++;
		Files.write(new File(content, "contentcrcs").toPath(), table);
		URL live = BitBuffer.baseUrl;
		try (ServerSocket bad = ContentServer.serve(content, 0)) {
			IOException e = assertThrows(IOException.class, () -> HuffmanCodec.loadContentCrcs(-31,
					new URL("http://127.0.0.1:" + bad.getLocalPort() + "/"), app));
			assertEquals("Invalid CRC in CRC check file", e.getMessage());
		}
		// Puts back baseUrl in case the failed load changed it.
		BitBuffer.baseUrl = live;
	}

	@Test
	void regionsAreBuiltIntoTheSceneTheMinimapAndTheCollisionBits() throws Exception {
		// As at the start, no world is shown while the map is drawn on the surface.
		app.world = null;
		// Content file 2 is the maps archive.
		app.loadMap(BitBuffer.fetchFile(50, -16, "Map", 2));
		int[][] flags = app.world.tileFlags;
		// Coordinates here are 48 more than the local tiles in region m00202: the wall at local x
		// = 10, z = 7 is [58][55], the fence at x = 7, z = 20 is [55][68], and the tree at 30, 30
		// is [78][78].
		assertEquals(2, flags[58][55] & 2, "wall on the low-x edge");
		assertEquals(8, flags[57][55] & 8, "and on the tile beside it");
		assertEquals(1, flags[55][68] & 1, "fence on the low-z edge");
		assertEquals(64, flags[78][78] & 64, "solid tree");
		assertEquals(0, flags[40][40]);
		assertFalse(app.scene.models.isEmpty());
		// The minimap draws each tile 3 pixels wide from (113, 24) on the 512-wide surface;
		// 0x606060 is a colour the config gives the wall.
		assertTrue(shows(113 + 58 * 3 + (24 + 56 * 3) * 512, 0x606060), "wall on the minimap");

		// Right-clicks the tree's minimap spot, adding the 24-pixel window offset; the menu should
		// hold two rows.
		press(113 + 78 * 3, 24 + 78 * 3 + 24, MouseEvent.BUTTON3);
		assertEquals(2, app.menu.getCount((byte) -17));
		app.frame.dispatchEvent(new MouseEvent(app.frame, MouseEvent.MOUSE_MOVED, 0, 0, app.menuX + 10, app.menuY + 5 + 24, 0, false));
		assertTrue(shows(-1, 0xffff00), "hovered row highlighted");
		// One line height below the first row selects the second row, the tree's Examine option,
		// and closes the menu.
		press(app.menuX + 10, app.menuY + app.surface.lineHeightOf(0, 0) + 4 + 24, MouseEvent.BUTTON1);
		assertEquals("Examine Tree", app.lastAction, "the object's name from the definitions");
		assertNull(app.menu);
		// Opens a menu, then clicks far outside it: the menu closes and no action runs.
		press(120, 30 + 24, MouseEvent.BUTTON3);
		press(500, 300 + 24, MouseEvent.BUTTON1);
		assertNull(app.menu);
		assertEquals("Examine Tree", app.lastAction, "a click outside only closes it");
	}

	@Test
	void logsInAndATypedChatLineComesBackOnScreen() throws Exception {
		app.loadMap(BitBuffer.fetchFile(50, -16, "Map", 2));
		app.login();
		// The empty line between the two messages must send nothing, so "hi" lands in chat[2].
		for (char key : "hello there\n\nhi\n".toCharArray())
			app.frame.dispatchEvent(new KeyEvent(app.frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
		// Waits up to five seconds for the server to echo the chat back.
		for (int i = 0; i < 250 && app.chat[1] == null; i++)
			Thread.sleep(20);
		assertEquals("player: hello there", app.chat[1]);
		assertEquals("player: hi", app.chat[2], "the empty line sent nothing");
		assertTrue(shows(-1, 0x00ffff), "chat on the surface");
	}

	@Test
	void aLoginBlockTheServerCannotDecryptIsRefused() {
		String[] settings = app.settings;
		// Copying to 8 entries drops the ninth setting, the modulus, and the server is expected to
		// refuse the login.
		app.settings = java.util.Arrays.copyOf(settings, 8);
		try {
			assertEquals("login refused", assertThrows(IOException.class, app::login).getMessage());
		} finally {
			app.settings = settings;
		}
	}

	@Test
	void theSoundThreadKeepsTheDeviceFed() throws Exception {
		assertInstanceOf(AudioOutput.class, app.sound);
		File wav = new File(folder, "sound.wav");
		long before = wav.length();
		Thread.sleep(300);
		// At 22050 mono frames of 2 bytes, 0.1 s is 4410 bytes.
		assertTrue(wav.length() - before >= 2 * 22050 / 10, "at least 0.1 s of frames in 0.3 s");
	}

	@Test
	void theServersSoundPacketReachesTheDeviceAsNonSilentFrames() throws Exception {
		File wav = new File(folder, "sound.wav");
		long before = wav.length();
		app.login();
		boolean heard = false;
		for (int i = 0; i < 250 && !heard; i++) {
			Thread.sleep(20);
			byte[] bytes = Files.readAllBytes(wav.toPath());
			// Scans only the bytes appended since login, in 16-bit pairs, for any non-zero sample.
			for (int j = (int) before; j + 1 < bytes.length && !heard; j += 2)
				heard = bytes[j] != 0 || bytes[j + 1] != 0;
		}
		assertTrue(heard);
	}

	/**
	 * Waits up to a second for the window's paint loop to show colour at index, or anywhere for -1.
	 */
	static boolean shows(int index, int colour) throws InterruptedException {
		// Checks up to 50 times, 20 ms apart.
		for (int i = 0; i < 50; i++, Thread.sleep(20))
			if (index >= 0 ? app.surface.pixels[index] == colour
					: java.util.Arrays.stream(app.surface.pixels).anyMatch(pixel -> pixel == colour))
				return true;
		return false;
	}

	/**
	 * Adds no window offset; callers add the 24 pixels themselves.
	 */
	static void press(int x, int y, int button) {
		app.frame.dispatchEvent(new MouseEvent(app.frame, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, button));
	}

	@Test
	void missingDatBlanksItsSectionAndLooseJmFilesWorkTheSame() throws Exception {
		// The archive holds no m00202.dat, so that section is blank and the wall flag clears.
		app.loadMap(ContentServer.archive(new String[] { "none" }, new byte[][] { { 1 } }, false));
		assertEquals(0, app.world.tileFlags[58][55] & 2);

		byte[] jm = new byte[20736];
		// 20736 bytes is nine 2304-tile blocks; one byte in the third block at tile x = 10, z = 7
		// gives the wall the next assertion finds at [58][55].
		jm[2 * 2304 + 10 * 48 + 7] = 1;
		new File(folder, "jm/gamedata/maps").mkdirs();
		new File(folder, "jm/client").mkdirs();
		Files.write(new File(folder, "jm/gamedata/maps/m00202.jm").toPath(), jm);
		// With baseUrl set to jm/client/, loadMap(null) reads m00202.jm from the sibling
		// gamedata/maps folder; finally puts baseUrl back to null.
		MenuList.baseUrl = new File(folder, "jm/client/").toURI().toURL();
		try {
			app.loadMap(null);
		} finally {
			MenuList.baseUrl = null;
		}
		assertEquals(2, app.world.tileFlags[58][55] & 2);
	}
}
