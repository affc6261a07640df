/*
 * Static helpers: copyBlocks spreads sampled source values over a table, four entries per sample;
 * formatStackTrace squeezes a Throwable into one line of method names and line numbers; incCursor
 * reads the byte at HuffmanCodec.lengthCount from HuffmanCodec.pendingBuffer. Each method first
 * increments its own static call counter.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

final class Span {
	static String[] labels;
	int cursor;
	int pendingBits;
	int scale;
	int mode;

	static final void copyBlocks(int source[], int dest, int table[],
			int padding, int count, int stride, int sourceIndex, int save) {
		try {
			copyCalls++;
			// count must be negative, its magnitude being the number of entries written; zero or
			// positive writes nothing.
			if (count >= 0)
				return;
			// sourceIndex holds the source position above its low 8 bits; stride is scaled by 4
			// because each sample fills four entries, so stride 64 becomes 256, one source step
			// per four outputs.
			stride <<= 2;
			// Each mask keeps bits 8 to 15 after the shift, so every read is source[(sourceIndex
			// >> 8) & 0xff].
			padding = source[(sourceIndex & 0xff6c) >> 8];
			sourceIndex += stride;
			// count -20 gives blocks -1, so one 16-entry pass runs, then 4 remainder entries.
			int blocks = count / 16;
			for (int i = blocks; i < 0; i++) {
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				padding = source[sourceIndex >> 8 & 0xff];
				sourceIndex += stride;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				padding = source[(sourceIndex & 0xffe5) >> 8];
				sourceIndex += stride;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				padding = source[(sourceIndex & 0xff59) >> 8];
				sourceIndex += stride;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				table[dest++] = padding;
				padding = source[(sourceIndex & 0xff61) >> 8];
				sourceIndex += stride;
			}

			int remainder = -(count % 16);
			for (int j = 0; j < remainder; j++) {
				table[dest++] = padding;
				if ((j & 3) == 3) {
					padding = source[sourceIndex >> 8 & 0xff];
					sourceIndex += stride;
				}
			}

			// throws ArithmeticException when save lies between 22 and 110
			int check = -75 % ((save - 66) / 45);
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("oa.A(")
					.append(source != null ? "{...}" : "null").append(',')
					.append(dest).append(',')
					.append(table != null ? "{...}" : "null").append(',')
					.append(padding).append(',').append(count).append(',')
					.append(stride).append(',').append(sourceIndex)
					.append(',').append(save).append(')').toString());
		}
	}

	public Span() {
	}

	static int[] buffer = new int[100];
	static int readCalls = 0;
	static int lookupCalls = 0;
	static int objectCount;

	static int formatCalls = 0;
	static int copyCalls = 0;
	static int decodeCalls = 0;

	static final String formatStackTrace(Throwable throwable, byte flag)
			throws IOException {
		formatCalls++;
		String msg = "";
		if (throwable instanceof WrappedException) {
			WrappedException wrappedException = (WrappedException) throwable;
			msg = wrappedException.context + " | ";
			throwable = wrappedException.cause;
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		// Any flag other than 46 returns null after the trace is printed but before it is parsed.
		if (flag != 46)
			return null;
		printWriter.close();

		String stackTrace = stringWriter.toString();
		BufferedReader bufferedReader = new BufferedReader(new StringReader(
				stackTrace));
		// The first line, the throwable's own text, is moved to the end of the result.
		String firstLine = bufferedReader.readLine();

		while (true) {
			final String line = bufferedReader.readLine();
			if (line == null)
				break;
			// A frame "at Foo.bar(Foo.java:12)" adds "Foo.bar:12 ", as colon + 5 lands on the
			// colon; frames without ".java:" add only the name.
			final int openSquare = line.indexOf('(');
			final int closeSquare = line.indexOf(')', openSquare + 1);
			String methodName = line.indexOf('(') == -1 ? line : line
					.substring(0, openSquare);
			methodName = methodName.trim();
			methodName = methodName
					.substring(methodName.lastIndexOf(' ') + 1);
			methodName = methodName.substring(methodName.lastIndexOf('\t') + 1);
			msg += methodName;
			if (openSquare != -1 && closeSquare != -1) {
				final int colon = line.indexOf(".java:", openSquare);
				if (colon >= 0) {
					msg += line.substring(colon + 5, closeSquare);
				}
			}
			msg += ' ';
		}
		// Result example: "ctx | Foo.bar:12 Baz.run:7 | java.lang.Error: boom", the "ctx | " part
		// present only for a WrappedException.
		msg += "| " + firstLine;
		return msg;
	}

	static final int incCursor(int b) {
		try {
			decodeCalls++;
			if (b != 14894)
				incCursor(76);
			// The byte is masked to 0..255 and the shared cursor then advances, so successive
			// calls return successive bytes.
			int value = HuffmanCodec.pendingBuffer[HuffmanCodec.lengthCount] & 0xff;
			HuffmanCodec.lengthCount++;
			return value;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("oa.B(").append(b)
					.append(')').toString());
		}
	}
}
