/*
 * Draws one textured row whose length is not a whole number of 16-pixel blocks and one that is,
 * and checks that the leftover tail steps through the palette at the same rate as the blocks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PixelTest {

	@Test
	void aRowsTailStepsThroughThePaletteLikeItsBlocks() {
		int[] palette = new int[256];
		for (int i = 0; i < 256; i++)
			palette[i] = i + 1;
		int[] tail = new int[13];
		int[] block = new int[17];
		PixelRenderer.drawTexturedRow(tail, 64, 100, 0, -12, palette, 0, 0);
		PixelRenderer.drawTexturedRow(block, 64, 100, 0, -16, palette, 0, 0);
		// palette[i] is i + 1, so 1, 2, 3 are palette indexes 0, 1, 2, each held for four pixels.
		assertArrayEquals(new int[] { 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3 }, Arrays.copyOf(tail, 12));
		assertArrayEquals(Arrays.copyOf(block, 12), Arrays.copyOf(tail, 12));
	}
}
