/*
 * Wraps a RandomAccessFile with a byte limit and a tracked offset: writeChunk checks offset plus
 * count against the limit before writing, and both writeChunk and readChunk advance offset by what
 * they transfer. closeFile releases the handle, and finalize closes one that was never closed.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DiskFile {

    /**
     * Opens file in the RandomAccessFile mode given; writes may not reach past length.
     */
    DiskFile(File file, String mode, long length) throws IOException {
        this.diskFile = file;
        this.length = length;
        this.file = new RandomAccessFile(file, mode);
    }

    protected final void finalize() throws Throwable {
        if (file == null)
            return;
        System.out.println("Warning! fileondisk " + diskFile + " not closed correctly using close(). Auto-closing instead. ");
        closeFile(-86);
    }

    public final void seekTo(long pos, byte tag) throws IOException {
        file.seek(pos);
        // Only tag -82 records pos in offset; other tags move the file pointer alone.
        if (tag != -82)
            return;
        offset = pos;
    }

    public final void writeChunk(int count, int off, int check, byte[] src) throws IOException {
        // True when offset + count exceeds length, e.g. offset 90, count 20, length 100; one byte
        // is then written at length before EOFException is thrown.
        if (~(count + offset) < ~length) {
            file.seek(length);
            file.write(1);
            throw new EOFException();
        } else {
            file.write(src, off, count);
            if (check != 1)
                getFile((byte) 98);
            offset += (long) count;
            return;
        }
    }

    public final File getFile(byte code) {
        // Codes -36 to 42 make the divisor zero and throw ArithmeticException; writeChunk passes
        // 98, giving 3 / -2.
        int divisor = 3 / ((3 - code) / 40);
        return diskFile;
    }

    public final long getLength(byte code) throws IOException {
        if (code != -128)
            return 29L;
        return file.length();
    }

    public final void closeFile(int mode) throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
        // Modes of -43 and below, such as finalize's -86, keep diskFile.
        if (mode > -43)
            diskFile = null;
    }

    public final int readChunk(byte[] dst, int len, int off, int check) throws IOException {
        // Other check values return 77 without reading.
        if (check != 25083)
            return 77;
        int read = file.read(dst, off, len);
        // A -1 result at end of file leaves offset unchanged.
        if (read > 0)
            offset += read;
        return read;
    }

    private File diskFile;
    private RandomAccessFile file;
    private long offset;
    private long length;
}
