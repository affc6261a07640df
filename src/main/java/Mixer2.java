final class Mixer2 {
	static String[] labelNames;
	static int[] levels;
	static String[] titles;
	static int[] pans;
}
