import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A download of one URL on a thread of the platform helper, polled with awaitReady; the statics
 * serve the loading screen, the glyph tables and the sound device.
 */
final class DownloadTask implements Runnable {
	static client app;

	private final URL url;
	private final int maxBytes;
	/**
	 * volatile, so a thread polling ready also sees the result written before it.
	 */
	private volatile boolean ready;
	private PacketBuffer result;

	DownloadTask(Platform helper, URL url, int maxBytes) {
		this.url = url;
		this.maxBytes = maxBytes;
		helper.startTask(5, this, (byte) 0);
	}

	public final void run() {
		try (InputStream in = url.openStream()) {
			// readNBytes stops at maxBytes, so a longer response is cut short without an error.
			PacketBuffer buffer = new PacketBuffer(in.readNBytes(maxBytes));
			buffer.position = buffer.data.length;
			result = buffer;
		} catch (IOException e) {
			// On failure fetch returns null, and ready still becomes true.
			result = null;
		}
		ready = true;
	}

	final boolean awaitReady(int guard) {
		return ready;
	}

	final PacketBuffer fetch(byte guard) {
		return result;
	}

	/**
	 * The next power of two at or above frames.
	 */
	static final int adjust(int frames, int guard) {
		// Example: 5 gives 8 and 8 stays 8, while 1 and 0 both give 0.
		return Integer.highestOneBit(frames - 1) << 1;
	}

	/**
	 * Draws ch into LinkedNode.largeBuffer at HuffmanCodec.tickCount, one byte a pixel, and writes
	 * its 9-byte header (see Surface.drawText) at charIndex * 9. False when the buffer is full.
	 */
	static final boolean drawGlyph(boolean underline, char ch, int fontIndex, FontMetrics metrics, Font font,
			GameApplet canvas, int guard, int charIndex) {
		// At least 1, because BufferedImage rejects a zero width.
		int width = Math.max(metrics.charWidth(ch), 1);
		int ascent = metrics.getMaxAscent();
		int height = ascent + metrics.getMaxDescent();
		int offset = HuffmanCodec.tickCount;
		// The space check comes before drawing, so nothing is written when it fails.
		if (offset + width * height > LinkedNode.largeBuffer.length)
			return false;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.white);
		graphics.setFont(font);
		graphics.drawString(String.valueOf(ch), 0, ascent);
		if (underline)
			graphics.drawLine(0, ascent + 1, width - 1, ascent + 1);
		graphics.dispose();
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				LinkedNode.largeBuffer[HuffmanCodec.tickCount++] = (byte) ((image.getRGB(x, y) & 0x800000) != 0 ? 1 : 0);
		// The offset takes three bytes, so it must stay below 1 << 24. Width, height, ascent and
		// advance get one byte each.
		byte[] header = { (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, (byte) width, (byte) height,
				(byte) ascent, (byte) metrics.charWidth(ch), 0, 0 };
		System.arraycopy(header, 0, LinkedNode.largeBuffer, charIndex * 9, 9);
		return true;
	}
}
