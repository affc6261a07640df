/**
 * Holds a few per-instance layout values and several static helpers: a CRC-32 table built when the
 * class loads, two scanline fillers that write into an int pixel array, and a byte decoder that
 * hands off to NodeList.decodeArchive. drawTexturedSpans moves perspective-divided texture
 * coordinates across a span in 16-pixel blocks and samples a texture whose rows start at multiples
 * of 64, shifting each texel right by an amount taken from a packed shade value. drawTexturedRow
 * adds a palette colour to halved existing pixels. Each method except the constructor counts its
 * calls and rethrows runtime failures through PacketBuffer.wrapException with its arguments
 * summarised.
 */
final class PixelRenderer {

	int pageWidth;
	int sizeX;
	int flags;
	String label;
	int sizeY;
	int offsetX;
	String source;
	String url;
	int offsetY;

	static int[] lineBufB;
	static int[] decorationTypes;
	static int[] lineCache;
	/**
	 * decodeCount, rowCount, setCount and spanCount count the calls to decodeBytes,
	 * drawTexturedRow, setParams and drawTexturedSpans respectively.
	 */
	static int decodeCount = 0;
	static int rowCount = 0;
	static int bufIndex;
	static int setCount = 0;
	static int[] crcTable;
	static int mode = 0;
	static byte[] byteBuffer;
	static int spanCount = 0;

	static {
		// CRC-32 lookup table (polynomial 0xedb88320)
		crcTable = new int[256];
		// ~n > -257 means n < 256 and ~bit > -9 means bit < 8, so each of the 256 entries gets
		// eight shift steps; ~(crc & 1) == -2 tests the low bit. Entry 0 stays 0 because no bit is
		// ever set.
		for (int n = 0; ~n > -257; n++) {
			int crc = n;
			for (int bit = 0; ~bit > -9; bit++) {
				if (~(crc & 1) == -2) {
					crc = 0xedb88320 ^ crc >>> 1;
				} else {
					crc >>>= 1;
				}
			}

			crcTable[n] = crc;
		}

		// setParams and drawTexturedSpans null this shared array when their check argument differs
		// from the value each expects.
		lineCache = new int[200];
		bufIndex = 0;
	}

	/**
	 * Copies the layout arguments into the instance fields and counts the call; extra1 and extra2
	 * appear only in the failure message and are never stored.
	 */
	final void setParams(String label, String url, int sizeX, int offsetX, int sizeY, int pageWidth, int offsetY,
			String source, String extra1, String extra2, int check, int flags) {
		try {
			this.label = label;
			this.sizeY = sizeY;
			this.sizeX = sizeX;
			this.pageWidth = pageWidth;
			this.url = url;
			this.offsetY = offsetY;
			this.offsetX = offsetX;
			// Any check other than -12969 clears the static lineCache, which affects every
			// instance.
			if (check != -12969) {
				lineCache = null;
			}

			this.source = source;
			this.flags = flags;
			setCount++;
		} catch (RuntimeException runtimeexception) {
			// wrapException builds the exception that is thrown; the message names the method and
			// lists the arguments, with references shown only as {...} or null.
			throw PacketBuffer.wrapException(runtimeexception,
					new StringBuffer("h.D(").append(label != null ? "{...}" : "null").append(',')
							.append(url != null ? "{...}" : "null").append(',').append(sizeX).append(',').append(offsetX)
							.append(',').append(sizeY).append(',').append(pageWidth).append(',').append(offsetY)
							.append(',').append(source != null ? "{...}" : "null").append(',')
							.append(extra1 != null ? "{...}" : "null").append(',').append(extra2 != null ? "{...}" : "null")
							.append(',').append(check).append(',').append(flags).append(')').toString());
		}
	}

	/**
	 * Draws count pixels into dest from dst onward. The u, v and z numerators advance by their
	 * steps once per 16 pixels, and the texel coordinates between those points are interpolated
	 * linearly.
	 */
	static final void drawTexturedSpans(int uNum, int dst, int uStep, int[] dest, int zNum, int shadeStep, int zStep,
			int vNum, int shade, int texX, int[] texture, int vStep, int pixel, int check, int count, int texY) {
		int flowFlag = client.controlFlag;

		try {
			if (check != -4) {
				lineCache = null;
			}
			spanCount++;
			// ~count >= -1 means count <= 0, so an empty or negative span draws nothing.
			if (~count >= -1) {
				return;
			}
			int tx = 0;
			int ty = 0;
			// The shade value advances once every four pixels, so its step is multiplied by four
			// here.
			shadeStep <<= 2;
			// A zero zNum skips the division, which leaves tx and ty at 0.
			if (~zNum != -1) {
				tx = (vNum / zNum) << -734101050;
				ty = (uNum / zNum) << 0x668eac06;
			}
			// tx is clamped to 0..4032, which is 63 * 64. ty is not clamped, but it is masked with
			// 0xfc0 whenever a texel is sampled.
			if (tx >= 0) {
				if (~tx < -4033) {
					tx = 4032;
					if (flowFlag != 0) {
						tx = 0;
					}
				}
			} else {
				tx = 0;
			}
			int remaining = count;
			int checkNext;
			if (flowFlag != 0) {
				checkNext = 0;
			} else {
				checkNext = 1;
			}
			// checkNext alternates between testing remaining and drawing one block, so each pass
			// draws either 16 pixels or the shorter tail.
			while (true) {
				if (checkNext != 0) {
					if (remaining <= 0) {
						return;
					}
					checkNext = 0;
				} else {
					// texX and texY take the previous end coordinates, so each block runs from the
					// old tx,ty to the newly computed ones.
					zNum += zStep;
					vNum += vStep;
					texX = tx;
					uNum += uStep;
					texY = ty;
					// When zNum is zero, the previous end coordinates are reused and the block
					// gets a zero step.
					if (~zNum != -1) {
						tx = (vNum / zNum) << -1207180666;
						ty = (uNum / zNum) << -907695290;
					}
					if (~tx <= -1) {
						if (tx > 4032) {
							tx = 4032;
							if (flowFlag != 0) {
								tx = 0;
							}
						}
					} else {
						tx = 0;
					}
					// Each per-pixel step is the coordinate change over the block, reduced by a
					// right shift; Java uses only the low five bits of these shift counts.
					int texXStep = (-texX + tx) >> -1097826684;
					int texYStep = (-texY + ty) >> 1910406052;
					// shade supplies both the right shift applied to each sampled texel and the
					// 0xc0000 bits added into texX. Both are refreshed every four pixels as shade
					// advances.
					int shadeShift = shade >> 2107794484;
					texX += 0xc0000 & shade;
					shade += shadeStep;
					spans: {
						// fewer than 16 pixels left: draw them one by one
						if (remaining < 16) {
							int index = 0;
							int checkInner;
							if (flowFlag != 0) {
								checkInner = 0;
							} else {
								checkInner = 1;
							}
							while (true) {
								if (checkInner != 0) {
									// ~remaining >= ~index means index >= remaining, so the tail
									// ends after exactly remaining pixels.
									if (~remaining >= ~index) {
										if (flowFlag != 0) {
											break;
										}
										break spans;
									}
									checkInner = 0;
								} else {
									// The texel index is texX's shifted part plus texY masked to a
									// multiple of 64. A texel that shifts down to 0 is not
									// written, which leaves dest unchanged, so zero acts as
									// transparent.
									if ((pixel = texture[(texX >> 364251654) + (texY & 0xfc0)] >>> shadeShift) != 0) {
										dest[dst] = pixel;
									}
									dst++;
									texY += texYStep;
									texX += texXStep;
									if (~(3 & index) == -4) {
										// Every fourth pixel, texX keeps its low 12 bits and takes
										// fresh shade bits, so the shade term never builds up
										// across groups.
										texX = (shade & 0xc0000) + (texX & 0xfff);
										shadeShift = shade >> 2064226612;
										shade += shadeStep;
									}
									index++;
									checkInner = 1;
								}
							}
						}
						// The unrolled block takes 16 samples in four groups of four. Each group
						// uses one shade shift and then rebuilds texX from its low 12 bits plus
						// the current 0xc0000 shade bits.
						if ((pixel = texture[(texX >> 67043366) + (0xfc0 & texY)] >>> shadeShift) != 0) {
							dest[dst] = pixel;
						}
						texX += texXStep;
						dst++;
						texY += texYStep;
						if (~(pixel = texture[(0xfc0 & texY) - -(texX >> -1321031226)] >>> shadeShift) != -1) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						texX += texXStep;
						dst++;
						if ((pixel = texture[(texY & 0xfc0) - -(texX >> 1531080038)] >>> shadeShift) != 0) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						dst++;
						texX += texXStep;
						if (~(pixel = texture[(0xfc0 & texY) - -(texX >> -408179546)] >>> shadeShift) != -1) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						dst++;
						int nextX = texX + texXStep;
						int shadeShift2 = shade >> -610203724;
						texX = (nextX & 0xfff) + (shade & 0xc0000);
						shade += shadeStep;
						if (~(pixel = texture[(texY & 0xfc0) + (texX >> 1099555238)] >>> shadeShift2) != -1) {
							dest[dst] = pixel;
						}
						dst++;
						texX += texXStep;
						texY += texYStep;
						if ((pixel = texture[(texY & 0xfc0) + (texX >> -465095386)] >>> shadeShift2) != 0) {
							dest[dst] = pixel;
						}
						texX += texXStep;
						dst++;
						texY += texYStep;
						if ((pixel = texture[(texY & 0xfc0) - -(texX >> -1619127482)] >>> shadeShift2) != 0) {
							dest[dst] = pixel;
						}
						texX += texXStep;
						dst++;
						texY += texYStep;
						if ((pixel = texture[(texY & 0xfc0) + (texX >> -889861114)] >>> shadeShift2) != 0) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						int nextX2 = texX + texXStep;
						dst++;
						texX = (0xc0000 & shade) + (0xfff & nextX2);
						int shadeShift3 = shade >> 727284884;
						if (~(pixel = texture[(texY & 0xfc0) + (texX >> -1213201850)] >>> shadeShift3) != -1) {
							dest[dst] = pixel;
						}
						shade += shadeStep;
						texX += texXStep;
						dst++;
						texY += texYStep;
						if ((pixel = texture[(texX >> 1374673542) + (texY & 0xfc0)] >>> shadeShift3) != 0) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						texX += texXStep;
						dst++;
						if ((pixel = texture[(texY & 0xfc0) - -(texX >> -1212464090)] >>> shadeShift3) != 0) {
							dest[dst] = pixel;
						}
						dst++;
						texX += texXStep;
						texY += texYStep;
						if ((pixel = texture[(texX >> 1079833318) + (0xfc0 & texY)] >>> shadeShift3) != 0) {
							dest[dst] = pixel;
						}
						dst++;
						texY += texYStep;
						texX = (texX + texXStep & 0xfff) + (shade & 0xc0000);
						int shadeShift4 = shade >> 2017492500;
						shade += shadeStep;
						if ((pixel = texture[(texX >> -311458970) + (0xfc0 & texY)] >>> shadeShift4) != 0) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						dst++;
						texX += texXStep;
						if (~(pixel = texture[(0xfc0 & texY) - -(texX >> 1133259814)] >>> shadeShift4) != -1) {
							dest[dst] = pixel;
						}
						dst++;
						texY += texYStep;
						texX += texXStep;
						if (~(pixel = texture[(texX >> 181814502) + (texY & 0xfc0)] >>> shadeShift4) != -1) {
							dest[dst] = pixel;
						}
						texY += texYStep;
						texX += texXStep;
						dst++;
						if (~(pixel = texture[(texY & 0xfc0) - -(texX >> -36055002)] >>> shadeShift4) != -1) {
							dest[dst] = pixel;
						}
						dst++;
					}
					// Example: count 37 draws two full blocks (remaining goes 37, 21, 5) and then
					// a 5-pixel tail. After the tail remaining becomes -11, and the next test
					// returns.
					remaining -= 16;
					checkNext = 1;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception,
					new StringBuffer("h.B(").append(uNum).append(',').append(dst).append(',').append(uStep).append(',')
							.append(dest != null ? "{...}" : "null").append(',').append(zNum).append(',')
							.append(shadeStep).append(',').append(zStep).append(',').append(vNum).append(',').append(shade)
							.append(',').append(texX).append(',').append(texture != null ? "{...}" : "null").append(',')
							.append(vStep).append(',').append(pixel).append(',').append(check).append(',').append(count)
							.append(',').append(texY).append(')').toString());
		}
	}

	/**
	 * Adds palette colours to count pixels of dest starting at dstPos. A new colour is read from
	 * palette every four pixels, indexed by bits of srcPos.
	 */
	static final void drawTexturedRow(int[] dest, int step, int check, int dstPos, int count, int[] palette, int srcPos,
			int color) {
		int flowFlag = client.controlFlag;

		try {
			rowCount++;
			// ~count <= -1 means count >= 0, so only a negative count draws anything, and its
			// magnitude is the pixel count. For example, count -20 gives blocks -1 and rest 4: one
			// 16-pixel block, then four single pixels.
			if (~count <= -1) {
				return;
			}
			color = palette[(0xffea & srcPos) >> 746552968];
			// srcPos advances once per four pixels, so step is multiplied by four. It is advanced
			// once here because the first colour has already been read.
			step <<= 2;
			srcPos += step;
			int blocks = count / 16;
			int bool;
			if (flowFlag != 0) {
				bool = 0;
			} else {
				bool = 1;
			}
			while (true) {
				if (bool != 0) {
					// blocks counts up from a negative value. Once it reaches 0, the remaining
					// -(count % 16) pixels are drawn one at a time and the method returns.
					if (blocks >= 0) {
						int rest = -(count % 16);
						int guard = -111 / ((check - 32) / 33);
						int index = 0;
						int checkInner;
						if (flowFlag != 0) {
							checkInner = 0;
						} else {
							checkInner = 1;
						}
						while (true) {
							if (checkInner != 0) {
								if (rest <= index) {
									return;
								}
								checkInner = 0;
							} else {
								dest[dstPos++] = (BitOps.and(dest[dstPos], 0xfefefe) >> -685083007) + color;
								if ((index & 3) == 3) {
									color = palette[0xff & srcPos >> 1265252936];
									srcPos += step;
								}
								index++;
								checkInner = 1;
							}
						}
					}
					bool = 0;
				} else {
					// 16 pixels per block: halve the existing pixel and add the palette colour
					dest[dstPos++] = BitOps.and(dest[dstPos] >> 1048783553, 0x7f7f7f) + color;
					dest[dstPos++] = color - -BitOps.and(dest[dstPos] >> 826988193, 0x7f7f7f);
					dest[dstPos++] = color - -BitOps.and(dest[dstPos] >> 1168780513, 0x7f7f7f);
					dest[dstPos++] = color - -(BitOps.and(0xfefefe, dest[dstPos]) >> -1616298047);
					// After every four pixels, the next colour is read from the palette at a byte
					// of srcPos, and srcPos then moves on by the scaled step.
					color = palette[(srcPos & 0xffd6) >> -444974040];
					dest[dstPos++] = (BitOps.and(0xfefefe, dest[dstPos]) >> 1020029281) + color;
					srcPos += step;
					dest[dstPos++] = BitOps.and(dest[dstPos] >> -61369375, 0x7f7f7f) + color;
					dest[dstPos++] = BitOps.and(0x7f7f7f, dest[dstPos] >> 620213121) + color;
					dest[dstPos++] = color + (BitOps.and(0xfefeff, dest[dstPos]) >> 2050187329);
					color = palette[(0xfff0 & srcPos) >> -1133051768];
					srcPos += step;
					dest[dstPos++] = (BitOps.and(dest[dstPos], 0xfefefe) >> -1788597951) + color;
					dest[dstPos++] = color - -(BitOps.and(0xfefeff, dest[dstPos]) >> -1598000351);
					dest[dstPos++] = BitOps.and(dest[dstPos] >> 1933929441, 0x7f7f7f) + color;
					dest[dstPos++] = color - -BitOps.and(0x7f7f7f, dest[dstPos] >> 2113635649);
					color = palette[srcPos >> -13798200 & 0xff];
					srcPos += step;
					dest[dstPos++] = (BitOps.and(0xfefeff, dest[dstPos]) >> 529031873) + color;
					dest[dstPos++] = BitOps.and(0x7f7f7f, dest[dstPos] >> 1620544673) + color;
					dest[dstPos++] = (BitOps.and(0xfefeff, dest[dstPos]) >> 1788977601) + color;
					dest[dstPos++] = BitOps.and(0x7f7f7f, dest[dstPos] >> -676100255) + color;
					color = palette[(srcPos & 0xff3f) >> 1231554600];
					srcPos += step;
					// One block is done; once blocks reaches 0, the tail branch runs on the next
					// pass.
					blocks++;
					bool = 1;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception,
							new StringBuffer("h.A(").append(dest != null ? "{...}" : "null").append(',').append(step)
									.append(',').append(check).append(',').append(dstPos).append(',').append(count)
									.append(',').append(palette != null ? "{...}" : "null").append(',').append(srcPos)
									.append(',').append(color).append(')').toString());
		}
	}

	/**
	 * Counts the call and returns NodeList.decodeArchive's result for length, data and cacheKey
	 * without changing it.
	 */
	static final byte[] decodeBytes(byte[] data, int key, int length, String cacheKey) {
		try {
			decodeCount++;
			if (key != 29418) {
				decodeBytes(null, -37, 45, null);
			}

			return NodeList.decodeArchive(length, data, null, true, cacheKey);
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception,
							new StringBuffer("h.C(").append(data != null ? "{...}" : "null").append(',').append(key)
									.append(',').append(length).append(',').append(cacheKey != null ? "{...}" : "null")
									.append(')').toString());
		}
	}

	/**
	 * Only source and label are set here; the other fields keep their defaults until setParams
	 * fills them.
	 */
	PixelRenderer() {
		source = null;
		label = null;
	}
}
