final class ClientRuntime {
	static FileIndex fileIndex;

	static final void process(boolean flag, long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
