/**
 * Holds one shared GameApplet reference in a static field.
 */
final class BitUtil {
	static GameApplet applet;
}
