import java.util.ArrayList;
import java.util.List;

/**
 * The 3D scene: the models the map builder adds. The renderer that would draw it is not part of
 * this program.
 */
final class SceneRasterizer {
	static String[] labels = new String[5000];
	static int[] scanBuffer;
	final List<Model> models = new ArrayList<Model>();

	final void addObject(Model model, int guard) {
		models.add(model);
	}

	/**
	 * Face colours are 0xRRGGBB values; the minimap takes them as they are.
	 */
	final int getPaletteColor(int guard, int index) {
		// The mask keeps the low 24 bits and drops the top byte, so 0xFF123456 gives 0x123456.
		return index & 0xffffff;
	}

	final void clear(boolean flag) {
		// Removes every added model; the flag does not change what is cleared.
		models.clear();
	}
}
