/**
 * Writes a string into a PacketBuffer as its encoded bytes preceded by their length, and returns
 * how many bytes that took; the class also holds shared static tables and a call counter.
 */
final class BufferUtil {
    static final int writeStringTo(PacketBuffer out, String text, int check) {
        try {
            tableE++;
            int start = out.position;
            byte[] encoded = WrappedException.toBytes(text, 338);
            // Any other check value returns 61 before anything is written.
            if (check != -32495)
                return 61;
            out.putSmart(255, encoded.length);
            out.position += TextFormat.handler.encode(out.data, 0,
                    encoded.length, out.position, encoded, 1996854275);
            // Counts both the length prefix and the encoded text, measured from the position saved
            // on entry.
            return out.position - start;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception,
                    ("e.A(" + (out != null ? "{...}" : "null") + ',' +
                            (text != null ? "{...}" : "null") + ',' +
                            check + ')'));
        }
    }

    static int[] buffer;
    static int counter = 0;
    static int[] objectTypes;
    static int[] wallModes;
    static int[] tableD;
    static int tableE;
    static SoundThread soundThread;
    static String[] names;
}
