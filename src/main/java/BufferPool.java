/**
 * Hands out byte arrays of sizes 100, 5000 and 30000 from shared stacks, allocating when a stack
 * is empty, and copies audio settings into other classes' static fields. Both methods count their
 * calls and rethrow any RuntimeException through PacketBuffer.wrapException, tagged with the
 * arguments.
 */
final class BufferPool {

    static final void setSampleRate(byte code, int rate, boolean stereo, int priority) {
        try {
            setCount++;
            // Only code -46 applies the settings; any other value just counts the call.
            if (code != -46) return;

            // Both bounds are inclusive; the exception is caught below and rethrown wrapped.
            if (rate < 8000 || rate > 48000) {
                throw new IllegalArgumentException();
            }

            BufferedFile.stereo = stereo;
            TexturedSpanB.sampleRate = rate;
            BitBuffer.soundThreadPriority = priority;
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("ba.B(").append(code).append(',').append(rate).append(',').append(stereo).append(',').append(priority).append(')').toString());
        }
    }

    static int[] scratchInts;
    private static int pooledCount = 0;
    static int allocCount;
    static int setCount;
    static int[] lookupTable = new int[256];
    static int poolCount = 0;
    static int[] scratchIntsTwo;
    static int tableIndex = 0;
    static String[] names;

    static final synchronized byte[] acquireBuffer(byte code, int size) {
        try {
            allocCount++;

            if (size == 100 && PacketBuffer.rsaFlag > 0) {
                // Each stack's depth lives in a separate field; pre-decrementing reaches the top
                // slot, which is then nulled so the pool stops referencing the array.
                byte[] buf = TexturedSpanB.smallBuffers[--PacketBuffer.rsaFlag];

                TexturedSpanB.smallBuffers[PacketBuffer.rsaFlag] = null;
                return buf;
            } else if (size == 5000 && pooledCount > 0) {
                byte[] buf = TextFormat.chunks[--pooledCount];

                TextFormat.chunks[pooledCount] = null;
                return buf;
            } else if (~size == -30001 && BufferPool.poolCount > 0) {
                byte[] buf = PacketBuffer.bufferPool[--BufferPool.poolCount];

                PacketBuffer.bufferPool[BufferPool.poolCount] = null;
                return buf;
            } else {
                // Only reached when allocating: throws unless (code - 33) / 56 is nonzero, e.g.
                // code -46 gives -1 and passes, code 33 gives 0.
                int ignored = 101 / ((code - 33) / 56);
                return new byte[size];
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("ba.A(").append(code).append(',').append(size).append(')').toString());
        }
    }
}
