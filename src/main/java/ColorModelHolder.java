import java.awt.image.IndexColorModel;
import java.io.IOException;

final class ColorModelHolder {
	static IndexColorModel colorModel;
	static int offset;
	static int[] lengths;
	static String[] labels;
	static BufferedFile output;

	/**
	 * Prints message, when there is one, and the call contexts and frames of t.
	 */
	static final void logError(String message, Throwable t, int guard) {
		try {
			// If formatting the trace throws an IOException, nothing is printed.
			System.out.println((message != null ? message + " " : "") + Span.formatStackTrace(t, (byte) 46));
		} catch (IOException e) {
		}
	}
}
