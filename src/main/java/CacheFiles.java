/**
 * Holds one shared BufferedFile in a static field.
 */
final class CacheFiles {
	static BufferedFile dataBuffer;
}
