/**
 * Holds one shared static int array.
 */
final class WallDefs {
	static int[] heights;
}
