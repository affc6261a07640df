import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Unpacks BZip2 streams: archive entries and whole content files.
 */
final class Decompressor {
	static int[] offsets;
	static int[] ids;
	static int[] sizes;
	static int wallCount;

	/**
	 * Unpacks the stream in[inOff..inOff + inLen) into out[0..outLen); returns the bytes unpacked.
	 */
	static final int decompress(byte[] out, int outLen, byte[] in, int inLen, int inOff) {
		try (InputStream stream = new BZip2CompressorInputStream(new ByteArrayInputStream(in, inOff, inLen))) {
			// readFully stops at the end of the stream, so the count can be below outLen and the
			// rest of out stays untouched.
			return IOUtils.readFully(stream, out, 0, outLen);
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so this overload declares none.
			throw new UncheckedIOException(e);
		}
	}

	static final byte[] decompress(int guard, boolean flag, byte[] packed) throws IOException {
		try (InputStream stream = new BZip2CompressorInputStream(new ByteArrayInputStream(packed))) {
			// readAllBytes holds the whole unpacked file in memory at once.
			return stream.readAllBytes();
		}
	}
}
