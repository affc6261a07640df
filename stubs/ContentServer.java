import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Stand-in for the content server, which is not here. It writes a content folder made by its own
 * code (the file formats are the client's: archives as NodeList.decodeArchive reads them, whole
 * files BZip2-packed for Decompressor, and the contentcrcs table) and serves it over HTTP on this
 * machine. Any "contentcrcs..." name gets the contentcrcs file, since the client appends the time.
 *
 * Usage: ContentServer FOLDER PORT
 */
public final class ContentServer {

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		write(folder, true);
		serve(folder, Integer.parseInt(args[1]));
	}

	/**
	 * Writes the content files and the contentcrcs table into folder: file 0 is the config, 1 the
	 * graphics, 2 the maps, 3 the sounds.
	 */
	static void write(File folder, boolean members) throws IOException {
		folder.mkdirs();
		byte[][] files = { config(members), archive(new String[] { "logo.tga" }, new byte[][] { logo(120, 40) }, true), maps(),
				archive(new String[] { "bell.pcm" }, new byte[][] { bell() }, true) };
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		for (int i = 0; i < 12; i++) {
			byte[] packed = i < files.length ? bzip2(files[i]) : null;
			int crc = packed == null ? 0 : crc(packed);
			out.writeInt(crc);
			if (packed != null)
				Files.write(new File(folder, "content" + i + "_" + Long.toHexString(crc)).toPath(), packed);
		}
		out.writeInt(crc(table.toByteArray()));
		Files.write(new File(folder, "contentcrcs").toPath(), table.toByteArray());
	}

	/**
	 * Serves the folder's files over HTTP at 127.0.0.1:port until the process ends.
	 */
	static ServerSocket serve(final File folder, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed())
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					StringBuilder line = new StringBuilder();
					for (int c; (c = in.read()) != -1 && c != '\n';)
						line.append((char) c);
					String name = line.toString().split(" ")[1].substring(1);
					File file = new File(folder, name.startsWith("contentcrcs") ? "contentcrcs" : name);
					OutputStream out = socket.getOutputStream();
					if (file.isFile()) {
						byte[] body = Files.readAllBytes(file.toPath());
						out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
						out.write(body);
					} else
						out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
				} catch (IOException | RuntimeException e) {
				}
		});
		thread.start();
		return server;
	}

	static int crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	static byte[] bzip2(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	/**
	 * Half a second of a fading 880 Hz tone at 22050 frames a second, as mu-law bytes: each sample
	 * takes the byte whose entry in the client's own mu-law table comes nearest.
	 */
	static byte[] bell() {
		byte[] table = HuffmanCodec.buildTable(true);
		byte[] bell = new byte[11025];
		for (int i = 0; i < bell.length; i++) {
			double sample = 100 * Math.sin(i * 2 * Math.PI * 880 / 22050) * (bell.length - i) / bell.length;
			for (int b = 1; b < 256; b++)
				if (Math.abs(table[b] - sample) < Math.abs(table[bell[i] & 0xff] - sample))
					bell[i] = (byte) b;
		}
		return bell;
	}

	/**
	 * A colour-mapped TGA: 256 blue-green-red palette entries, rows bottom-up; a framed band of
	 * diagonal stripes.
	 */
	static byte[] logo(int width, int height) {
		byte[] tga = new byte[786 + width * height];
		tga[1] = 1;
		tga[2] = 1;
		tga[6] = 1;
		tga[7] = 24;
		tga[12] = (byte) width;
		tga[13] = (byte) (width >> 8);
		tga[14] = (byte) height;
		tga[15] = (byte) (height >> 8);
		tga[16] = 8;
		for (int i = 0; i < 256; i++) {
			tga[18 + i * 3] = (byte) (i / 4);
			tga[19 + i * 3] = (byte) (i / 2);
			tga[20 + i * 3] = (byte) i;
		}
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				boolean edge = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
				tga[786 + x + y * width] = (byte) (edge ? 255 : (x + y) / 8 % 2 == 0 ? 200 : 90);
			}
		return tga;
	}

	/**
	 * The four regions around world position (100, 100) of plane 0: flat land, in region m00202 a
	 * wall (id 1) along x = 10, a fence (id 2) along z = 20, a pond of water tiles, a tree (object
	 * 0) at (30, 30) and a table (object 1) at (34, 30). Tiles are x * 48 + z.
	 */
	static byte[] maps() throws IOException {
		String[] names = new String[12];
		byte[][] entries = new byte[12][];
		for (int region = 0; region < 4; region++) {
			String name = "m0" + "0" + (1 + region % 2) + "0" + (1 + region / 2);
			int[] floors = new int[2304], shades = new int[2304], tiles = new int[2304], objects = new int[2304];
			if (region == 3) {
				for (int z = 5; z < 16; z++)
					floors[10 * 48 + z] = 1;
				for (int x = 5; x < 16; x++)
					shades[x * 48 + 20] = 2;
				for (int x = 20; x < 26; x++)
					for (int z = 22; z < 28; z++)
						tiles[x * 48 + z] = 3;
				objects[30 * 48 + 30] = 1;
				objects[34 * 48 + 30] = 2;
			}
			ByteArrayOutputStream dat = new ByteArrayOutputStream();
			for (int[] raw : new int[][] { floors, shades, new int[2304], new int[2304] })
				for (int value : raw)
					dat.write(value);
			dat.writeBytes(runs(new int[2304], true));
			dat.writeBytes(runs(tiles, false));
			dat.writeBytes(runs(new int[2304], true));
			ByteArrayOutputStream hei = new ByteArrayOutputStream();
			hei.writeBytes(runs(new int[2304], false));
			hei.writeBytes(runs(new int[2304], false));
			names[region * 3] = name + ".hei";
			entries[region * 3] = hei.toByteArray();
			names[region * 3 + 1] = name + ".dat";
			entries[region * 3 + 1] = dat.toByteArray();
			names[region * 3 + 2] = name + ".loc";
			entries[region * 3 + 2] = runs(objects, true);
		}
		return archive(names, entries, true);
	}

	/**
	 * Run-length codes values: a byte below 128 is a literal; a byte b of 128 or more stands for
	 * b - 128 zeros (zeroRuns) or b - 128 repeats of the last literal.
	 */
	static byte[] runs(int[] values, boolean zeroRuns) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int last = 0;
		for (int i = 0; i < values.length;) {
			int end = i;
			while (end < values.length && values[end] == values[i])
				end++;
			int count = end - i;
			if (zeroRuns ? values[i] != 0 : values[i] != last) {
				for (int k = 0; k < (zeroRuns ? count : 1); k++)
					out.write(values[i]);
				count = zeroRuns ? 0 : count - 1;
				last = values[i];
			}
			for (; count > 0; count -= Math.min(count, 127))
				out.write(128 + Math.min(count, 127));
			i = end;
		}
		return out.toByteArray();
	}

	/**
	 * An archive: a 2-byte entry count, 10 bytes an entry (name hash, unpacked size, packed size),
	 * then the entry data; packed entries are BZip2 streams.
	 */
	static byte[] archive(String[] names, byte[][] entries, boolean packed) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] stored = packed ? bzip2(entries[i]) : entries[i];
			int hash = 0;
			for (char c : names[i].toUpperCase().toCharArray())
				hash = hash * 61 + c - 32;
			out.writeInt(hash);
			out.write(new byte[] { (byte) (entries[i].length >> 16), (byte) (entries[i].length >> 8), (byte) entries[i].length });
			out.write(new byte[] { (byte) (stored.length >> 16), (byte) (stored.length >> 8), (byte) stored.length });
			body.write(stored);
		}
		body.writeTo(table);
		return table.toByteArray();
	}

	/**
	 * The definitions in the order SoundThread.loadDefinitions reads them: strings go to
	 * string.dat, numbers of 1, 2 and 4 bytes to integer.dat, each section behind its count.
	 */
	static final class Definitions {
		final ByteArrayOutputStream strings = new ByteArrayOutputStream();
		final ByteArrayOutputStream integers = new ByteArrayOutputStream();

		Definitions text(String... values) {
			for (String value : values) {
				strings.writeBytes(value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
				strings.write(0);
			}
			return this;
		}

		Definitions bytes(int... values) {
			for (int value : values)
				integers.write(value);
			return this;
		}

		Definitions shorts(int... values) {
			for (int value : values)
				bytes(value >> 8, value & 0xff);
			return this;
		}

		Definitions ints(int... values) {
			for (int value : values)
				shorts(value >>> 16, value & 0xffff);
			return this;
		}

	}

	/**
	 * The config archive. Items: a sword, a members-only staff and a shield. Walls 1 and 2 (a
	 * blocking wall and a low fence), one roof, tiles 1 (road), 2 (the blank ground a missing section gets) 3 (water,
	 * solid, type 4) and up to 9 (the edge of a blank section), and
	 * objects 0 (a tree, 1x1, solid) and 1 (a table, 2x1). Beside the definitions, chat.dat holds
	 * the chat codec's code lengths: 6 bits for the commonest letters, 8 for the rest of ASCII and
	 * 9 above it.
	 */
	static byte[] config(boolean members) throws IOException {
		Definitions d = new Definitions();
		d.shorts(3).text("Sword", "Staff", "Shield").text("A sword", "A staff", "A shield").text("Wield", "Wield", "Wear")
				.shorts(10, 20, 15).ints(100, 500, 80).bytes(1, 2, 3).bytes(0, 0, 0).shorts(1, 2, 3).ints(0, 0, 0)
				.bytes(0, 0, 0).bytes(0, 1, 0);
		d.shorts(1).text("npc").text("An npc").bytes(1).bytes(2).bytes(3).bytes(4).bytes(5).bytes(new int[12])
				.ints(1).ints(2).ints(3).ints(4).shorts(5).shorts(6).bytes(7).bytes(8).bytes(9).text("Attack");
		d.shorts(1).text("wood").text("");
		d.shorts(1).text("anim").ints(0).bytes(0).bytes(0).bytes(0).bytes(0);
		d.shorts(2).text("Tree", "Table").text("A tree", "A table").text("Chop", "Search").text("Examine", "Examine")
				.text("tree", "table").bytes(1, 2).bytes(1, 1).bytes(1, 2).bytes(0, 0);
		d.shorts(2).text("Wall", "Fence").text("A wall", "A fence").text("", "Climb").text("", "")
				.shorts(192, 96).ints(0x808080, 0x806040).ints(0x606060, 0x604020).bytes(1, 1).bytes(0, 0);
		d.shorts(1).bytes(2).bytes(0x90);
		d.shorts(9).ints(0x505050, 0, 0x2040c0, 0, 0, 0, 0, 0, 0).bytes(1, 1, 4, 1, 1, 1, 1, 1, 1).bytes(0, 0, 1, 0, 0, 0, 0, 0, 0);
		d.shorts(0).shorts(1).text("prayer").text("Pray").bytes(1).bytes(2).bytes(3).bytes(1).shorts(7).bytes(1).bytes(9);
		d.shorts(1).text("spell").text("Cast").bytes(1).bytes(2);
		byte[] lengths = new byte[256];
		for (int i = 0; i < 256; i++)
			lengths[i] = (byte) (" etaoinshr".indexOf(i) >= 0 ? 6 : i < 128 ? 8 : 9);
		return archive(new String[] { "string.dat", "integer.dat", "chat.dat" },
				new byte[][] { d.strings.toByteArray(), d.integers.toByteArray(), lengths }, true);
	}
}
