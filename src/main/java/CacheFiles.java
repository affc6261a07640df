final class CacheFiles {
	static BoundsMaxL dataBuffer;
}
