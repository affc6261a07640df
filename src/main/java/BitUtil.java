final class BitUtil {
	static BoundsMinI bounds;
}
