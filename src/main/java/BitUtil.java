final class BitUtil {
	static GameApplet bounds;
}
