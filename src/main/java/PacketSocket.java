/*
 * Carries PacketStream's byte I/O over a socket's two streams. Reads go through a DataInputStream,
 * which blocks until data arrives and throws EOFException when the stream ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The packet stream over a socket: PacketStream's I/O placeholders on the socket's streams.
 */
final class PacketSocket extends PacketStream {
	private DataInputStream in;
	private OutputStream out;

	PacketSocket(InputStream in, OutputStream out) {
		this.in = new DataInputStream(in);
		this.out = out;
	}

	/**
	 * Counts bytes that can be read now without blocking.
	 */
	int available(int guard) throws IOException {
		return in.available();
	}

	int readUnsignedByte(int guard) throws IOException {
		return in.readUnsignedByte();
	}

	void writeBlock(byte[] src, int offset, boolean flag, int length) throws IOException {
		out.write(src, offset, length);
	}

	/**
	 * Blocks until all count bytes are in data from offset.
	 */
	void readBlock(int offset, int count, byte guard, byte[] data) throws IOException {
		in.readFully(data, offset, count);
	}
}
