/**
 * AbstractPacket subclass holding a byte array with a type, count and length; flag starts false.
 */
final class Source extends AbstractPacket {
	byte[] data;
	int type;
	int count;
	int length;
	boolean flag;

	Source(int type, byte[] data, int count, int length) {
		this.type = type;
		this.data = data;
		this.count = count;
		this.length = length;
	}
}
