/*
 * Runs two PacketSockets over a loopback TCP pair set up with the same four seeds, so the receiver
 * can undo the sender's opcode cipher. A frame is opened with writePacket, filled through the
 * shared buffer, closed with finishPacket, and only sent on flushBuffer; encodeInto then reads one
 * whole frame back. The second test checks that an idle stream reports a time-out, and a closed
 * socket an IOException, at the next flushBuffer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SessionTest {

	static Socket[] connect() throws IOException {
		// Closing the listening socket after accept leaves both connected ends open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
			return new Socket[] { socket, server.accept() };
		}
	}

	static PacketSocket stream(Socket socket) throws IOException {
		return new PacketSocket(socket.getInputStream(), socket.getOutputStream());
	}

	@Test
	void shortAndLongFramesArriveWholeWithTheOpcodeCipheredOnBothSides() throws Exception {
		Socket[] sockets = connect();
		PacketSocket sender = stream(sockets[0]);
		PacketSocket receiver = stream(sockets[1]);
		int[] seeds = { 11, 22, 33, 44 };
		sender.setup((byte) -62, seeds);
		receiver.setup((byte) -62, seeds);
		for (int length : new int[] { 50, 300 }) {
			sender.writePacket(7, (byte) 34);
			// i starts at 1 because the opcode is the frame's first byte and counts in its length.
			for (int i = 1; i < length; i++)
				sender.buffer.putByte(-71, i);
			sender.finishPacket(true);
			assertTrue(sender.hasPendingData(false));
		}
		sender.flushBuffer(0, (byte) -41);
		assertFalse(sender.hasPendingData(false));
		// Polls for up to about three seconds until all 353 bytes have arrived.
		for (int i = 0; i < 300 && sockets[1].getInputStream().available() < 353; i++)
			Thread.sleep(10);
		// 50 + 1 + 300 + 2: the 50-byte frame has a one-byte header and the 300-byte frame a
		// two-byte one.
		assertEquals(50 + 1 + 300 + 2, sockets[1].getInputStream().available(), "one header byte under 160, two above");
		BitBuffer packet = new BitBuffer(5000);
		for (int length : new int[] { 50, 300 }) {
			assertEquals(length, receiver.encodeInto(packet, false));
			assertNotEquals(7, packet.data[0], "the opcode travels ciphered");
			// readByte deciphers the opcode with the receiver's copy of the seeded stream.
			assertEquals(7, receiver.readByte(packet.data[0], 12882));
			for (int i = 1; i < length; i++)
				assertEquals((byte) i, packet.data[i]);
		}
		sockets[0].close();
		sockets[1].close();
	}

	@Test
	void timeOutAndClosedSocketSurfaceAtTheNextFlushBuffer() throws Exception {
		Socket[] sockets = connect();
		PacketSocket stream = stream(sockets[0]);
		BitBuffer packet = new BitBuffer(5000);
		stream.markEnd((byte) 0);
		// 92 empty polls after markEnd are what make the next flushBuffer report "time-out".
		for (int i = 0; i < 92; i++)
			assertEquals(0, stream.encodeInto(packet, false));
		assertEquals("time-out", assertThrows(IOException.class, () -> stream.flushBuffer(0, (byte) -41)).getMessage());
		// The time-out is raised once; the following flush goes through.
		stream.flushBuffer(0, (byte) -41);

		sockets[0].close();
		// After the socket closes, reading still returns 0; the failure only shows at flushBuffer.
		assertEquals(0, stream.encodeInto(packet, false));
		assertThrows(IOException.class, () -> stream.flushBuffer(0, (byte) -41));
		sockets[1].close();
	}
}
