/**
 * Holds one shared static int.
 */
final class SinkContext {
	static int owner;
}
