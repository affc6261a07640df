/**
 * Holds one shared static boolean flag.
 */
final class SinkSettings {
	static boolean mode;
}
