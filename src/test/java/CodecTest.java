/*
 * Checks the low-level byte codecs one at a time: the Huffman chat codec installed through
 * StateHolder, PacketBuffer's paired put and read methods, the limits its smart and string writers
 * enforce, the seeded KeyedRandom stream, and CRC-32 as a plain function and as a buffer trailer.
 * Each test writes with one side and reads back with the other, so a change to either side's byte
 * layout shows up as a mismatch.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CodecTest {

	@Test
	void chatTextRoundTripsThroughTheHuffmanCodec() {
		// Every ASCII byte gets an 8-bit code and every byte above 127 a 9-bit code, while space
		// and 'e' get 4 bits, so text full of them should pack below one byte a character.
		byte[] lengths = new byte[256];
		for (int i = 0; i < 256; i++)
			lengths[i] = (byte) (i < 128 ? 8 : 9);
		lengths[' '] = lengths['e'] = 4;
		StateHolder.setCodec(new HuffmanCodec(lengths), -28739);
		PacketBuffer out = new PacketBuffer(new byte[100]);
		int written = BufferUtil.writeStringTo(out, "see the tr\u00e9e", -32495);
		assertEquals(out.position, written);
		// The text has 12 characters, so anything under 13 bytes means the 4-bit codes outweigh
		// the 9-bit code for é.
		assertTrue(written < 13, "shorter than the text");
		PacketBuffer in = new PacketBuffer(out.data);
		assertEquals("see the tr\u00e9e", ByteDecoder.readString(in, 100, false));
		// The reader must stop on the exact byte where the writer stopped.
		assertEquals(out.position, in.position);
	}

	@Test
	void bufferPutsAndGetsMeet() {
		PacketBuffer out = new PacketBuffer(new byte[64]);
		out.putByte(-71, 200);
		out.putShort((byte) 29, 0xfffe);
		out.putInt(0x01020304, 28);
		// 127 and 128 check that values on both sides of 128 round-trip; 32768 is rejected in the
		// next test.
		out.putSmart(255, 127);
		out.putSmart(255, 128);
		out.putStringTerminated((byte) 96, "hi");
		PacketBuffer in = new PacketBuffer(out.data);
		assertEquals(200, in.readUnsignedByte(-5500));
		// 0xfffe was written as a short and reads back signed, as -2.
		assertEquals(-2, in.readShort((byte) -118));
		assertEquals(0x01020304, in.readInt(0));
		assertEquals(127, in.readSmart(-32768));
		assertEquals(128, in.readSmart(-32768));
		assertEquals("hi", in.readString(0));
		assertEquals(out.position, in.position);
		// The first three bytes show 200 and then the short, high byte first: 0xff, 0xfe.
		assertArrayEquals(new byte[] { (byte) 200, -1, -2 }, java.util.Arrays.copyOf(out.toByteArray((byte) -127), 3));
	}

	@Test
	void bufferRulesRejectWhatTheyCannotHold() {
		PacketBuffer out = new PacketBuffer(new byte[8]);
		assertThrows(WrappedException.class, () -> out.putSmart(255, 32768));
		assertThrows(WrappedException.class, () -> out.putString("a\0b", 22906));
		PacketBuffer in = new PacketBuffer(new byte[] { 5, 0 });
		assertThrows(WrappedException.class, () -> in.readString(0));
		// A first byte with its top bit set selects the four-byte form with that bit masked off,
		// so 0x80000100 gives 256; otherwise two bytes are read, so 0x7f, 0x01 gives 0x7f01.
		assertEquals(256, new PacketBuffer(new byte[] { (byte) 0x80, 0, 1, 0 }).readPositiveInt(0));
		assertEquals(0x7f01, new PacketBuffer(new byte[] { 0x7f, 1 }).readPositiveInt(0));
	}

	@Test
	void keyedRandomRepeatsForTheSameSeed() {
		KeyedRandom a = new KeyedRandom(new int[] { 1, 2, 3, 4 });
		KeyedRandom b = new KeyedRandom(new int[] { 1, 2, 3, 4 });
		KeyedRandom c = new KeyedRandom(new int[] { 1, 2, 3, 5 });
		boolean differs = false;
		for (int i = 0; i < 600; i++) {
			int next = a.next(-1);
			assertEquals(next, b.next(-1));
			// One differing value in 600 is enough to show that the last key word changes the
			// stream.
			differs |= next != c.next(-1);
		}
		assertTrue(differs);
	}

	@Test
	void checksumIsCrc32OfTheRange() {
		byte[] data = "123456789".getBytes();
		// 0xcbf43926 is the standard CRC-32 check value for "123456789".
		assertEquals(0xcbf43926, CrcUtil.checksum(data, 9, 122));
		PacketBuffer buffer = new PacketBuffer(new byte[13]);
		buffer.writeBytes(0, 9, data, false);
		buffer.putInt(0xcbf43926, 28);
		assertTrue(buffer.verifyChecksum(111));
		buffer.data[0]++;
		// Puts position back at the end of the 9 data bytes and the 4 checksum bytes, so the
		// second check covers the same range as the first.
		buffer.position = 13;
		assertFalse(buffer.verifyChecksum(111));
	}
}
