import java.io.File;
import java.io.IOException;

/**
 * The platform helper: the two raw cache files, threads and the sound sink.
 */
final class Platform {
	DiskFile dataFile;
	DiskFile indexFile;

	Platform(File cacheFolder) throws IOException {
		// Creates the folder before both files are opened inside it; an existing folder is left as
		// it is.
		cacheFolder.mkdirs();
		// The third arguments are 52428800 (50 × 1024 × 1024) here and 1048576 (1024 × 1024) for
		// the index file.
		dataFile = new DiskFile(new File(cacheFolder, "content.dat"), "rw", 52428800L);
		indexFile = new DiskFile(new File(cacheFolder, "content.idx"), "rw", 1048576L);
	}

	final AudioSink createSink(byte guard) {
		return new SoundSink();
	}

	final void startTask(int priority, Runnable task, byte guard) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.setPriority(priority);
		thread.start();
	}
}
