/*
 * Frames outgoing packets in a BitBuffer behind a one- or two-byte length header, adding a keyed
 * cipher value to each packet's first byte, and parses incoming packets back by their header.
 * Sending runs writePacket, then the body writes, then finishPacket, or flush, which is
 * finishPacket followed by flushBuffer; position, the start of the unfinished packet, is shared by
 * all of them. Receiving goes through readPacket, which reads a header, waits until the whole body
 * is available and counts calls toward a time-out. I/O failures are stored in hasError and
 * errorMessage and rethrown by the next flushBuffer. Here available, readUnsignedByte and
 * readBlock supply no data.
 */
import java.awt.image.ImageConsumer;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class PacketStream {
    final void setup(byte tag, int[] seed) {
        try {
            // Both generators start from the same seed but advance separately: finishPacket draws
            // from cipher, readByte from keyCipher.
            keyCipher = new KeyedRandom(seed);
            copyCount++;
            cipher = new KeyedRandom(seed);
            // Only tag -62 stops here; any other tag goes on to encodeInto(null, true).
            if (tag == -62)
                return;
            encodeInto(null, true);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.T(" + tag + ',' + (seed != null ? "{...}" : "null") + ')');
        }
    }

    static final InputStream openStream(int i, String s) throws IOException {
        try {
            openCount++;
            InputStream inputstream;
            load: {
                // With no base URL the name is opened as a local file, returned while
                // client.controlFlag is 0; otherwise it is resolved against MenuList.baseUrl and
                // opened as a URL.
                if (MenuList.baseUrl == null) {
                    inputstream = new BufferedInputStream(new FileInputStream(s));
                    if (client.controlFlag == 0)
                        break load;
                }
                inputstream = new URL(MenuList.baseUrl, s).openStream();
            }
            // computeVolume with code 120 returns -22 at once, so this only bumps volumeCount.
            if (i > -59)
                computeVolume(91, 120, 101, false, -109, 52, 117, -90);
            return inputstream;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.L(" + i + ',' + (s != null ? "{...}" : "null") + ')');
        }
    }

    void markEnd(byte tag) {
        try {
            seekCount++;
            // Tags above 91 leave timeoutLimit alone; others set it to 91, which arms the time-out
            // in readPacket.
            if (tag > 91)
                return;
            timeoutLimit = 91;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.E(" + tag + ')');
        }
    }

    int available(int i) throws IOException {
        try {
            resetCount++;
            // The expected key -19183 reports 0 bytes, and readPacket needs at least 2 before it
            // reads a header.
            if (i != -19183)
                return -13;
            return 0;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.C(" + i + ')');
        }
    }

    final void flush(boolean flag) throws IOException {
        try {
            sendCount++;
            // The packet is closed first so its header and cipher byte are in place; i = 0 always
            // gets past flushBuffer's counter check.
            finishPacket(flag);
            flushBuffer(0, (byte) -41);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.U(" + flag + ')');
        }
    }

    final void writePacket(int value, byte tag) {
        try {
            // Any tag but 34 first calls markEnd(43), which sets timeoutLimit to 91.
            if (tag != 34)
                markEnd((byte) 43);
            // Flushes early once position passes four fifths of the capacity, 4000 of 5000; a
            // failure is only recorded and surfaces from the next flushBuffer.
            if (~position < ~(4 * bufferCapacity / 5)) {
                try {
                    flushBuffer(0, (byte) -41);
                } catch (IOException ex) {
                    hasError = true;
                    errorMessage = ex.getMessage();
                }
            }
            writeCount++;
            // position and position + 1 are left for the length header finishPacket fills in;
            // value goes in from position + 2, the byte finishPacket ciphers and tallies.
            buffer.position = 2 + position;
            buffer.putByte(-76, value);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.P(" + value + ',' + tag + ')');
        }
    }

    final int readByte(int base, int key) {
        try {
            if (key != 12882)
                readPacket(null, true);
            mixCount++;
            // Precedence gives 0xff & (base - next), e.g. base 10 and next 25 give -15 & 0xff =
            // 241, mirroring the addition finishPacket makes with a generator from the same seed.
            return 0xff & -keyCipher.next(key - 12883) + base;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.I(" + base + ',' + key + ')');

        }
    }

    final boolean hasPendingData(boolean flag) {
        try {
            checkCount++;
            if (flag)
                hasPendingData(true);
            // True while position > 0, that is while finished packets wait in the buffer for
            // flushBuffer.
            if (~position < -1)
                return true;
            return false;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.H(" + flag + ')');
        }
    }

    private final void readBytes(byte[] dst, int length, byte tag)
            throws IOException {
        try {
            blockReadCount++;
            readBlock(0, length, (byte) -109, dst);
            // readPacket always passes 59, so it returns here with position untouched.
            if (tag == 59)
                return;
            position = -16;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.R(" + (dst != null ? "{...}" : "null") + ',' + length + ',' + tag + ')');
        }
    }

    void writeBlock(byte[] src, int b, boolean flag, int len) throws IOException {
        try {
            blockCount++;
            // flushBuffer passes false, so nothing is written here; only true sets expectedLength
            // to -10.
            if (!flag)
                return;
            expectedLength = -10;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.A(" + (src != null ? "{...}" : "null") + ',' + b + ',' + flag + ',' + len + ')');
        }
    }

    final void finishPacket(boolean flag) {
        try {
            flushCount++;
            if (cipher != null) {
                // The first body byte gets the next cipher value added, wrapping within a byte;
                // after flushBuffer drops cipher this step is skipped.
                int i = buffer.data[2 + position] & 0xff;
                buffer.data[2 + position] = (byte) (i + cipher
                        .next(-1));
            }
            // pendingLabels is static, so passing false clears it for every stream.
            if (!flag)
                pendingLabels = null;
            // packets shorter than 160 bytes use a one-byte length header, longer ones two bytes
            int j = -position + (buffer.position - 2);
            if (~j > -161) {
                buffer.data[position] = (byte) j;
                // The last body byte moves into the second header slot, so body A B C goes out as
                // 3 C A B; readPacket undoes this by storing the first byte it reads at dst[length
                // - 1].
                buffer.position--;
                buffer.data[1 + position] = buffer.data[buffer.position];
                // A non-zero controlFlag rewrites even short packets in the two-byte form.
                if (client.controlFlag != 0) {
                    buffer.data[position] = (byte) (160 + j / 256);
                    buffer.data[position + 1] = (byte) BitOps.and(j, 255);
                }
            } else {
                // The lead byte 160 + j / 256 is 160 or more, which is how readPacket spots this
                // form; e.g. j 300 gives 161.
                buffer.data[position] = (byte) (160 + j / 256);
                buffer.data[position + 1] = (byte) BitOps.and(j, 255);
            }
            if (bufferCapacity <= 10000) {
                // k is the ciphered first byte, 0 to 255; lookupTable counts packets per k and
                // usage adds each packet's size, header included.
                int k = buffer.data[2 + position] & 0xff;
                BufferPool.lookupTable[k]++;
                Face.usage[k] += -position + buffer.position;
            }
            // The next packet begins where this one ends, so position also counts the bytes
            // waiting to be sent.
            position = buffer.position;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.G(" + flag + ')');
        }
    }

    void readBlock(int i, int count, byte tag, byte[] data) throws IOException {
        try {
            processCount++;
            // Tags -12 to 106 make the divisor zero and throw ArithmeticException; readBytes
            // passes -109, giving 42 % 2.
            int check = 42 % ((47 - tag) / 60);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.F(" + i + ',' + count + ',' + tag + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    final void flushBuffer(int i, byte tag) throws IOException {
        try {
            syncCount++;
            // An error recorded by writePacket or readPacket is thrown here, after the buffer is
            // emptied, so unsent data is dropped.
            if (hasError) {
                position = 0;
                hasError = false;
                buffer.position = 3;
                throw new IOException(errorMessage);
            }
            packetCounter++;
            // packetCounter rises on every call and resets only when data is sent, so i = 3
            // returns early on the first two calls and proceeds on the third; i = 0 never returns
            // here.
            if (i > packetCounter)
                return;
            // Any tag but -41 drops cipher, so later packets keep their first byte unciphered.
            if (tag != -41)
                cipher = null;
            if (~position < -1) {
                packetCounter = 0;
                writeBlock(buffer.data, 0, false,
                        position);
            }
            position = 0;
            buffer.position = 3;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.K(" + i
                    + ',' + tag + ')');
        }
    }

    final int encodeInto(BitBuffer target, boolean flag) {
        try {
            writeOffset++;
            // target is dereferenced before flag is tested; true then returns 103 without reading.
            target.position = 0;
            if (flag)
                return 103;
            // Reads the next complete packet into target.data with guard true, keeping imageSink;
            // the result is its length or 0.
            return readPacket(target.data, !flag);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.S(" + (target != null ? "{...}" : "null") + ',' + flag + ')');
        }
    }

    final long readLong(boolean flag) throws IOException {
        try {
            donePacketCount++;
            if (!flag)
                return 100L;
            long l = readUnsignedShort(256);
            long second = readUnsignedShort(256);
            long third = readUnsignedShort(256);

            // Java keeps only the low six bits of a long shift distance, so these shift by 16, 32
            // and 48, and - - adds the fourth short: l << 48 + second << 32 + third << 16 +
            // fourth.
            return (third << 783735888) + ((second << -266625504) + (l << 1133857200)
                    - -readUnsignedShort(256));
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.J(" + flag + ')');
        }
    }

    final static int computeVolume(int pan, int code, int distance, boolean flag, int x, int volume, int cx, int cz) {
        // controlFlag is read once, before the loop.
        int debug = client.controlFlag;
        try {
            volumeCount++;
            int total = 0;
            int k = 0;
            if (code != -32035)
                return -22;
            for (/**/; ~k > ~distance; k++) {
                // The offset is cx - x, plus k when flag is true or minus k when false, scaled by
                // cz; e.g. cx 3, x 0, cz 40 and flag false give 120 at k 0 and 80 at k 1.
                int b = cz * (-x + (cx - -(!flag ? -k : k)));
                // clamp the offset to the range -100..100
                if (~b <= 99) {
                    if (~b < -101) {
                        b = 100;
                        // A non-zero controlFlag turns the upper clamp into -100 as well.
                        if (debug != 0)
                            b = -100;
                    }
                } else
                    b = -100;
                b = (volume - -b);
                if (b < 10)
                    b = 10;
                // Continuing with volume 20 and pan 50: 120 clamps to 100, adding 120 * 50 / 100 =
                // 60, and 80 adds 100 * 50 / 100 = 50, a total of 110; distance 0 or less returns
                // 0.
                total += b * pan / 100;
            }
            return total;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.Q(" + pan + ',' + code + ',' + distance + ',' + flag + ',' + x + ',' + volume + ',' + cx + ',' + cz + ')');
        }
    }

    private final int readPacket(byte[] dst, boolean guard) {
        try {
            if (!guard)
                imageSink = null;
            runCount++;
            try {
                timeoutCounter++;
                // Armed only when timeoutLimit > 0; with limit 91 the 92nd call without a complete
                // packet fails and doubles the limit to 182, and since the counter is not reset
                // the next failure comes past 182.
                if (-1 > ~timeoutLimit
                        && ~timeoutLimit > ~timeoutCounter) {
                    timeoutLimit += timeoutLimit;
                    hasError = true;
                    errorMessage = "time-out";
                    return 0;
                }
                // Waiting for two bytes ensures the second byte of a long header is there;
                // expectedLength then stays set across calls while the body is awaited.
                if (expectedLength == 0
                        && ~available(-19183) <= -3) {
                    expectedLength = readUnsignedByte(255);
                    // -40960 + b * 256 + c equals (b - 160) * 256 + c, e.g. lead 161 and 44 give
                    // 300.
                    if (~expectedLength <= -161)
                        expectedLength = -40960 + expectedLength * 256
                                + readUnsignedByte(255);
                }
                if (~expectedLength < -1
                        && available(-19183) >= expectedLength) {
                    // Short packets arrive with their last byte first, so that byte goes to
                    // dst[expectedLength - 1] before the other expectedLength - 1 bytes are read.
                    if (expectedLength < 160) {
                        dst[-1 + expectedLength] = (byte) readUnsignedByte(255);
                        if (expectedLength > 1) {
                            readBytes(dst, -1 + expectedLength,
                                    (byte) 59);
                            if (client.controlFlag != 0)
                                readBytes(dst, expectedLength, (byte) 59);
                        }
                    } else
                        readBytes(dst, expectedLength, (byte) 59);
                    int length = expectedLength;
                    // Clearing expectedLength makes the next call read a fresh header, and zeroing
                    // timeoutCounter restarts the time-out count.
                    expectedLength = 0;
                    timeoutCounter = 0;
                    return length;
                }
            } catch (IOException ex) {
                // The caller sees 0, the same as no packet yet; flushBuffer rethrows the stored
                // message.
                hasError = true;
                errorMessage = ex.getMessage();
            }
            return 0;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.O(" + (dst != null ? "{...}" : "null") + ',' + guard + ')');
        }
    }

    private final int readCounted(byte tag) throws IOException {
        try {
            decodeCount++;
            // Tags 28 to 106 make the divisor zero and throw ArithmeticException;
            // readUnsignedShort passes -30 and -56.
            int i = 20 % ((tag - 67) / 40);
            return readUnsignedByte(255);
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.N(" + tag + ')');
        }
    }

    int readUnsignedByte(int i) throws IOException {
        try {
            // Here every read yields 0; any argument but 255 first calls readPacket(null, false),
            // clearing imageSink.
            if (i != 255)
                readPacket(null, false);
            readCalls++;
            return 0;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.D(" + i + ')');
        }
    }

    private final int readUnsignedShort(int i) throws IOException {
        try {
            if (i != 256)
                setup((byte) 31, null);
            readCount++;
            int high = readCounted((byte) -30);
            // The high byte is read first, e.g. 0x12 then 0x34 gives 4660.
            return readCounted((byte) -56) + high * 256;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.M(" + i + ')');
        }
    }

    static int decodeCount;
    /**
     * Start of the unfinished packet in buffer.data, and so the number of finished bytes not yet
     * flushed.
     */
    private int position = 0;
    private int timeoutCounter;
    String errorMessage;
    static int flushCount;
    static int readCount;
    static int writeCount;
    static int readCalls;
    static int runCount;
    static int mixCount;
    static int copyCount;
    static int checkCount;
    /**
     * 0 leaves the time-out off; markEnd sets 91 and each time-out doubles it.
     */
    int timeoutLimit;
    boolean hasError = false;
    /**
     * Null until setup, and again once flushBuffer runs with a tag other than -41.
     */
    private KeyedRandom cipher;
    static String[] labels = new String[100];
    static int blockCount;
    static int[] keyTable;
    static int[] valueTable;
    static int openCount;
    static int initFlag = 0;
    BitBuffer buffer;
    static int syncCount;
    /**
     * writePacket flushes past four fifths of this, and finishPacket tallies only while it is at
     * most 10000.
     */
    private int bufferCapacity = 5000;
    static int sendCount;
    static ImageConsumer imageSink;
    /**
     * Body length of the incoming packet once its header is read; 0 while a header is awaited.
     */
    private int expectedLength;
    static int blockReadCount;
    static int processCount;
    static int seekCount;
    static int writeOffset;
    static int donePacketCount;
    static int resetCount;
    private int packetCounter;
    static int volumeCount;
    static String[] pendingLabels;
    private KeyedRandom keyCipher;

    /**
     * buffer.position starts at 3, as flushBuffer also sets it after each flush.
     */
    public PacketStream() {
        this.errorMessage = "";
        expectedLength = 0;
        timeoutLimit = 0;
        timeoutCounter = 0;
        packetCounter = 0;
        try {
            // bufferCapacity is already 5000 here, as field initialisers run before the
            // constructor body.
            buffer = new BitBuffer(bufferCapacity);
            buffer.position = 3;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "db.<init>()");
        }
    }
}
