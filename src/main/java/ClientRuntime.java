/**
 * Sleeps the calling thread; an interruption ends the sleep early, silently.
 */
final class ClientRuntime {
	static FileIndex fileIndex;

	static final void sleep(boolean flag, long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
