import java.awt.image.ImageConsumer;

final class ImageFeeder {

	/**
	 * Hands the palette pixels of the image that ImageStreamSource.createImage built to its
	 * consumer, if one is attached.
	 */
	static final void sendPixels(boolean flag, byte[] pixels) {
		ImageConsumer sink = PacketStream.imageSink;
		if (sink == null)
			return;
		// LinkedNode.unlinkCount is both the width and the scan size, so rows lie back to back in
		// pixels.
		sink.setPixels(0, 0, LinkedNode.unlinkCount, Span.readCalls, ColorModelHolder.colorModel, pixels, 0,
				LinkedNode.unlinkCount);
		sink.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
}
