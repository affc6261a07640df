import java.io.EOFException;
import java.io.IOException;

final class FileIndex {
    static int reserved = 0;

    private BufferedFile dataFile = null;
    static int lookupCount;
    static int putCount;
    private int maxSectors = 65000;
    static int[] charIndexTable;
    private int fileId;
    private BufferedFile indexFile = null;
    static int readCount;
    static int writeSectorCalls;
    static int toStringCount;
    static String[] stringTable;
    static {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"£$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
        charIndexTable = new int[256];

        for (int i = 0; ~i > -257; i++) {
            int idx = alphabet.indexOf((char) i);

            if (~idx == 0)
                idx = 74;

            charIndexTable[i] = 9 * idx;
        }
    }

    static int[] scratch = new int[2048];

    // Reads the 6-byte index entry (length, first sector) and follows the chain of 520-byte sectors in the data file.
    final byte[] readSector(int index, byte check) {
        int flowFlag = client.controlFlag;
        try {
            readCount++;

            synchronized (dataFile) {
                try {
                    if (index * 6 + 6 > indexFile.length((byte) 75))
                        return null;

                    indexFile.seek(0, index * 6);
                    if (check != -104)
                        dataFile = null;

                    indexFile.read((byte) 107, 0, HuffmanCodec.scratchBuffer, 6);

                    int blockLength = ((HuffmanCodec.scratchBuffer[0] & 0xff) << 16) + ((HuffmanCodec.scratchBuffer[1] & 0xff) << 8) + ((HuffmanCodec.scratchBuffer[2] & 0xff));
                    int firstBlock = ((HuffmanCodec.scratchBuffer[3] & 0xff) << 16) + ((HuffmanCodec.scratchBuffer[4] & 0xff) << 8) + ((HuffmanCodec.scratchBuffer[5] & 0xff));
                    if (blockLength < 0 || ~blockLength < ~maxSectors)
                        return null;

                    if (firstBlock <= 0 || ~(long) firstBlock < ~(dataFile.length((byte) 110) / 520L))
                        return null;

                    byte[] data = new byte[blockLength];
                    int bytesRead = 0;
                    int nextBlock = firstBlock;

                    for (int block = 0; bytesRead < blockLength || (block == 0 && flowFlag != 0); block++) {
                        if (nextBlock == 0)
                            return null;

                        dataFile.seek(0, nextBlock * 520);
                        int byteCount = blockLength - bytesRead;
                        if (~byteCount < -513) {
                            byteCount = 512;
                        }

                        dataFile.read((byte) 123, 0, HuffmanCodec.scratchBuffer, 8 + byteCount);

                        int index2 = ((HuffmanCodec.scratchBuffer[0] & 0xff) << 8) + (HuffmanCodec.scratchBuffer[1] & 0xff);
                        int block2 = ((HuffmanCodec.scratchBuffer[2] & 0xff) << 8) - -(HuffmanCodec.scratchBuffer[3] & 0xff);
                        int nextBlock2 = ((HuffmanCodec.scratchBuffer[4] & 0xff) << 16) - -((HuffmanCodec.scratchBuffer[5] & 0xff) << 8) + (HuffmanCodec.scratchBuffer[6] & 0xff);
                        int fileId2 = (HuffmanCodec.scratchBuffer[7] & 0xff);
                        if (~index2 != ~index || block != block2 || fileId != fileId2)
                            return null;

                        if (nextBlock2 < 0 || (dataFile.length((byte) 67) / 520L < nextBlock2))
                            return null;

                        for (int byteIndex = 0; byteCount > byteIndex || (byteIndex == 0 && flowFlag != 0); byteIndex++) {
                            data[bytesRead++] = HuffmanCodec.scratchBuffer[byteIndex + 8];
                        }
                        nextBlock = nextBlock2;
                    }
                    return data;
                } catch (IOException ioe) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            throw PacketBuffer.wrapException(e, "f.D(" + index + ',' + check + ')');
        }
    }

    static final int findEntry(byte[] dataBuffer, byte check, String string) {
        int flowFlag = client.controlFlag;
        try {
            lookupCount++;
            int entryCount = ThreadUtil.readUnsignedShort(false, dataBuffer, 0);
            string = string.toUpperCase();
            int hashSum = 0;
            for (int charIndex = 0; ~string.length() < ~charIndex || (charIndex == 0 && flowFlag != 0); charIndex++)
                hashSum = 61 * hashSum + string.charAt(charIndex) - 32;

            if (check <= 43)
                findEntry(null, (byte) 106, null);

            for (int entry = 0; entry < entryCount || (entry == 0 && flowFlag != 0); entry++) {
                int entryHash = ((dataBuffer[10 * entry + 3] & 0xff) << 16) + ((dataBuffer[entry * 10 + 2] & 0xff) << 24) - -((dataBuffer[entry * 10 + 4] & 0xff) << 8) - -(dataBuffer[entry * 10 + 5] & 0xff);
                int entrySize = ((dataBuffer[entry * 10 + 6] & 0xff) << 16) - -((dataBuffer[entry * 10 + 7] & 0xff) << 8) - -(dataBuffer[10 * entry + 8] & 0xff);
                if (~hashSum == ~entryHash)
                    return entrySize;
            }
            return 0;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "f.A(" + (dataBuffer != null ? "{...}" : "null") + ',' + check + ',' + (string != null ? "{...}" : "null") + ')');
        }
    }

    public final String toString() {
        try {
            toStringCount++;
            return "Cache:" + fileId;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "f.toString(" + ')');
        }
    }

    static char[] cp1252Chars = new char[]{'\u20ac', '\u0000', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021', '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017d', '\u0000', '\u0000', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014', '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u0000', '\u017e', '\u0178'};

    private final boolean writeSector(byte[] data, int which, boolean xtra, int check, int totalBytes) {
        int flowFlag = client.controlFlag;
        try {
            writeSectorCalls++;

            synchronized (dataFile) {
                try {
                    int firstBlock;
                    if (xtra) {
                        if (6 + which * 6 > indexFile.length((byte) 86))
                            return false;

                        indexFile.seek(0, which * 6);
                        indexFile.read((byte) 104, 0, HuffmanCodec.scratchBuffer, 6);
                        firstBlock = ((HuffmanCodec.scratchBuffer[3] & 0xff) << 16) + ((HuffmanCodec.scratchBuffer[4] & 0xff) << 8) + ((HuffmanCodec.scratchBuffer[5] & 0xff));
                        if (firstBlock <= 0 || ~(firstBlock) < ~(dataFile.length((byte) 91) / 520L)) {
                            return false;
                        }
                    } else {
                        firstBlock = (int) ((520L + dataFile.length((byte) 69) - 1L) / 520L);
                        if (~firstBlock == -1) {
                            firstBlock = 1;
                        }
                    }
                    if (check < 10) {
                        return true;
                    }
                    HuffmanCodec.scratchBuffer[0] = (byte) (totalBytes >> 16);
                    HuffmanCodec.scratchBuffer[5] = (byte) firstBlock;
                    HuffmanCodec.scratchBuffer[2] = (byte) totalBytes;
                    HuffmanCodec.scratchBuffer[3] = (byte) (firstBlock >> 16);
                    HuffmanCodec.scratchBuffer[1] = (byte) (totalBytes >> 8);
                    HuffmanCodec.scratchBuffer[4] = (byte) (firstBlock >> 8);
                    indexFile.seek(0, which * 6);
                    indexFile.write(6, false, 0, HuffmanCodec.scratchBuffer);
                    int nextBlock = 0;
                    int bytesWritten = 0;
                    while (~bytesWritten > ~totalBytes || (nextBlock == 0 && flowFlag != 0)) {
                        int blockNumber = 0;
                        if (xtra) {
                            dataFile.seek(0, firstBlock * 520);
                            try {
                                dataFile.read((byte) 112, 0, HuffmanCodec.scratchBuffer, 8);
                            } catch (EOFException eofexception) {
                                if (flowFlag == 0)
                                    return true;
                            }
                            int which2 = ((HuffmanCodec.scratchBuffer[0] & 0xff) << 8) + (HuffmanCodec.scratchBuffer[1] & 0xff);
                            int idx2 = ((HuffmanCodec.scratchBuffer[2] & 0xff) << 8) + (HuffmanCodec.scratchBuffer[3] & 0xff);
                            blockNumber = ((HuffmanCodec.scratchBuffer[4] & 0xff) << 16) + ((HuffmanCodec.scratchBuffer[5] & 0xff) << 8) + (HuffmanCodec.scratchBuffer[6] & 0xff);
                            int fileId2 = (HuffmanCodec.scratchBuffer[7] & 0xff);
                            if (~which2 != ~which || idx2 != nextBlock || ~fileId != ~fileId2)
                                return false;
                            if (blockNumber < 0 || (dataFile.length((byte) 91) / 520L < blockNumber))
                                return false;
                        }
                        if (blockNumber == 0) {
                            xtra = false;
                            blockNumber = (int) ((dataFile.length((byte) 38) + 519L) / 520L);
                            if (~blockNumber == -1) {
                                blockNumber++;
                            }
                            if (~blockNumber == ~firstBlock)
                                blockNumber++;
                        }
                        HuffmanCodec.scratchBuffer[1] = (byte) which;
                        if (~(totalBytes - bytesWritten) >= -513)
                            blockNumber = 0;
                        HuffmanCodec.scratchBuffer[2] = (byte) (nextBlock >> 8);
                        HuffmanCodec.scratchBuffer[3] = (byte) nextBlock;
                        HuffmanCodec.scratchBuffer[0] = (byte) (which >> 8);
                        HuffmanCodec.scratchBuffer[7] = (byte) fileId;
                        HuffmanCodec.scratchBuffer[5] = (byte) (blockNumber >> 8);
                        HuffmanCodec.scratchBuffer[6] = (byte) blockNumber;
                        HuffmanCodec.scratchBuffer[4] = (byte) (blockNumber >> 16);
                        dataFile.seek(0, 520 * firstBlock);
                        dataFile.write(8, false, 0, HuffmanCodec.scratchBuffer);
                        int cBytesToRead = totalBytes - bytesWritten;
                        if (cBytesToRead > 512) {
                            cBytesToRead = 512;
                        }
                        dataFile.write(cBytesToRead, false, bytesWritten, data);
                        nextBlock++;
                        firstBlock = blockNumber;
                        bytesWritten += cBytesToRead;
                    }
                    return true;
                } catch (IOException ioe) {
                    return false;
                }
            }
        } catch (RuntimeException e_) {
            throw PacketBuffer.wrapException(e_, "f.C(" + (data != null ? "{...}" : "null") + ',' + which + ',' + xtra + ',' + check + ',' + totalBytes + ')');
        }
    }

    final boolean write(int length, boolean restrict, int index, byte[] data) {
        try {
            putCount++;
            if (restrict)
                maxSectors = 83;

            synchronized (dataFile) {
                if (length < 0 || ~length < ~maxSectors)
                    throw new IllegalArgumentException();

                boolean written = writeSector(data, index, true, 47, length);
                if (!written)
                    written = writeSector(data, index, false, 66, length);

                return written;
            }
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "f.B(" + length + ',' + restrict + ',' + index + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    FileIndex(int fileId, BufferedFile dataFile, BufferedFile indexFile, int maxSectors) {
        try {
            this.indexFile = indexFile;
            this.maxSectors = maxSectors;
            this.dataFile = dataFile;
            this.fileId = fileId;
        } catch (RuntimeException runtimeexception) {
            throw PacketBuffer.wrapException(runtimeexception, "f.<init>(" + fileId + ',' + (dataFile != null ? "{...}" : "null") + ',' + (indexFile != null ? "{...}" : "null") + ',' + maxSectors + ')');
        }
    }
}
