/**
 * fetchFile checks both disk and downloaded bytes against these values.
 */
final class ContentIndex {
	// Expected CRC of each content file, filled from the contentcrcs file.
	static int[] crcs = new int[12];
}
