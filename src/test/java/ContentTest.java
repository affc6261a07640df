/*
 * Checks content decoding against archives and a config built by ContentServer.
 * PixelRenderer.decodeBytes finds entries by name in stored and BZip2-packed archives.
 * SoundThread.loadDefinitions spreads the config's sections over static tables held by many
 * classes, and its members flag blanks only the members-only entries.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentTest {

	@Test
	void archiveEntriesAreFoundStoredOrPacked() throws Exception {
		String[] names = { "first.dat", "second.dat" };
		byte[][] entries = { "alpha".getBytes(), "beta beta beta".getBytes() };
		for (boolean packed : new boolean[] { false, true }) {
			byte[] archive = ContentServer.archive(names, entries, packed);
			// The lookup ignores case, because ContentServer hashes upper-cased names.
			assertArrayEquals(entries[1], PixelRenderer.decodeBytes(archive, 29418, 0, "SECOND.dat"));
			assertArrayEquals(entries[0], PixelRenderer.decodeBytes(archive, 29418, 0, "first.dat"));
			// An absent name gives null rather than an exception.
			assertNull(PixelRenderer.decodeBytes(archive, 29418, 0, "third.dat"));
		}
	}

	@Test
	void definitionsFillTheTablesTheMapBuilderReads() throws Exception {
		SoundThread.loadDefinitions(ContentServer.config(true), true, -716);
		assertEquals("Staff", UiText.menuTexts[1]);
		assertEquals(192, WallDefs.heights[0]);
		assertEquals(0x806040, TextFormat.wallFrontFills[1]);
		assertEquals(0x604020, GameFrame.wallBackFills[1]);
		assertArrayEquals(new int[] { 1, 1 }, Mixer2.wallBlocking);
		assertArrayEquals(new int[] { 0, 0 }, BufferUtil.wallModes);
		assertArrayEquals(new int[] { 1, 2 }, ByteDecoder.objectHeights);
		assertArrayEquals(new int[] { 1, 1 }, HuffmanCodec.objectWidths);
		assertArrayEquals(new int[] { 1, 2 }, BufferUtil.objectTypes);
		// Object labels are reached through Surface.modelIndices, not by object number.
		assertEquals("table", SceneRasterizer.labels[Surface.modelIndices[1]]);
		assertEquals(2, WorldMap.roofHeights[0]);
		assertEquals(0x90, GameSurface.roofTextures[0]);
		assertEquals(0x2040c0, TexturedSpanD.decorationColours[2]);
		assertEquals(4, PixelRenderer.decorationTypes[2]);
		assertEquals(1, TexturedSpanA.decorationSolid[2]);
		// 500 is the staff's entry in the ints(100, 500, 80) section.
		assertEquals(500, NetConfig.widths[1]);
		assertNull(WorldMap.scratch);
	}

	@Test
	void membersOffBlanksMembersEntriesOnly() throws Exception {
		// With members off, the staff keeps its place but gets a replacement name and width 0.
		SoundThread.loadDefinitions(ContentServer.config(true), false, -716);
		assertEquals("Members object", UiText.menuTexts[1]);
		assertEquals(0, NetConfig.widths[1]);
		assertEquals(1, ValueReader.ranks[1]);
		// 20 is the staff's value from the shorts(10, 20, 15) section; it survives the blanking.
		assertEquals(20, AudioDevice.sizes[1]);
		assertEquals("Shield", UiText.menuTexts[2]);
		// The shield is not members-only, so its 80 from ints(100, 500, 80) stays.
		assertEquals(80, NetConfig.widths[2]);
	}
}
