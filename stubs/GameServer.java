import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game server, which is not here. It listens on this machine and talks the
 * client's framing and cipher through the client's own PacketSocket: it decrypts the login block
 * with its own test RSA key, answers the login (0 accepted, 1 refused), keys its ciphers from the
 * block's seeds, has the client play a sound and sends every chat message back to the client under
 * the logged-in name.
 *
 * Packets to the server: 0 login (RSA block: 10, four seeds, user name, password), 1 chat (the
 * encoded text). Packets to the client: 1 chat (sender name, the encoded text), 2 sound (the name
 * of an entry of the sounds content).
 *
 * Usage: GameServer PORT
 */
public final class GameServer {
	/** The test key pair; the client's settings take the public half (65537 and MODULUS). */
	static final BigInteger MODULUS = new BigInteger(
			"9298674466225017196001349057429169493232131640635252756507143933223161641580479774352996330038294580752961301843765344687797473979867658415069887218526669");
	static final BigInteger PRIVATE_EXPONENT = new BigInteger(
			"1679626902836134604364923175333727641803591472936511011055305703365973229061864795069263108962442953414247919363305188858368944836139820345075576848375873");

	public static void main(String[] args) throws IOException {
		serve(Integer.parseInt(args[0]));
	}

	/**
	 * Accepts clients on the loopback port given (0 picks a free one) until the socket closes.
	 */
	static ServerSocket serve(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed())
				try {
					Socket socket = server.accept();
					Thread session = new Thread(() -> session(socket));
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
				}
		}).start();
		return server;
	}

	static void session(Socket socket) {
		try (socket) {
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			PacketSocket stream = new PacketSocket(in, socket.getOutputStream());
			BitBuffer packet = new BitBuffer(5000);
			next(stream, packet, in);
			int[] seeds = new int[4];
			String name = null;
			try {
				packet.position = 1;
				byte[] encrypted = new byte[packet.readUnsignedByte(-5500)];
				System.arraycopy(packet.data, 2, encrypted, 0, encrypted.length);
				PacketBuffer block = new PacketBuffer(new BigInteger(encrypted).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray());
				if (block.readUnsignedByte(-5500) == 10) {
					for (int i = 0; i < 4; i++)
						seeds[i] = block.readInt(0);
					name = block.readString(0);
				}
			} catch (RuntimeException e) {
			}
			stream.writePacket(name == null ? 1 : 0, (byte) 34);
			stream.flush(true);
			if (name == null)
				return;
			stream.setup((byte) -62, seeds);
			stream.writePacket(2, (byte) 34);
			stream.buffer.putStringTerminated((byte) 96, "bell.pcm");
			stream.flush(true);
			while (true) {
				int length = next(stream, packet, in);
				if (stream.readByte(packet.data[0], 12882) == 1) {
					stream.writePacket(1, (byte) 34);
					stream.buffer.putStringTerminated((byte) 96, name);
					stream.buffer.writeBytes(1, length - 1, packet.data, false);
					stream.flush(true);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Waits for the next whole packet and returns its length; a closed socket ends the session.
	 */
	static int next(PacketSocket stream, BitBuffer packet, BufferedInputStream in) throws IOException {
		for (int length;;) {
			if ((length = stream.encodeInto(packet, false)) > 0)
				return length;
			stream.flushBuffer(0, (byte) -41);
			in.mark(1);
			if (in.read() < 0)
				throw new EOFException();
			in.reset();
		}
	}
}
