/*
 * Extends PacketBuffer with a bit cursor, and adds two static routines: a textured span writer and
 * a content file fetcher. The bit cursor bitPos and the inherited byte position are kept in step
 * by resetBitPos (bits from bytes) and updateByteLength (bytes from bits, rounded up). readBits
 * takes values of any bit width from data, starting at bitPos, and they may cross byte boundaries.
 * drawScaledRow walks a span in 16-pixel blocks, dividing px and lastPy by dy to get texture
 * coordinates at each block end and stepping linearly between them. fetchFile looks for a content
 * file in memory, then in the local file index, then over the network, and checks each copy
 * against ContentIndex.crcs before it decompresses and caches it.
 */
import java.io.IOException;
import java.net.URL;

final class BitBuffer extends PacketBuffer {

    /**
     * Rounds bitPos up to whole bytes and stores it in position, e.g. bitPos 13 gives (7 + 13) / 8
     * = 2. Any i other than -30176 also sets soundThreadPriority to -70.
     */
    final void updateByteLength(int i) {
        try {
            hCount++;
            position = (7 + bitPos) / 8;
            if (i == -30176) {
            } else {
                soundThreadPriority = -70;
            }
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.F(" + i + ')');
        }
    }

    /**
     * With byte0 of -23 or more, bitPos is first rounded up to a whole byte through
     * resetBitPos(38), e.g. bitPos 13 becomes 16; a smaller byte0 returns bitPos unchanged.
     */
    final int getBitPos(byte byte0) {
        try {
            if (byte0 >= -23) {
                resetBitPos(38);
            }
            bitCallCount++;
            return bitPos;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.D(" + byte0 + ')');
        }
    }

    BitBuffer(int i) {
        super(i);
    }

    /**
     * Sets bitPos from the byte position, e.g. position 3 gives 24. With i above -74 it first
     * rounds position up from bitPos through updateByteLength, so bitPos ends on the byte boundary
     * at or after its old value; with i of -74 or less the current position is used as is.
     */
    final void resetBitPos(int i) {
        try {
            if (i > -74) {
                updateByteLength(41);
            }
            bitSetCount++;
            bitPos = 8 * position;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.A(" + i + ')');
        }
    }

    /**
     * Reads a value of the given bit width starting at bitPos, most significant bit first.
     * Example: bitPos 5 and bits 6 give bytePos 0 and bitRemainder 3. The loop takes the low 3
     * bits of data[0] shifted left by 3, and the tail adds the top 3 bits of data[1] (shifted
     * right by 8 - 3 = 5).
     */
    final int readBits(boolean flag, int bits) {
        int debug = client.controlFlag;
        try {
            readCount++;
            if (flag) {
                readBits(false, -16);
            }
            // Java uses only the low five bits of a shift count, so this shift is by 3 and gives
            // the index of the byte that holds bitPos.
            int bytePos = bitPos >> 1094285539;
            // Unread bits left in that byte: 8 when bitPos is byte-aligned, down to 1.
            int bitRemainder = 8 - (bitPos & 7);
            // bitPos moves before the read, so it already points past the value when the method
            // returns.
            bitPos += bits;
            int result = 0;
            // with the debug flag set, the first byte is consumed before the length check
            boolean skipCheck = debug != 0;
            // Each pass takes the rest of the current byte and shifts it left by the bits still
            // needed after it; any later bytes are taken whole.
            while (skipCheck || bits > bitRemainder) {
                skipCheck = false;
                result += (UrlDownloader.bitMasks[bitRemainder] & data[bytePos++]) << -bitRemainder + bits;
                bits -= bitRemainder;
                bitRemainder = 8;
            }
            // When the remaining bits exactly fill the byte, the tail is masked in without a shift
            // and the value is complete.
            if (bits == bitRemainder) {
                result += data[bytePos] & UrlDownloader.bitMasks[bitRemainder];
                if (debug == 0) {
                    return result;
                }
            }
            // Otherwise the needed bits sit at the top of the byte, so the byte is shifted right
            // by bitRemainder - bits before masking.
            result += data[bytePos] >> -bits + bitRemainder & UrlDownloader.bitMasks[bits];
            return result;
        }
        catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.B(" + flag + ',' + bits + ')');
        }
        
    }

    /**
     * Bit cursor into data. Reads beyond the end of data throw ArrayIndexOutOfBoundsException,
     * which the catch wraps.
     */
    private int bitPos;
    /**
     * Call counters, raised on entry to drawScaledRow, readBits, getBitPos and resetBitPos;
     * nothing in this class reads them.
     */
    static int drawCount;
    static int readCount;
    static int bitCallCount;
    static int bitSetCount;

    /**
     * Writes count texels from pixels into out starting at x, but only when flag is -102. Bits 20
     * and up of width become the unsigned right shift applied to each texel. Bits 18 and 19 of
     * width are merged into lastPx.
     */
    static final void drawScaledRow(int width, int[] pixels, int x, int dx, int dy, int px, int py, byte flag, int dPx, int dPy, int lastPx, int lastPy, int length, int[] out, int count) {
        int debug = client.controlFlag;
        try {
            if (flag != -102) {
                return;
            }
            drawCount++;
            if (count <= 0) {
                return;
            }
            int nextPy = 0;
            int nextPx = 0;
            // width is advanced only once every four pixels, so scaling by 4 keeps its per-pixel
            // rate at the original length.
            length <<= 2;
            // ~dy != -1 means dy != 0. A zero dy skips the division and keeps the earlier
            // coordinates (0 on the first block). Both shifts are by 6 because the counts are
            // masked to five bits.
            if (~dy != -1) {
                nextPx = (px / dy) << 552619270;
                nextPy = (lastPy / dy) << -274459738;
            }
            // Clamps nextPy to 0..4032: ~nextPy > -1 means nextPy < 0, and ~nextPy < -4033 means
            // nextPy > 4032.
            if (~nextPy > -1) {
                nextPy = 0;
            } else if (~nextPy < -4033) {
                nextPy = 4032;
            }

            int remaining = count;
            boolean skipCheck = debug != 0;
            // Each pass covers one block of up to 16 pixels. The start coordinates move to the
            // previous block's end, and a new end is computed.
            while (skipCheck || remaining > 0) {
                skipCheck = false;

                lastPy += dPy;
                px += dx;
                lastPx = nextPy;
                py = nextPx;
                // dy grows by dPx per block, so the divisor, and with it the texture step, changes
                // from block to block.
                dy += dPx;

                if (~dy != -1) {
                    nextPx = (px / dy) << -378191194;
                    nextPy = (lastPy / dy) << 1955774662;
                }

                if (nextPy < 0) {
                    nextPy = 0;
                } else if (~nextPy < -4033) {
                    nextPy = 4032;
                }

                // Per-pixel texture steps: the block's coordinate change divided by 16. This shift
                // and the masked one on the next line are both by 4.
                int dx0 = nextPx + -py >> 4;
                int dx1 = nextPy + -lastPx >> -1510352028;
                // The shift count masks to 20.
                int alpha = width >> -1304619468;

                // 786432 is bits 18 and 19. lastPx is shifted right by 6 when it indexes pixels.
                lastPx += width & 786432;
                width += length;

                // ~remaining > -17 means fewer than 16 pixels remain, so this last partial block
                // is drawn one pixel at a time. The steps still assume 16 pixels.
                if (~remaining > -17) {
                    boolean skipFirst = debug != 0;
                    for (int i = 0; skipFirst || ~i > ~remaining; i++) {
                        skipFirst = false;
                        out[x++] = pixels[(lastPx >> 134775110) + mask(4032, py)] >>> alpha;

                        py += dx0;
                        lastPx += dx1;
                        // After every fourth pixel, alpha and the high bits of lastPx are
                        // refreshed from width, the same grouping the unrolled path uses; lastPx
                        // keeps only its low 12 bits (4095).
                        if ((i & 3) == 3) {
                            alpha = width >> -1802565836;
                            lastPx = (width & 786432) + (lastPx & 4095);
                            width += length;
                        }
                    }
                }

                // spans of 16 or more pixels are drawn unrolled
                if (debug != 0 || ~remaining <= -17) {
                    out[x++] = pixels[mask(py, 4032) + (lastPx >> 56709574)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[(lastPx >> -2033638266) + mask(py, 4032)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[mask(py, 4032) - -(lastPx >> -786887802)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[(lastPx >> 1637947270) + mask(py, 4032)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    // The same four-pixel refresh as in the loop above.
                    lastPx = (786432 & width) + (lastPx & 4095);
                    alpha = width >> 1442551348;
                    width += length;

                    out[x++] = pixels[(lastPx >> -1048417690) + mask(4032, py)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[(lastPx >> -2071075578) + mask(py, 4032)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[mask(py, 4032) - -(lastPx >> 977346726)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[mask(py, 4032) + (lastPx >> 509412678)] >>> alpha;
                    py += dx0;

                    // The last step of this group is folded into the refresh: dx1 is added before
                    // the mask to 4095.
                    lastPx = (lastPx + dx1 & 4095) - -(width & 786432);
                    alpha = width >> -1136717996;

                    out[x++] = pixels[mask(py, 4032) - -(lastPx >> 894241158)] >>> alpha;
                    width += length;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[(lastPx >> -1904412602) + mask(4032, py)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[mask(4032, py) + (lastPx >> 1864808550)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[mask(py, 4032) + (lastPx >> -1609942618)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    alpha = width >> -926616908;
                    lastPx = (width & 786432) + (lastPx & 4095);

                    width += length;
                    out[x++] = pixels[mask(4032, py) - -(lastPx >> 656353030)] >>> alpha;
                    lastPx += dx1;
                    py += dx0;

                    out[x++] = pixels[mask(4032, py) + (lastPx >> 1457390566)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[mask(4032, py) + (lastPx >> -1805950970)] >>> alpha;
                    py += dx0;
                    lastPx += dx1;

                    out[x++] = pixels[mask(py, 4032) - -(lastPx >> -378252282)] >>> alpha;
                }
                // A partial block also subtracts 16, so remaining drops to zero or below and the
                // loop ends.
                remaining -= 16;
            }
        }
        catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.E(" + width + ',' + ((pixels != null) ? "{...}" : "null") + ',' + x + ',' + dx + ',' + dy + ',' + px + ',' + py + ',' + flag + ',' + dPx + ',' + dPy + ',' + lastPx + ',' + lastPy + ',' + length + ',' + ((out != null) ? "{...}" : "null") + ',' + count + ')');
        }
        
    }

    /**
     * Passes both values to BitOps.and; callers give py and 4032 in either order.
     */
    private static int mask(int first, int second) {
        return BitOps.and(first, second);
    }

    static long lastTime = 0;
    static int hCount;
    static int loadCount;
    /**
     * Base that fetchFile resolves content file names against.
     */
    static URL baseUrl;
    /**
     * Set to -70 by updateByteLength for any argument except -30176.
     */
    static int soundThreadPriority;
    static String[] labels;

    /**
     * Returns the decompressed bytes of content file number file. It returns null when guard is
     * above -16 and neither the memory cache nor the local index holds a valid copy. Data it finds
     * is stored in ContentCache.cache[file], so later calls return that same array.
     */
    static final byte[] fetchFile(int count, int guard, String s, int file) throws IOException {
        int debug = client.controlFlag;
        try {
            loadCount++;
            if (ContentCache.cache[file] != null) {
                return ContentCache.cache[file];
            }
            // These two static fields are set only after a memory cache miss; a cache hit leaves
            // them untouched.
            TexturedSpanB.suffix = s;
            GlyphTables.count = count;
            if (ClientRuntime.fileIndex != null) {
                byte B[] = ClientRuntime.fileIndex.readSector(file, (byte) -104);
                // A local copy is used only if its checksum equals the expected crc; otherwise the
                // method goes on to download.
                if (B != null && CrcUtil.checksum(B, B.length, 122) == ContentIndex.crcs[file]) {
                    ContentCache.cache[file] = Decompressor.decompress(24610, true, B);
                    return ContentCache.cache[file];
                }
            }
            if (guard > -16) {
                return null;
            } 
            // The name is "content", the file number, an underscore and the expected crc in hex,
            // e.g. file 3 with crc 255 gives content3_ff.
            URL url = new URL(baseUrl, new StringBuffer("content").append(file).append("_").append(Long.toHexString(ContentIndex.crcs[file])).toString());
            byte B[] = null;
            int j = 0;
            // ~j > -4 means j < 3, so at most three downloads are tried.
            for (; ~j > -4; j++) {
                try {
                    B = UrlDownloader.downloadBytes(url, true, 17110);
                    // ~a == ~b holds exactly when a == b. A matching download is written to the
                    // local index before decompression, so the index then holds a valid copy.
                    if (~CrcUtil.checksum(B, B.length, 122) == ~ContentIndex.crcs[file]) {
                        if (ClientRuntime.fileIndex != null) {
                            ClientRuntime.fileIndex.write(B.length, false, file, B);
                        }
                        ContentCache.cache[file] = Decompressor.decompress(24610, true, B);
                        return ContentCache.cache[file];
                    }
                } catch (IOException ioexception) {
                    // ~j == -3 means j == 2. IOExceptions on the first two tries are swallowed and
                    // the download is tried again; the third is rethrown. A crc mismatch retries
                    // without any exception.
                    if (~j == -3) {
                        throw ioexception;
                    }
                }
            }

            // Every try returned data with the wrong crc. The message adds that data's length and
            // up to its first five byte values.
            if (B != null) {
                StringBuffer stringbuffer = new StringBuffer(new StringBuffer("Couldn't download file #").append(file).append(": crc=").append(ContentIndex.crcs[file]).toString());
                stringbuffer.append(new StringBuffer(" len=").append(B.length).toString());
                for (int i = 0; (debug != 0 && i == 0) || (~i > ~B.length && ~i > -6); i++) {
                    stringbuffer.append(new StringBuffer(" ").append(B[i]).toString());
                }

                throw new IOException(stringbuffer.toString());
            } else {
                throw new IOException(new StringBuffer("Couldn't download file #").append(file).append(": crc=").append(ContentIndex.crcs[file]).toString());
            }
        }
        catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "sa.C(" + count + ',' + guard + ',' + ((s != null) ? "{...}" : "null") + ',' + file + ')');
        }
    }
}
