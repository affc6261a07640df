/**
 * Static tables: 50 boolean flags and 256 int counters.
 */
final class Face {
	static boolean[] pendingVariant = new boolean[50];
	static int[] usage = new int[256];
}
