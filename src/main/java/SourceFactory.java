final class SourceFactory {

	/**
	 * Makes a node that plays source.data[start..start + length), one signed 8-bit sample a frame,
	 * and leaves the mixer once played.
	 */
	static final ListEntry create(final Source source, final int start, final int length) {
		return new ListEntry() {
			// played counts frames consumed by both mix and skip, so available() reports what is
			// left either way.
			private int played;

			final ListEntry firstChild() {
				return null;
			}

			final ListEntry nextChild() {
				return null;
			}

			final void mix(int[] buf, int off, int count) {
				int step = BufferedFile.stereo ? 2 : 1;
				// count is in frames; in stereo each sample is added to two adjacent ints. The <<
				// 16 scales the signed byte, so -1 adds -65536.
				for (; count > 0 && played < length; count--, played++)
					for (int channel = 0; channel < step; channel++)
						buf[off++] += source.data[start + played] << 16;
				if (played >= length)
					unlink(-19909);
			}

			final void skip(int count) {
				played += count;
				if (played >= length)
					unlink(-19909);
			}

			final int available() {
				return length - played;
			}
		};
	}
}
