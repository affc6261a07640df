public final class MonotonicClock {
	private static long lastTime;
	private static long timeOffset;

	// Returns a time in milliseconds that never goes backwards, even when the system clock does.
	public static final synchronized long nowMillis(byte code) {
		try {
			long currentTimeMillis = System.currentTimeMillis();
			// A backward jump adds its size to timeOffset; for example, last 1000 and now 900 adds
			// 100, so results never drop.
			if (lastTime > currentTimeMillis)
				timeOffset += -currentTimeMillis + lastTime;
			lastTime = currentTimeMillis;
			if (code < 111)
				nowMillis((byte) -117);
			return timeOffset + currentTimeMillis;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	private MonotonicClock() {
	}
}
