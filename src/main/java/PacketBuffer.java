/*
 * Wraps a byte array with a read/write cursor, position, that each accessor moves past the bytes
 * it touches: big-endian shorts, ints and longs, one-or-two-byte smart values, zero-marked CP1252
 * strings and raw byte runs. Writers and readers pair up, such as putSmart with readSmart and
 * putStringTerminated with readString. rsaEncrypt replaces the bytes written so far with a
 * length-prefixed modPow result, and verifyChecksum checks a trailing four-byte value. No method
 * checks bounds, so overruns raise ArrayIndexOutOfBoundsException, which every method but
 * wrapException rethrows through wrapException with its arguments appended.
 */
import java.math.BigInteger;

class PacketBuffer extends LinkedNode {
   static int[] scratchInts;
   static int putByteCalls;
   static int putStringCalls;
   /**
    * Cleared by writeBytes when its flush argument is true.
    */
   static Platform pendingStream;
   static int readByteCalls;
   static int putShortCalls;
   static int wrapCalls;
   static int rsaCalls;
   /**
    * Set to -25 by readSmart whenever its argument is not -32768.
    */
   static int lastSmartValue;
   static int readLongCalls;
   /**
    * Index of the next byte to read or write.
    */
   int position;
   /**
    * Either the array passed to the constructor, used directly, or one from BufferPool.
    */
   byte[] data;
   static int readUnsignedByteCalls;
   static int putSmartCalls;
   static int verifyCalls;
   static int readPositiveIntCalls;
   static int readSmartCalls;
   static int readStringCalls;
   static int putIntCalls;
   static int[][] intTables;
   static int putStringTerminatedCalls;
   static int readShortCalls;
   static int readIntCalls;
   static int writeBytesCalls;

   /**
    * Stores b's low eight bits at position. A first argument above -40 first writes the int -11
    * through putInt, adding four bytes ahead of it; rsaEncrypt passes -71 and so writes only the
    * byte.
    */
   final void putByte(int extra, int b) {
      try {
         putByteCalls++;
         if (extra > -40) {
            putInt(-11, -69);
         }

         this.data[this.position++] = (byte)b;
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.K(" + extra + ',' + b + ')');
      }
   }

   /**
    * Writes s and then one zero byte, but only when variant is 22906; any other variant writes
    * nothing.
    */
   final void putString(String s, int variant) {
      try {
         if (variant != 22906) {
            return;
         }

         putStringCalls++;
         int index = s.indexOf(0);
         // A NUL inside s would read back as the terminator and cut the string short, so it is
         // rejected.
         if (index >= 0) {
            throw new IllegalArgumentException("NUL character at " + index + " - cannot pjstr");
         } else {
            // position advances by the value ThreadUtil.encodeCp1252 returns for the encoded
            // bytes.
            this.position += ThreadUtil.encodeCp1252(this.data, 0, (byte)122, s, s.length(), this.position);
            this.data[this.position++] = 0;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.DA(" + (s != null ? "{...}" : "null") + ',' + variant + ')');
      }
   }

   /**
    * Returns a new array holding data[0, position), the bytes written so far, and leaves position
    * unchanged.
    */
   final byte[] toByteArray(byte dummy) {
      boolean bool = client.controlFlag != 0;

      try {
         toByteArrayCalls++;
         byte[] copy = new byte[this.position];
         int i = 0;
         boolean loopStep = true;
         // readUnsignedByte(-79) returns 4 without reading, so this branch only bumps a counter
         // and sets the loop start from client.controlFlag.
         if (dummy >= -126) {
            this.readUnsignedByte(-79);
            loopStep = !bool;
         }

         while(true) {
            if (loopStep) {
               if (~i <= ~this.position) {
                  return copy;
               }

               loopStep = false;
            } else {
               copy[i] = this.data[i];
               ++i;
               loopStep = true;
            }
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.O(" + dummy + ')');
      }
   }

   /**
    * Treats bytes 0 to position as one big-endian two's-complement BigInteger, raises it to
    * exponent mod modulus, and rewrites the buffer from 0 as a one-byte length and then the
    * result. Only the low eight bits of a length above 255 are stored, and an empty buffer makes
    * the BigInteger constructor throw NumberFormatException.
    */
   final void rsaEncrypt(BigInteger modulus, int rsaVariant, BigInteger exponent) {
      try {
         rsaCalls++;
         int savedPos = this.position;
         // Rewinds so readBytes copies from the start of data.
         this.position = 0;
         byte[] buf = new byte[savedPos];
         this.readBytes(savedPos, buf, (byte)52, 0);
         BigInteger bi = new BigInteger(buf);
         BigInteger result = bi.modPow(exponent, modulus);
         byte[] outBytes = result.toByteArray();
         // Rewound again because readBytes left position at savedPos; the output overwrites the
         // input bytes.
         this.position = 0;
         if (rsaVariant != 17194) {
            rsaFlag = 83;
         }

         this.putByte(-71, outBytes.length);
         this.writeBytes(0, outBytes.length, outBytes, false);
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.V(" + (modulus != null ? "{...}" : "null") + ',' + rsaVariant + ',' + (exponent != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Copies src[offset, offset + length) to data at position; with client.controlFlag zero a
    * length of zero or less copies nothing.
    */
   final void writeBytes(int offset, int length, byte[] src, boolean flush) {
      boolean bool = client.controlFlag != 0;

      try {
         int i = offset;
         boolean loopStep = !bool;

         while(true) {
            if (loopStep) {
               // ~a >= ~b is a <= b, so the loop ends once i reaches offset + length.
               if (~(offset - -length) >= ~i) {
                  break;
               }

               loopStep = false;
            } else {
               this.data[this.position++] = src[i];
               ++i;
               loopStep = true;
            }
         }

         ++writeBytesCalls;
         if (flush) {
            pendingStream = null;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.M(" + offset + ',' + length + ',' + (src != null ? "{...}" : "null") + ',' + flush + ')');
      }
   }

   /**
    * Reads two big-endian ints as unsigned 32-bit halves, high first. A check of 103 or less
    * consumes a smart value between them, so the low half then comes from one or two bytes further
    * on.
    */
   final long readLong(byte check) {
      try {
         readLongCalls++;
         long a = 4294967295L & (long)this.readInt(0);
         if (check <= 103) {
            this.readSmart(31);
         }

         long b = 4294967295L & (long)this.readInt(0);
         // A long shift uses only the low six bits of its count, making this a << 32; bytes 00 00
         // 00 01 then 00 00 00 02 give 4294967298.
         return b + (a << 1119358560);
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.J(" + check + ')');
      }
   }

   /**
    * Values 0-127 take one byte; 128-32767 take two bytes with the top bit set by adding 32768, so
    * 300 is written as 0x81 0x2C. Any other value throws IllegalArgumentException.
    */
   final void putSmart(int check, int value) {
      try {
         putSmartCalls++;
         if (check != 255) {
            scratchInts = null;
         }

         if (value >= 0 && value < 128) {
            // With check 255 the first argument is -93, below putByte's -40 threshold, so only the
            // value byte is written.
            this.putByte(-348 + check, value);
         } else {
            if (value < 0 || value >= 32768) {
               throw new IllegalArgumentException();
            }

            // 29 passes putShort's flag > 28 test, so both bytes are written.
            this.putShort((byte)29, value + 32768);
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.S(" + check + ',' + value + ')');
      }
   }

   /**
    * Only a check of -5500 reads a byte, returned as 0-255; any other check returns 4 and leaves
    * position alone.
    */
   final int readUnsignedByte(int check) {
      try {
         readUnsignedByteCalls++;
         if (check != -5500) {
            return 4;
         }

         return 255 & this.data[this.position++];
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.T(" + check + ')');
      }
   }

   /**
    * Reads and writes go straight into payload, starting at index 0.
    */
   PacketBuffer(byte[] payload) {
      try {
         this.data = payload;
         this.position = 0;
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.<init>(" + (payload != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Reads 0-32767 from two bytes when the next byte's top bit is clear, otherwise a four-byte int
    * with its sign bit cleared. A dummy other than 0 returns 11 without reading.
    */
   final int readPositiveInt(int dummy) {
      try {
         if (dummy != 0) {
            return 11;
         } else {
            readPositiveIntCalls++;
            // ~b <= -1 is b >= 0 for the signed byte; bytes 0x80 00 00 05 take the int path and
            // give 5.
            return ~this.data[this.position] <= -1 ? this.readUnsignedShort((byte)42) : readInt(dummy) & Integer.MAX_VALUE;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.H(" + dummy + ')');
      }
   }

   /**
    * Writes a zero marker byte, the string, then a zero terminator; readString requires that
    * leading marker.
    */
   final void putStringTerminated(byte primer, String s) {
      try {
         putStringTerminatedCalls++;
         if (primer != 96) {
            scratchInts = null;
         }

         int index = s.indexOf(0);
         if (index >= 0) {
            throw new IllegalArgumentException("NUL character at " + index + " - cannot pjstr2");
         } else {
            this.data[this.position++] = 0;
            this.position += ThreadUtil.encodeCp1252(this.data, 0, (byte)115, s, s.length(), this.position);
            this.data[this.position++] = 0;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.W(" + primer + ',' + (s != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * An existing WrappedException is reused with the new context appended after a space, so nested
    * failures build one chain: an inner "ua.G(0)" becomes "ua.G(0) ua.J(5)" once readLong(5)
    * catches it. Callers throw the returned value.
    */
   static final WrappedException wrapException(Throwable cause, String context) {
      try {
         ++wrapCalls;
         WrappedException we;
         if (cause instanceof WrappedException) {
            we = (WrappedException)cause;
            we.context = we.context + ' ' + context;
         } else {
            we = new WrappedException(cause, context);
         }

         return we;
      } catch (RuntimeException e) {
         throw e;
      }
   }

   final int readUnsignedShort(byte dummy) {
      try {
         ++readUnsignedShortCalls;
         if (dummy != 42) {
            writeBytes(75, 12, null, false);
         }

         // Advances first, then reads the two bytes behind position big-endian; the shift count
         // reduces to 8 by its low five bits, so 0x01 0x2C gives 300.
         this.position += 2;
         return (255 & this.data[-1 + this.position]) + (65280 & this.data[-2 + this.position] << 2087069160);
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.U(" + dummy + ')');
      }
   }

   /**
    * Copies length bytes from position into dest starting at dest[offset]; check 52 skips the
    * extra putByte call.
    */
   private final void readBytes(int length, byte[] dest, byte check, int offset) {
      boolean bool = client.controlFlag != 0;

      try {
         ++readBytesCalls;
         int i = offset;
         boolean loopStep = true;
         if (check != 52) {
            this.putByte(98, -112);
            loopStep = !bool;
         }

         while(true) {
            if (loopStep) {
               if (~(offset - -length) >= ~i) {
                  return;
               }

               loopStep = false;
            } else {
               dest[i] = this.data[this.position++];
               ++i;
               loopStep = true;
            }
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.R(" + length + ',' + (dest != null ? "{...}" : "null") + ',' + check + ',' + offset + ')');
      }
   }

   /**
    * Peeks at the next byte without moving position to pick the width: 0x81 0x2C reads as 33068 -
    * 32768 = 300, while 0x05 reads as 5.
    */
   final int readSmart(int extra) {
      try {
         if (extra != -32768) {
            lastSmartValue = -25;
         }

         readSmartCalls++;
         if ((255 & this.data[this.position]) >= 128) {
            return -32768 + this.readUnsignedShort((byte)42);
         } else {
            return this.readUnsignedByte(-5500);
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.CA(" + extra + ')');
      }
   }

   final int readShort(byte extra) {
      try {
         readShortCalls++;
         this.position += 2;
         if (extra != -118) {
            this.data = null;
         }

         int value = (255 & this.data[-1 + this.position]) + (65280 & this.data[this.position - 2] << 1185913032);
         // Signed 16-bit conversion: bytes 0xFF 0xFE give 65534, above 32767, so the result is
         // 65534 - 65536 = -2.
         if (value > 32767) {
            value -= 65536;
         }

         return value;
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.I(" + extra + ')');
      }
   }

   /**
    * Expects putStringTerminated's layout of zero marker, text and zero terminator; position ends
    * just past the terminator.
    */
   final String readString(int dummy) {
      try {
         readStringCalls++;
         if (this.data[this.position++] != 0) {
            throw new IllegalStateException("Bad version number in gjstr2");
         } else {
            int start = this.position;

            while(~this.data[this.position++] != -1) {
            }

            // For bytes 00 'h' 'i' 00, start is 1 and position ends at 4, so length is dummy + 3;
            // a terminator counted when dummy is 0 is dropped by decodeCp1252, which skips zero
            // bytes.
            int length = dummy + (-start + this.position);
            return length == 0 ? "" : ImageStreamSource.decodeCp1252(this.data, start, length, 0);
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.P(" + dummy + ')');
      }
   }

   /**
    * Treats the four bytes before position as a stored checksum: steps back over them, computes
    * WrappedException.checksum from data and the reduced position, then reads the stored
    * big-endian int, leaving position where it began.
    */
   final boolean verifyChecksum(int n) {
      try {
         this.position -= 4;
         int crc = 0;
         ++verifyCalls;
         crc = WrappedException.checksum(0, (byte)-66, this.data, this.position);
         if (n < 82) {
            this.readBytes(-111, null, (byte)39, -128);
         }

         if (this.readInt(0) == crc) {
            return true;
         } else {
            return false;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.N(" + n + ')');
      }
   }

   final int readInt(int check) {
      try {
         ++readIntCalls;
         if (check != 0) {
            this.readInt(94);
         }

         this.position += 4;
         // Big-endian 32-bit read; the shift counts reduce to 16, 24 and 8 by their low five bits,
         // so bytes 0x12 0x34 0x56 0x78 give 0x12345678.
         return (255 & this.data[-1 + this.position]) + ((255 & this.data[this.position - 3]) << -1436531504) + ((255 & this.data[-4 + this.position]) << 1683607320) + ((255 & this.data[this.position - 2]) << 1154539624);
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.G(" + check + ')');
      }
   }

   /**
    * With a check of -125 or below, returns the next byte as signed and advances position by one.
    */
   final byte readByte(byte check) {
      try {
         if (check > -125) {
            this.putStringTerminated((byte)-25, null);
         }

         ++readByteCalls;
         return this.data[this.position++];
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.L(" + check + ')');
      }
   }

   /**
    * Writes val's low 16 bits big-endian, the shift reducing to 8; a flag of 28 or less writes
    * nothing and leaves position alone.
    */
   final void putShort(byte flag, int val) {
      try {
         ++putShortCalls;
         if (flag > 28) {
            this.data[this.position++] = (byte)(val >> -553935384);
            this.data[this.position++] = (byte)val;
         }
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.AA(" + flag + ',' + val + ')');
      }
   }

   final void putInt(int value, int check) {
      try {
         ++putIntCalls;
         // Big-endian write; the shift counts reduce to 24, 16 and 8 by their low five bits.
         this.data[this.position++] = (byte)(value >> 2074301368);
         this.data[this.position++] = (byte)(value >> 162924144);
         this.data[this.position++] = (byte)(value >> -2010187192);
         this.data[this.position++] = (byte)value;
         int unused = -92 / ((25 + check) / 53);
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.Q(" + value + ',' + check + ')');
      }
   }

   PacketBuffer(int size) {
      try {
         // Takes its array from BufferPool.acquireBuffer for the requested size; position starts
         // at 0.
         this.data = BufferPool.acquireBuffer((byte)103, size);
         this.position = 0;
      } catch (RuntimeException e) {
         throw wrapException(e, "ua.<init>(" + size + ')');
      }
   }

   static int rsaFlag = 0;
   static int tableCount;
   static int readUnsignedShortCalls;
   /**
    * Static array of fifty byte-array slots, all null when the class loads.
    */
   static byte[][] bufferPool = new byte[50][];
   static int readBytesCalls;
   static int toByteArrayCalls;
}
