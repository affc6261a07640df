/*
 * Holds static prompt and message tables plus two helpers: a test for whether a char is a letter
 * or digit, and a reader that fills a byte array from a stream opened by PacketStream.openStream.
 * Each helper counts its calls.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class UiText {

	static String[] menuTexts;
	static int state = 0;
	static String[] hintTexts;
	static String[] removePrompts;
	static int mode;
	static int[] tableA;
	static String[] errorTexts;
	static String[] depositPrompts = { "Please enter the number of items to deposit", "and press enter" };

	static int charCheckCount = 0;
	static int readCount = 0;
	static int[] tableB;

	static int counter;

	static {
		removePrompts = new String[] { "Enter number of items to remove and press enter" };
	}

	/**
	 * Any i of -102 or more returns true without looking at ch. Below that, only ASCII digits and
	 * letters pass; for example, '_' (95) falls outside all three ranges and returns false.
	 */
	static final boolean isAlphanumeric(char ch, int i) {
		try {
			charCheckCount++;
			if (i >= -102) {
				return true;
			}

			if ((~ch > -49 || ch > '9')
					&& (ch < 'A' || ch > 'Z')
					&& (~ch > -98 || ch > 'z')) {
				return false;
			}

			return true;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception,
					new StringBuffer("hb.B(").append(ch).append(',').append(i).append(')').toString());
		}
	}

	static final void readResourceFully(byte[] data, int length, byte check, String name) throws IOException {
		try {
			readCount++;
			InputStream resourcestream = PacketStream.openStream(-73, name);
			DataInputStream datainputstream = new DataInputStream(resourcestream);
			try {
				// Reads up to length bytes into data from index 0. An early end of stream is
				// swallowed, so the bytes after the last one read keep their old values.
				datainputstream.readFully(data, 0, length);
				if (check < 6) {
					hintTexts = null;
				}
			} catch (EOFException eofexception) {
			}
			datainputstream.close();
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception,
							new StringBuffer("hb.A(").append(data != null ? "{...}" : "null").append(',').append(length)
									.append(',').append(check).append(',').append(name != null ? "{...}" : "null")
									.append(')').toString());
		}
	}
}
