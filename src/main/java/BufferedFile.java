/*
 * Reads a DiskFile through a window buffer that read refills from the cursor whenever the cursor
 * leaves it. write goes straight to the file, empties the window and raises the tracked length.
 * seek, read and write all share the one cursor.
 */
import java.io.EOFException;
import java.io.IOException;

/**
 * A cache file read through a buffer of the size given; writes go straight to the file and drop
 * what the buffer holds.
 */
final class BufferedFile {
	static boolean stereo;
	static int[] xs;

	private DiskFile file;
	private byte[] readBuffer;
	/**
	 * The window is the file bytes [bufferStart, bufferStart + bufferLength), copied in
	 * readBuffer.
	 */
	private long bufferStart;
	private int bufferLength;
	private long position;
	/**
	 * Taken once from the file when this is built; afterwards only write changes it.
	 */
	private long fileLength;

	BufferedFile(DiskFile file, int readSize, int writeSize) throws IOException {
		this.file = file;
		readBuffer = new byte[readSize];
		fileLength = file.getLength((byte) -128);
	}

	final long length(byte guard) {
		return fileLength;
	}

	final void seek(int guard, long pos) {
		position = pos;
	}

	final void read(byte guard, int off, byte[] buf, int len) throws IOException {
		while (len > 0) {
			// A cursor outside the window forces a refill; for example, with bufferStart 0 and
			// bufferLength 512, position 512 refills from 512.
			if (position < bufferStart || position >= bufferStart + bufferLength)
				fill();
			// Copies no more than the window holds past the cursor.
			int count = (int) Math.min(len, bufferStart + bufferLength - position);
			System.arraycopy(readBuffer, (int) (position - bufferStart), buf, off, count);
			position += count;
			off += count;
			len -= count;
		}
	}

	private final void fill() throws IOException {
		bufferStart = position;
		bufferLength = 0;
		file.seekTo(position, (byte) -82);
		// readChunk may return fewer bytes than asked, so the loop reads on until the buffer is
		// full or a read gives nothing.
		for (int count; bufferLength < readBuffer.length; bufferLength += count) {
			count = file.readChunk(readBuffer, readBuffer.length - bufferLength, bufferLength, 25083);
			if (count <= 0)
				break;
		}
		// An empty window would make read loop forever, so it ends with EOFException.
		if (bufferLength == 0)
			throw new EOFException();
	}

	final void write(int len, boolean flag, int off, byte[] buf) throws IOException {
		// Emptying the window makes the next read fetch from the file again, so it sees the
		// written bytes.
		bufferLength = 0;
		file.seekTo(position, (byte) -82);
		file.writeChunk(len, off, 1, buf);
		position += len;
		if (position > fileLength)
			fileLength = position;
	}
}
