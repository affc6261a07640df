/**
 * Shared static string and int arrays, none created here.
 */
final class Mixer2 {
	static String[] labelNames;
	static int[] wallBlocking;
	static String[] titles;
	static int[] pans;
}
