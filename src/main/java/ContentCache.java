/**
 * Indexed by file number; a null slot means the file is not loaded yet.
 */
final class ContentCache {
	// One slot per content file, as many as ContentIndex.crcs holds.
	static byte[][] cache = new byte[12][];
}
