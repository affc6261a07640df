import java.awt.Component;
import java.util.Arrays;

/**
 * A sound device: the mix buffer and the hooks each device overrides. This plain one plays
 * nothing and holds nothing queued.
 */
class AudioDevice {
	static int[] sizes;
	static String[] names;
	int bufferSize;
	int[] samples;
	int capacity;
	int level;
	ListEntry mixer;

	void attach(Component component) throws Exception {
	}

	void setLimit(int frames) throws Exception {
	}

	int getStatus() {
		return 0;
	}

	void release() {
	}

	void execute() {
	}

	/**
	 * The pump of the sound thread: while the device holds fewer frames than its capacity, mixes
	 * 256 frames from the mixer into samples and pushes them.
	 */
	final synchronized void pump(int guard) {
		// In this class getStatus returns 0, so with a positive capacity the loop ends only when
		// an overriding getStatus returns capacity or more.
		while (getStatus() < capacity) {
			Arrays.fill(samples, 0);
			if (mixer != null)
				mixer.mix(samples, 0, 256);
			// level is set to the 256 frames just mixed before execute runs.
			level = 256;
			execute();
		}
	}
}
