/**
 * Stores a codec in TextFormat.handler and counts the call; any key but -28739 also nulls names.
 */
final class StateHolder {

    static String[] names;
    static int defaultValue = 114;
    static int stateCount;

    static final void setCodec(HuffmanCodec codec, int key) {
        try {
            TextFormat.handler = codec;
            stateCount++;
            if (key == -28739) return;

            names = null;
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("d.A(").append(codec != null ? "{...}" : "null").append(',').append(key).append(')').toString());
        }
    }
}
