/**
 * CRC-32 of data[0..length), through WrappedException.checksum.
 */
final class CrcUtil {

	static final int checksum(byte[] data, int length, int guard) {
		return WrappedException.checksum(0, (byte) guard, data, length);
	}
}
