/**
 * ISAAC-style pseudo-random generator: the constructor copies seed ints into results, initState
 * mixes them twice into the 256-word memory and runs one generate round, and next hands out
 * results from the top down. generate rewrites memory and results together from the accumulators
 * and counter, which form the instance's shared state.
 */
final class KeyedRandom {

    private int accumulatorB;
    private int accumulatorA;
    /**
     * Holds the seed until initState, then each round's 256 outputs.
     */
    private int[] results;
    private int counter;
    private int[] memory;
    /**
     * 256 after setup, so the first next(-1) returns results[255].
     */
    private int index;

    static String[] messages = new String[]{"Enter number of items to remove and press enter"};
    static int initCount;
    static int callCount;
    static int generateCount;
    static String[] labels = new String[100];

    private final void initState(byte seed) {
        try {
            initCount++;

            // All eight lanes start from one constant and pass four mixing rounds; shift counts
            // keep their low 5 bits, so -1837484053 shifts by 11.
            int s1 = -1640531527;
            int s2 = -1640531527;
            int s3 = -1640531527;
            int s4 = -1640531527;
            int s5 = -1640531527;
            int s6 = -1640531527;
            int s7 = -1640531527;
            int s8 = -1640531527;

            for (int round = 0; round < 4; ++round) {
                s8 ^= s7 << -1837484053;
                s5 += s8;
                s7 += s6;
                s7 ^= s6 >>> -185233822;
                s4 += s7;
                s6 += s5;
                s6 ^= s5 << 1989841512;
                s3 += s6;
                s5 += s4;
                s5 ^= s4 >>> -1395522576;
                s2 += s5;
                s4 += s3;
                s4 ^= s3 << 1056585130;
                s1 += s4;
                s3 += s2;
                s3 ^= s2 >>> -32649596;
                s8 += s3;
                s2 += s1;
                s2 ^= s1 << -2060300760;
                s7 += s2;
                s1 += s8;
                s1 ^= s8 >>> -687146359;
                s6 += s1;
                s8 += s7;
            }

            int offset = 0;

            // Folds eight seed words at a time into the lanes and stores the lanes in memory; the
            // second pass repeats this over memory.
            while (offset < 256) {
                s8 += results[offset];
                s1 += results[7 + offset];
                s7 += results[offset - -1];
                s2 += results[6 + offset];
                s6 += results[2 + offset];
                s3 += results[5 + offset];
                s5 += results[offset + 3];
                s4 += results[4 + offset];
                s8 ^= s7 << 1501140619;
                s5 += s8;
                s7 += s6;
                s7 ^= s6 >>> 1408847394;
                s4 += s7;
                s6 += s5;
                s6 ^= s5 << -588166744;
                s3 += s6;
                s5 += s4;
                s5 ^= s4 >>> -1852047792;
                s2 += s5;
                s4 += s3;
                s4 ^= s3 << 1464982282;
                s1 += s4;
                s3 += s2;
                s3 ^= s2 >>> 408457924;
                s8 += s3;
                s2 += s1;
                s2 ^= s1 << 1275509256;
                s7 += s2;
                s1 += s8;
                s1 ^= s8 >>> -1141529975;
                s6 += s1;
                s8 += s7;
                memory[offset++] = s8;
                memory[offset++] = s7;
                memory[offset++] = s6;
                memory[offset++] = s5;
                memory[offset++] = s4;
                memory[offset++] = s3;
                memory[offset++] = s2;
                memory[offset++] = s1;
            }

            offset = 0;

            // (26 - seed) / 51 is 1 for seed -33; seeds -24 to 76 give 0 and throw.
            int guard = 108 % ((26 - seed) / 51);

            while (offset < 256) {
                s8 += memory[offset];
                s7 += memory[offset + 1];
                s6 += memory[offset + 2];
                s5 += memory[offset + 3];
                s4 += memory[offset + 4];
                s3 += memory[offset + 5];
                s2 += memory[offset + 6];
                s1 += memory[offset + 7];
                s8 ^= s7 << -1837484053;
                s5 += s8;
                s7 += s6;
                s7 ^= s6 >>> -185233822;
                s4 += s7;
                s6 += s5;
                s6 ^= s5 << 1989841512;
                s3 += s6;
                s5 += s4;
                s5 ^= s4 >>> -1395522576;
                s2 += s5;
                s4 += s3;
                s4 ^= s3 << 1056585130;
                s1 += s4;
                s3 += s2;
                s3 ^= s2 >>> -32649596;
                s8 += s3;
                s2 += s1;
                s2 ^= s1 << -2060300760;
                s7 += s2;
                s1 += s8;
                s1 ^= s8 >>> -687146359;
                s6 += s1;
                s8 += s7;
                // The uneven increments still store s8 to s1 at offset .. offset + 7.
                memory[offset] = s8;
                offset++;
                memory[offset] = s7;
                offset++;
                memory[offset] = s6;
                memory[offset + 1] = s5;
                offset += 2;
                memory[offset] = s4;
                offset++;
                memory[offset] = s3;
                offset++;
                memory[offset] = s2;
                offset++;
                memory[offset] = s1;
                offset++;
            }
            generate((byte) 104);
            index = 256;

        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "cb.A(" + seed + ')');
        }
    }

    private final void generate(byte seed) {
        try {

            generateCount++;

            // Seeds 104 and 74 give -1; seeds -35 to 73 give 0 and throw.
            int guard = 41 % ((19 - seed) / 55);

            accumulatorB += ++counter;

            for (int i = 0; i < 256; i++) {

                int value = memory[i];
                int sel = 3 & i;
                switch (sel) {
                    case 0:
                        // Shifts cycle with i mod 4 as << 13, >>> 6, << 2, >>> 16.
                        accumulatorA ^= accumulatorA << -1704985939;
                        break;
                    case 1:
                        accumulatorA ^= accumulatorA >>> -822396474;
                        break;
                    case 2:
                        accumulatorA ^= accumulatorA << -161096798;
                        break;
                    case 3:
                        accumulatorA ^= accumulatorA >>> 1519200176;
                        break;
                }
                // Mixes in the word half the table away, then indexes memory with bits of the old
                // word (>> 2) and the new word (>> 10), masked to 0..255.
                accumulatorA += memory[128 + i & 0xff];
                memory[i] = accumulatorA + memory[BitOps.and(255, value >> -906587134)] + accumulatorB;

                accumulatorB = memory[BitOps.and(memory[i] >> 2098318568 >> -1238474110, 255)] + value;
                results[i] = accumulatorB;
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "cb.C(" + seed + ')');
        }
    }

    final int next(int key) {
        try {
            // Compares ~index before the decrement, so key -1 refills when index was 0:
            // results[255] down to results[0], then a new round. With another key, if index never
            // equals ~key it goes negative and throws.
            if (~index-- == key) {
                generate((byte) 74);
                index = 255;
            }
            callCount++;
            return results[index];
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("cb.B(").append(key).append(')').toString());
        }
    }

    KeyedRandom(int[] seeds) {
        try {

            results = new int[256];
            memory = new int[256];

            int idx = 0;

            // More than 256 seeds throw; fewer leave the rest 0.
            for (; idx < seeds.length; idx++) {
                results[idx] = seeds[idx];
            }

            initState((byte) -33);

        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("cb.<init>(").append(seeds != null ? "{...}" : "null").append(')').toString());
        }
    }
}
