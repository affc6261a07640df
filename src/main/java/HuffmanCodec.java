/*
 * Builds a prefix code from per-symbol bit lengths and uses it to pack bytes into a bit stream and
 * unpack them, next to static helpers that load content CRCs, build a byte-level lookup table and
 * clear node trees. The constructor fills codeWords and the flat decode tree treeNodes; encode
 * reads codeWords and codeLengths, decode walks treeNodes, so both depend only on what the
 * constructor leaves. Every method counts its calls, and all of them, the constructor included,
 * rethrow RuntimeExceptions through PacketBuffer.wrapException with the call and its arguments.
 */
import java.io.IOException;
import java.net.URL;

final class HuffmanCodec {

    /**
     * Codewords are left-aligned: the first bit is bit 31, so a 3-bit code 101 is stored as
     * 0xA0000000.
     */
    private int[] codeWords;
    /**
     * An inner node at index n has its 0-child at n + 1 and stores its 1-child's index here; a
     * leaf stores ~sym, which is negative for sym >= 0, and 0 means no 1-child yet.
     */
    private int[] treeNodes;
    private byte[] codeLengths;

    HuffmanCodec(byte[] codeLengths) {
        try {

            int length = codeLengths.length;
            this.codeLengths = codeLengths;

            codeWords = new int[length];

            // rows[len] is the next free left-aligned codeword of each length; rows[0] is never
            // written and stays 0.
            int[] rows = new int[33];

            treeNodes = new int[8];

            int nodeCount = 0;
            // Example: lengths {1,2,2} give codewords 0x00000000, 0x80000000, 0xC0000000, that is
            // 0, 10 and 11.
            for (int sym = 0; sym < length; sym++) {
                byte len = codeLengths[sym];

                // A zero-length symbol gets no codeword and no leaf; encode throws if asked for
                // it.
                if (len == 0) continue;

                // bitMask is the last bit of a len-bit code; if it is clear, the code can be
                // incremented in place.
                int bitMask = 1 << (32 - len);
                int rowVal = rows[len];

                codeWords[sym] = rowVal;

                int rowNext;
                if ((rowVal & bitMask) == 0) {

                    rowNext = rowVal | bitMask;

                    // Shorter rows that had reached this same code advance past it, so a later
                    // shorter code cannot be a prefix of this one.
                    for (int lvl = len - 1; lvl >= 1; lvl--) {
                        int rowL = rows[lvl];

                        if (rowVal != rowL) {
                            break;
                        }

                        int bit2 = 1 << (32 - lvl);
                        if ((rowL & bit2) == 0) {
                            rowL = GameFrame.bitOr(bit2, rowL);
                        } else {
                            rowL = rows[lvl - 1];
                            rows[lvl] = rowL;
                            break;
                        }
                        rows[lvl] = rowL;
                    }
                } else {
                    // The last bit is already 1, so this length continues from the next shorter
                    // length's free code.
                    rowNext = rows[len - 1];
                }
                rows[len] = rowNext;

                // Longer rows still at this code move past it, so it cannot become their prefix.
                for (int lvl = len + 1; lvl <= 32; lvl++) {
                    if (rows[lvl] == rowVal) {
                        rows[lvl] = rowNext;
                    }
                }

                // Follows the code from bit 31 down: 0 moves to node + 1, 1 follows the stored
                // index, allocating nodeCount when it is 0. Lengths {1,2,2} give treeNodes
                // starting {2, ~0, 4, ~1, ~2}.
                int node = 0;

                for (int step = 0; step < len; step++) {
                    int mask = 1 << (31 - step);
                    if ((mask & rowVal) == 0) {
                        node++;
                    } else {
                        if (treeNodes[node] == 0) {
                            treeNodes[node] = nodeCount;
                        }
                        node = treeNodes[node];
                    }
                    mask >>>= 1;

                    if (node >= treeNodes.length) {
                        int[] grown = new int[treeNodes.length * 2];

                        for (int c = 0; c < treeNodes.length; c++) {
                            grown[c] = treeNodes[c];
                        }
                        treeNodes = grown;
                    }
                }

                // nodeCount stays one past the highest index used, so a new 1-child lands in
                // unused space.
                if (node >= nodeCount) {
                    nodeCount = node + 1;
                }

                treeNodes[node] = ~ sym;
            }

        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "b.<init>(" + (codeLengths != null ? "{...}" : "null") + ')');
        }
    }

    static int encodeCount;
    static int decodeCount;
    static int crcCheckCount;
    static int tickCount = 0;
    static int tableCount;
    static int clearCount;
    static byte[] scratchBuffer = new byte[520];
    static int[] objectWidths;
    static int lengthCount;
    static byte[] pendingBuffer;
    static int rowCount;

    /**
     * Any RuntimeException is wrapped, but the IOException for a bad checksum propagates as is.
     */
    static final void loadContentCrcs(int code, URL url, GameApplet applet) throws IOException {
        try {
            BitBuffer.baseUrl = url;
            BitUtil.applet = applet;
            crcCheckCount++;
            // The hex value of MonotonicClock.nowMillis is appended to the file name, so each call
            // requests a distinct URL.
            URL crcUrl = new URL(BitBuffer.baseUrl, new StringBuffer().append("contentcrcs").append(Long.toHexString(MonotonicClock.nowMillis((byte) 113))).toString());
            TexturedSpanB.suffix = "Checking for new content";
            byte[] bytes = UrlDownloader.downloadBytes(crcUrl, true, 17110);
            PacketBuffer reader = new PacketBuffer(bytes);
            if (code > -30) scratchBuffer = null;
            // The 12 ints are copied into ContentIndex.crcs before the checksum is checked, so the
            // table is filled even when the check then fails.
            for (int index = 0; index < 12; index++) {
                ContentIndex.crcs[index] = reader.readInt(0);
            }
            // A 13th int is read and discarded before the checksum check.
            reader.readInt(0);
            if (!(reader.verifyChecksum(111))) {
                throw new IOException("Invalid CRC in CRC check file");
            } else {
                try {
                    // The platform file handles are nulled once opened, so a later call returns
                    // here.
                    if (NetConfig.platform.dataFile == null) return;
                    CacheFiles.dataBuffer = new BufferedFile(NetConfig.platform.dataFile, 5200, 0);
                    TextFormat.pending = new BufferedFile(NetConfig.platform.indexFile, 6000, 0);
                    ClientRuntime.fileIndex = new FileIndex(0, CacheFiles.dataBuffer, TextFormat.pending, 1000000);
                    NetConfig.platform.dataFile = null;
                    NetConfig.platform.indexFile = null;
                } catch (IOException e) {
                    CacheFiles.dataBuffer = null;
                    TextFormat.pending = null;
                    return;
                }
            }

        } catch (RuntimeException e) {

            throw PacketBuffer.wrapException(e, new StringBuffer().append("b.B(").append(code).append(',').append(url != null ? "{...}" : "null").append(',').append(applet != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Packs src[from .. from + to - 1] as codewords into dst from byte base and returns the number
     * of dst bytes touched; to is a count.
     */
    final int encode(byte[] dst, int from, int to, int base, byte[] src, int check) {
        try {
            encodeCount++;


            if (check != 1996854275) pendingBuffer = null;

            int carry = 0;

            // Java keeps only the low 5 bits of a shift count, so this is base << 3, a bit
            // position; the odd counts below reduce to 3 or 31.
            int bitPos = base << 1996854275;

            to += from;

            while (true) {
                if (from >= to) {
                    // (bitPos + 7) >> 3 rounds up to whole bytes; minus base gives the bytes
                    // written.
                    return (7 + bitPos >> 103432387) + -base;
                }

                // Example with codes 0, 10, 11: symbols 0, 1, 2 at base 0 set dst[0] to 0x00, then
                // 0x40, then 0x58, and return 1.
                int sym = (0xff & src[from]);

                int code = codeWords[sym];

                byte len = codeLengths[sym];

                if (len == 0) {
                    throw new RuntimeException(new StringBuffer().append("No codeword for data value ").append(sym).toString());
                }

                int byteIdx = bitPos >> 1667480707;

                int bitIdx = 7 & bitPos;

                // -bitIdx >> 31 is -1 when bitIdx > 0, so the bits already in a partly filled byte
                // are kept; a fresh byte starts from 0.
                int mask = carry & -bitIdx >> -1351292417;

                // A 32-bit code starting at bit 7 reaches 4 bytes further, hence up to five writes
                // below.
                int endIdx = byteIdx + (bitIdx + len - 1 >> 244161731);

                bitPos += len;

                // Shifting right by 24 + bitIdx places the code's first bits after the bitIdx bits
                // already used; each further byte shifts 8 less, the fifth shifts left.
                bitIdx += 24;

                carry = GameFrame.bitOr(mask, code >>> bitIdx);
                dst[byteIdx] = (byte) carry;
                if (byteIdx < endIdx) {
                    carry = code >>> (bitIdx -= 8);
                    dst[++byteIdx] = (byte) carry;
                    if (byteIdx < endIdx) {
                        carry = code >>> (bitIdx -= 8);
                        dst[++byteIdx] = (byte) carry;
                        if (byteIdx < endIdx) {
                            carry = code >>> (bitIdx -= 8);
                            dst[++byteIdx] = (byte) carry;
                            if (byteIdx < endIdx) {
                                carry = code << -(bitIdx -= 8);
                                dst[++byteIdx] = (byte) carry;
                            }
                        }
                    }
                }

                from++;
            }

        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("b.D(").append(dst != null ? "{...}" : "null").append(',').append(from).append(',').append(to).append(',').append(base).append(',').append(src != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    /**
     * Decodes outEnd symbols from in[inPos] into out from outPos and returns the input bytes read,
     * counting a partly used last byte.
     */
    final int decode(byte[] in, int inPos, int outPos, int outEnd, byte[] out, byte mode) {
        try {
            decodeCount++;

            // With mode 47 or less this nested call indexes a null array, so the whole call throws
            // wrapped.
            if (mode <= 47) decode(null, 31, -34, -94, null, (byte) 106);

            if (outEnd == 0) {
                return 0;
            } else {
                outEnd += outPos;
                int state = 0;
                int pos = inPos;
                do {
                    byte cur = in[pos];
                    // Bits are taken most significant first, bit 7 being the sign: 0 goes to state
                    // + 1, 1 follows treeNodes[state]; a negative entry is a leaf whose ~ is the
                    // symbol, and state returns to the root.
                    if (cur < 0) {

                        state = treeNodes[state];
                    } else {
                        ++state;
                    }
                    int v7;
                    if ((v7 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v7;
                        // Example with codes 0, 10, 11: byte 0x58 with outEnd 3 yields 0, 1, 2 and
                        // returns 1.
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((0x40 & cur) == 0) {
                        ++state;
                    } else {
                        state = treeNodes[state];
                    }
                    int v8;
                    if ((v8 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v8;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((0x20 & cur) == 0) {
                        ++state;
                    } else {
                        state = treeNodes[state];
                    }
                    int v9;
                    if ((v9 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v9;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((0x10 & cur) == 0) {

                        ++state;
                    } else {
                        state = treeNodes[state];
                    }
                    int v10;
                    if ((v10 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v10;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((8 & cur) == 0) {
                        state = 1 + state;
                    } else {
                        state = treeNodes[state];
                    }
                    int v11;
                    if ((v11 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v11;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((4 & cur) == 0) {
                        state = 1 + state;
                    } else {
                        state = treeNodes[state];
                    }
                    int v12;
                    if ((v12 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v12;
                        if (outPos >= outEnd) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((2 & cur) == 0) {

                        state++;
                    } else {
                        state = treeNodes[state];
                    }
                    int v13;
                    if ((v13 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v13;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    if ((1 & cur) == 0) {

                        state++;
                    } else {
                        state = treeNodes[state];
                    }
                    int v14;
                    if ((v14 = treeNodes[state]) < 0) {
                        out[outPos++] = (byte) ~v14;
                        if (outEnd <= outPos) return 1 + (pos + -inPos);

                        state = 0;
                    }

                    // State carries into the next byte; in's length is never checked, so input
                    // that ends early throws, wrapped below.
                    pos++;
                } while (true);
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("b.E(").append(in != null ? "{...}" : "null").append(',').append(inPos).append(',').append(outPos).append(',').append(outEnd).append(',').append(out != null ? "{...}" : "null").append(',').append(mode).append(')').toString());
        }
    }

    static final byte[] buildTable(boolean enabled) {
        try {
            tableCount++;

            byte[] table = new byte[256];
            if (!(enabled)) {
                return null;
            } else {
                // v runs from -128 to 126, so table[127] keeps 0.
                for (int v = -128; v < 127; v++) {
                    int inv = ~(byte) v;

                    int sign = 128 & inv;
                    // The shifts reduce to << 1 and >> 4: mag = ((2m + 33) << (e + 2)) - 132, with
                    // m the low 4 bits and e bits 4..6 of inv; v = 0 gives m = 15, e = 7, mag =
                    // 32124.
                    int mag = ((1 + ((16 | 15 & inv) << 971920961)) << 2 + ((112 + 5 & inv) >> 1618215236)) + -132;

                    // Negated when bit 7 of v is clear: v = 0 stores -32124 / 256 = -125, and v =
                    // -1 stores 0.
                    if (~sign != -1) mag = -mag;

                    table[BitOps.and(255, v)] = (byte) (mag / 256);
                }

                return table;
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("b.C(").append(enabled).append(')').toString());
        }
    }

    static final void clearNodes(byte mode, ListEntry node) {
        try {
            node.active = false;

            clearCount++;

            // Any mode but 48 recurses with a null node and throws at node.active; the recursion
            // below always passes 48.
            if (mode != 48) clearNodes((byte) 34, null);

            if (node.linked != null) {
                node.linked.counter = 0;
            }

            ListEntry next = node.firstChild();
            while (next != null) {
                clearNodes((byte) 48, next);
                next = node.nextChild();
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, new StringBuffer().append("b.A(").append(mode).append(',').append(node != null ? "{...}" : "null").append(')').toString());
        }
    }
}
