/**
 * Utility class for string encoding and byte operations.
 * <p>
 * Encodes text to CP1252, converts buffer contents to strings,
 * and reads and masks bytes.
 */
final class ThreadUtil {

    /**
     * Call counters for the methods below; nothing in this class reads them.
     */
    static int encodeCount;
    static int readUnsignedShortCount;
    static int callCount;
    static String[] messages = {
        "Type the number of items to sell and press enter"
    };
    static int rangeCount;
    static String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00a3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
    static int[] tempBuf;

    /**
     * Reads a string from buffer through ByteDecoder.readString. A byte0 above -96 also sets
     * tempBuf to null first.
     */
    static final String toText(byte byte0, PacketBuffer buffer) {
        try {
            callCount++;
            if (byte0 > -96) {
                tempBuf = null;
            }

            return ByteDecoder.readString(buffer, 32767, false);
        } catch (RuntimeException e) {
            // Failures are rethrown through PacketBuffer.wrapException with a method tag and the
            // arguments; arrays show only as null or {...}.
            throw PacketBuffer.wrapException(e, "t.B(" + byte0 + ',' + (buffer != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Encodes a string to CP1252 bytes into the provided output array at the given offset.
     * Mappings convert Unicode to CP1252, replacing unmapped characters with '?' (0x3F).
     */
    static final int encodeCp1252(byte[] out, int offset, byte unused, String s, int length, int dstOffset) {
        int debug = client.controlFlag;
        try {
            encodeCount++;
            // Characters s[offset] through s[length - 1] are written to out from dstOffset onward,
            // and this count is returned; a length at or below offset writes nothing.
            int strLen = length - offset;
            // With unused at 86 or below, nothing is written and 61 is returned instead of a
            // count.
            if (unused <= 86) {
                return 61;
            }
            for (int idx = 0; ~idx > ~strLen; idx++) {
                char ch = s.charAt(idx + offset);
                // Characters 1 to 127 and 160 to 255 map to the same byte. Char 0 and chars 128 to
                // 159 fall through to the table below; none of them is listed there, so they
                // become 63. The debug flag copies every character directly.
                if (debug != 0 || (ch > '\0' && ~ch > -129) || (~ch <= -161 && ch <= '\377')) {
                    out[idx + dstOffset] = (byte) ch;
                } else if (~ch == -8365) {
                    out[dstOffset + idx] = -128;
                } else if (~ch == -8219) {
                    out[dstOffset + idx] = -126;
                } else if (~ch == -403) {
                    out[dstOffset + idx] = -125;
                } else if (ch == '\u201E') {
                    out[dstOffset + idx] = -124;
                } else if (ch == '\u2026') {
                    out[dstOffset + idx] = -123;
                } else if (ch == '\u2020') {
                    out[dstOffset + idx] = -122;
                } else if (ch == '\u2021') {
                    out[dstOffset + idx] = -121;
                } else if (~ch == -711) {
                    out[dstOffset + idx] = -120;
                } else if (ch == '\u2030') {
                    out[dstOffset + idx] = -119;
                } else if (ch == '\u0160') {
                    out[dstOffset + idx] = -118;
                } else if (~ch == -8250) {
                    out[dstOffset + idx] = -117;
                } else if (~ch == -339) {
                    out[dstOffset + idx] = -116;
                } else if (~ch == -382) {
                    out[dstOffset + idx] = -114;
                } else if (~ch == -8217) {
                    out[dstOffset + idx] = -111;
                } else if (~ch == -8218) {
                    out[dstOffset + idx] = -110;
                } else if (~ch == -8221) {
                    out[dstOffset + idx] = -109;
                } else if (~ch == -8222) {
                    out[dstOffset + idx] = -108;
                } else if (ch == '\u2022') {
                    out[dstOffset + idx] = -107;
                } else if (~ch == -8212) {
                    out[dstOffset + idx] = -106;
                } else if (~ch == -8213) {
                    out[dstOffset + idx] = -105;
                } else if (ch == '\u02DC') {
                    out[dstOffset + idx] = -104;
                } else if (~ch == -8483) {
                    out[dstOffset + idx] = -103;
                } else if (ch == '\u0161') {
                    out[dstOffset + idx] = -102;
                } else if (~ch == -8251) {
                    out[dstOffset + idx] = -101;
                } else if (ch == '\u0153') {
                    out[dstOffset + idx] = -100;
                } else if (~ch == -383) {
                    out[dstOffset + idx] = -98;
                } else if (~ch == -377) {
                    out[dstOffset + idx] = -97;
                } else {
                    // 63 is '?'. It is written for each character that has no branch above,
                    // including anything above 255 not listed.
                    out[dstOffset + idx] = 63;
                }
            }
            return strLen;
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "t.C(" + ((out != null) ? "{...}" : "null") + ','
                    + offset + ',' + unused + ','
                    + ((s != null) ? "{...}" : "null")
                    + ',' + length + ',' + dstOffset + ')');
        }
    }

    static int sleepCount;

    /**
     * A count that is not a multiple of 10 is slept at once. Otherwise it is slept as
     * count - 1 and then 1, so the total is the same. Zero or negative count does nothing.
     */
    static final void sleep(long count, int seed) {
        try {
            sleepCount++;
            if (count <= 0L) {
                return;
            }

            // ~x != -1 means x != 0, so this branch takes counts not divisible by 10.
            if (~(count % 10L) != -1L) {
                ClientRuntime.sleep(true, count);
                // With the debug flag set, the count is slept a second time, split as count - 1
                // and then 1.
                if (client.controlFlag != 0) {
                    ClientRuntime.sleep(true, count + -1L);
                    ClientRuntime.sleep(true, 1L);
                }
            } else {
                ClientRuntime.sleep(true, count + -1L);
                ClientRuntime.sleep(true, 1L);
            }

            // The result is unused. A seed from 39 to 111 makes the divisor 0, so 1 % 0 throws
            // ArithmeticException after the sleep, and the catch below wraps it.
            int dummy = 1 % ((75 - seed) / 37);
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "t.A(" + count + ',' + seed + ')');
        }
    }

    /**
     * Returns byte0 as an unsigned value, e.g. -1 gives 255, but only when byte1 is 255; any other
     * byte1 gives -34.
     */
    static final int maskByte(int byte1, byte byte0) {
        try {
            rangeCount++;
            if (byte1 != 255) {
                return -34;
            }

            return byte0 & 255;
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "t.E(" + byte1 + ',' + byte0 + ')');
        }
    }

    /**
     * Reads an unsigned 16-bit value from the provided buffer at the given offset (big-endian).
     */
    static final int readUnsignedShort(boolean flag, byte[] buf, int offset) {
        try {
            if (flag) {
                // A true flag returns -76 without reading buf.
                return -76;
            }

            readUnsignedShortCount++;
            // The shift count masks to 8, so the first byte fills bits 8-15 and the second bits
            // 0-7. For example, bytes -1 and 2 give 65280 + 2 = 65282. Subtracting the negation
            // adds the low byte.
            return (buf[offset] << -833855160 & 65280) - -(255 & buf[offset + 1]);
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "t.D(" + flag + ',' + (buf != null ? "{...}" : "null") + ',' + offset + ')');
        }
    }
}
