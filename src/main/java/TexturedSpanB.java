/**
 * Shared statics; client.loadContent sets suffix to "Starting".
 */
final class TexturedSpanB {
	static int sampleRate;
	static String suffix = "";
	static int[][] textureAlpha;
	static int[] bits;
	static byte[][] smallBuffers = new byte[100][];
}
