/*
 * Decodes an 8-bit palettized image from a byte array into an IndexColorModel and a flipped
 * row-order pixel array, and acts as a minimal ImageProducer for it. createImage writes the
 * decoded width, height and color model into static fields of other classes, and addConsumer hands
 * those fields to the consumer that registers. Registration goes through the shared static
 * PacketStream.imageSink, guarded by this object's monitor in the synchronized methods.
 * decodeCp1252 turns bytes into a String and is called by PacketBuffer.readString. A static
 * initializer fills a 256-entry table of longs.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/**
 * Single-consumer image producer. Only the consumer stored in PacketStream.imageSink is tracked,
 * and adding a consumer replaces the previous one. The static counters only tally calls.
 */
final class ImageStreamSource implements ImageProducer, ImageObserver {
   static int isConsumerCalls;
   static int startProductionCalls;
   static int imageUpdateCalls;
   static int createImageCalls;
   static int decodeCalls;
   static int addConsumerCalls;
   static int removeConsumerCalls;

   /**
    * Only counts the call; returning true tells the AWT image machinery that this observer still
    * wants further updates.
    */
   public final boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
      try {
         imageUpdateCalls++;
         return true;
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.imageUpdate(" + (image != null ? "{...}" : "null") + ',' + infoflags + ',' + x + ',' + y + ',' + width + ',' + height + ')');
      }
   }

   public final synchronized boolean isConsumer(ImageConsumer consumer) {
      try {
         isConsumerCalls++;
         // Identity comparison: only the exact object stored as the sink matches, and a null
         // argument matches while no sink is set.
         if (consumer != PacketStream.imageSink) {
            return false;
         } else {
            return true;
         }
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.isConsumer(" + (consumer != null ? "{...}" : "null") + ')');
      }
   }

   public final synchronized void removeConsumer(ImageConsumer consumer) {
      try {
         removeConsumerCalls++;
         // A consumer other than the current sink is ignored, so removing an older consumer cannot
         // clear the one that replaced it.
         if (consumer != PacketStream.imageSink) {
            return;
         }

         PacketStream.imageSink = null;
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.removeConsumer(" + (consumer != null ? "{...}" : "null") + ')');
      }
   }

   public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
      try {
         // Resend requests are only counted; no pixels are sent again from here.
         requestResendCalls++;
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.requestTopDownLeftRightResend(" + (consumer != null ? "{...}" : "null") + ')');
      }
   }

   public final void startProduction(ImageConsumer consumer) {
      try {
         startProductionCalls++;
         // Starting production just registers the consumer, which at once receives dimensions,
         // color model and hints.
         addConsumer(consumer);
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.startProduction(" + (consumer != null ? "{...}" : "null") + ')');
      }
   }

   public final synchronized void addConsumer(ImageConsumer consumer) {
      try {
         // Replaces any earlier sink without notifying it; a null consumer is stored before
         // setDimensions throws NullPointerException.
         PacketStream.imageSink = consumer;
         addConsumerCalls++;
         // Width and height are whatever createImage last decoded from an image header.
         consumer.setDimensions(LinkedNode.unlinkCount, Span.readCalls);
         consumer.setProperties(null);
         consumer.setColorModel(ColorModelHolder.colorModel);
         // 14 is TOPDOWNLEFTRIGHT, COMPLETESCANLINES and SINGLEPASS (2 + 4 + 8) from
         // ImageConsumer's hint flags.
         consumer.setHints(14);
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.addConsumer(" + (consumer != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Expects raw to hold little-endian 16-bit dimensions at bytes 12-15, a 256-entry three-byte
    * palette from byte 18, and one palette index per pixel from byte 786 (18 + 256 * 3). A shorter
    * array throws ArrayIndexOutOfBoundsException, which is wrapped.
    */
   static final Image createImage(int i, Component component, byte[] raw) {
      boolean bool = client.controlFlag != 0;

      try {
         // Little-endian width: bytes 0x40, 0x01 give 64 + 256 = 320, kept in
         // LinkedNode.unlinkCount and used below as the row length.
         LinkedNode.unlinkCount = (raw[12] & 0xff) + 256 * (raw[13] & 0xff);
         createImageCalls++;
         // Little-endian height, kept in Span.readCalls and used as the row count.
         Span.readCalls = (raw[15] & 0xff) * 256 + (raw[14] & 0xff);
         byte[] r = new byte[256];
         byte[] g = new byte[256];
         byte[] b = new byte[256];
         int idx = 0;
         // when the control flag is set, the bound check is skipped on the first pass
         boolean loopStep = !bool;

         while(true) {
            if (loopStep) {
               // ~idx <= -257 is idx >= 256, so the loop ends after all 256 palette entries.
               if (~idx <= -257) {
                  break;
               }

               loopStep = false;
            } else {
               // Entries are stored blue, green, red: entry 1 takes blue from byte 21, green from
               // 22 and red from 23.
               r[idx] = raw[20 + idx * 3];
               g[idx] = raw[19 + idx * 3];
               b[idx] = raw[18 + idx * 3];
               ++idx;
               loopStep = true;
            }
         }

         IndexColorModel cm = new IndexColorModel(8, 256, r, g, b);
         ColorModelHolder.colorModel = cm;
         byte[] pixels = new byte[LinkedNode.unlinkCount * Span.readCalls];
         int pos = 0;
         int y = Span.readCalls - 1;
         boolean rowStep = !bool;

         // rows are stored bottom-up after the 786-byte header
         while(true) {
            if (rowStep) {
               // ~y > -1 is y < 0, ending once row 0 has been copied.
               if (~y > -1) {
                  break;
               }

               rowStep = false;
            } else {
               int x = 0;
               boolean colStep = !bool;

               while(true) {
                  if (colStep) {
                     // ~x <= ~width is x >= width; the row counter steps down here, at the end of
                     // each row.
                     if (~x <= ~LinkedNode.unlinkCount) {
                        --y;
                        break;
                     }

                     colStep = false;
                  } else {
                     // Source row y fills the next output row, so with width 4 and height 2 the
                     // output starts with raw[790..793] and then raw[786..789].
                     pixels[pos++] = raw[786 + (x + y * LinkedNode.unlinkCount)];
                     ++x;
                     colStep = true;
                  }
               }

               rowStep = true;
            }
         }

         // An i below 35 also drops the static string cache.
         if (i < 35) {
            stringCache = null;
         }

         // The image is built from TextFormat.buffer, then pixels are sent and the image prepared
         // three times in turn before it is returned.
         Image img = component.createImage(TextFormat.buffer);
         ImageFeeder.sendPixels(false, pixels);
         component.prepareImage(img, TextFormat.buffer);
         ImageFeeder.sendPixels(false, pixels);
         component.prepareImage(img, TextFormat.buffer);
         ImageFeeder.sendPixels(false, pixels);
         component.prepareImage(img, TextFormat.buffer);
         return img;
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.B(" + i + ',' + (component != null ? "{...}" : "null") + ',' + (raw != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Reads src[offset + srcPos] through src[offset + length - 1]; length is an end index relative
    * to offset, not a count from srcPos, and also sizes the char buffer. Zero bytes are dropped,
    * so the String can be shorter than the range.
    */
   static final String decodeCp1252(byte[] src, int offset, int length, int srcPos) {
      boolean bool = client.controlFlag != 0;

      try {
         decodeCalls++;
         char[] chars = new char[length];
         int charIdx = 0;
         int srcIdx = srcPos;
         boolean loopStep = !bool;

         while(true) {
            if (loopStep) {
               if (length <= srcIdx) {
                  return new String(chars, 0, charIdx);
               }

               loopStep = false;
            } else {
               int ch = 255 & src[offset - -srcIdx];
               if (~ch != -1) {
                  // Bytes 128-159 go through FileIndex.cp1252Chars indexed from 0, and a zero
                  // entry becomes '?'; every other nonzero byte becomes the char with the same
                  // code.
                  if (ch >= 128 && ch < 160) {
                     char mapped = FileIndex.cp1252Chars[ch - 128];
                     if (mapped == 0) {
                        mapped = '?';
                     }

                     ch = mapped;
                  }

                  chars[charIdx++] = (char)ch;
               }

               ++srcIdx;
               loopStep = true;
            }
         }
      } catch (RuntimeException e) {
         throw PacketBuffer.wrapException(e, "u.A(" + (src != null ? "{...}" : "null") + ',' + offset + ',' + length + ',' + srcPos + ')');
      }
   }

   private static long[] crcTable;
   static int requestResendCalls;
   static int[] intBuffer;
   static String[] stringCache;

   ImageStreamSource() {
   }

   static {
      crcTable = new long[256];

      // ~n > -257 is n < 256, and the inner ~k > -9 is k < 8, one round per bit.
      for(int n = 0; ~n > -257; ++n) {
         long crc = n;

         for(int k = 0; ~k > -9; ++k) {
            if ((crc & 1L) == 1L) {
               // A long shift uses only the low six bits of its count, so this shifts right by one
               // and then XORs the constant.
               crc = crc >>> 25375425 ^ 0xc96c5795d7870f42L;
            } else {
               crc >>>= 1;
            }
         }

         crcTable[n] = crc;
      }

   }
}
