import java.awt.Component;

/**
 * Stand-in for the platform helper's native sound sink, which is not here. SinkOutput hands it a
 * frame count for each push, not the samples, so it keeps each device's queue and plays it off at
 * the sample rate; nothing is heard. Only the members SinkOutput calls are answered.
 */
final class SoundSink implements AudioSink {
	/** For each device index, the time when the frames pushed so far have played. */
	private final long[] due = new long[2];

	public void attach(int owner, Component component, boolean mode, int guard) {
	}

	public void setLimit(int index, int frames, int guard) {
		due[index] = System.nanoTime();
	}

	/**
	 * Pushes frames to device index; a negative count closes it and drops its queue.
	 */
	public void write(int index, int frames) {
		due[index] = frames < 0 ? 0 : Math.max(due[index], System.nanoTime()) + frames * 1000000000L / TexturedSpanB.sampleRate;
	}

	public int getStatus(int guard, int index) {
		return (int) (Math.max(0, due[index] - System.nanoTime()) * TexturedSpanB.sampleRate / 1000000000L);
	}

	public void drawPixels(int yOffset, int[] pixels) {
		throw new UnsupportedOperationException();
	}

	public void setMode(byte mode, int on) {
		throw new UnsupportedOperationException();
	}
}
