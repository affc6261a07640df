/**
 * Formats an int as four dotted bytes, and draws a textured span into an int pixel buffer.
 * drawSpan divides the perspective numerators by den once per 16-pixel block and steps the texture
 * coordinates linearly inside it. Every four pixels it reloads a shade shift and a block select
 * from frac. Both methods count their calls in static fields and rethrow runtime failures through
 * PacketBuffer.wrapException with a string naming the call and its arguments.
 */
final class TexturedSpanD {
	static int callCount;

	/**
	 * Returns null for any code of 38 or below, and otherwise builds the dotted form with the high
	 * byte first.
	 */
	static final String formatAddress(byte code, int address) {
		try {
			if (code <= 38)
				return null;
			else {
				formatCount++;
				// Java uses only the low five bits of an int shift count, so these shifts are by
				// 24, 16 and 8. For example, 0xC0A80101 gives 192.168.1.1.
				return new StringBuffer(String.valueOf(address >> -1293277672 & 0xff)).append(".").append(address >> 1167896688 & 0xff)
						.append(".").append((address & 0xff82) >> 1599126024).append(".").append(address & 0xff).toString();
			}
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("va.A(").append(code).append(',').append(address).append(')').toString());
		}
	}

	// Draws a perspective-correct textured span; each shaded texel is added to half of the existing pixel.
	static final void drawSpan(int u, int[] src, byte tag, int start, int frac, int fracStep, int vStep, int[] dst, int den, int count,
			int vNum, int vCur, int uStep, int dstPos, int denStep) {
		int controlFlag = client.controlFlag;
		try {
			callCount++;
			// ~count >= -1 holds exactly when count <= 0, so an empty span draws nothing.
			if (~count >= -1)
				return;
			if (tag != -46)
				formatAddress((byte) 91, -14);
			int vq = 0;
			int uq = 0;
			// frac is advanced once per four pixels, so its step is scaled by four here.
			fracStep <<= 2;
			if (den != 0) {
				// Both quotients are shifted left by 6, which is the count's low five bits. This
				// matches the row offset taken later with & 4032.
				vq = u / den << 1372571462;
				uq = vNum / den << 1597994854;
			}
			// vq is clamped to 0..4032 (63 * 64), the largest row offset, while uq is left
			// unclamped.
			l1: {
				if (vq < 0) {
					vq = 0;
					if (controlFlag == 0)
						break l1;
				}

				if (vq > 4032)
					vq = 4032;
			}
			int remaining = count;

			// skipFlag starts set only when controlFlag is 0. Each pass either checks the pixels
			// left or draws one block of 16 and subtracts 16, so the loop returns once remaining
			// is 0 or below.
			for (int skipFlag = ~controlFlag == -1 ? 1 : 0;;) {
				if (skipFlag != 0) {
					if (~remaining >= -1)
						return;
					skipFlag = 0;
				} else {
					u += uStep;
					den += denStep;
					// The previous block-end coordinates become this block's starting values
					// before the next perspective divide.
					vCur = uq;
					vNum += vStep;
					start = vq;
					if (den != 0) {
						uq = vNum / den << 1433521030;
						vq = u / den << 1220719782;
					}
					l2: {
						if (~vq > -1) {
							vq = 0;
							if (controlFlag == 0)
								break l2;
						}
						if (vq > 4032)
							vq = 4032;
					}
					// Shifting by 4 spreads the change over 16 pixels. For example, start 640 and
					// vq 1664 give duStep 64, one texel column per pixel after the >> 6 in the
					// index.
					int duStep = vq - start >> -946058332;
					int dvStep = uq + -vCur >> 1283363268;
					// Bits 18 and 19 of frac become an offset of 0, 4096, 8192 or 12288 in src
					// once start is shifted right by 6. frac >> 20 is the right shift applied to
					// each texel.
					start += 0xc0000 & frac;
					int shift = frac >> 354205844;
					frac += fracStep;
					l3: {
						if (remaining >= 16) {
							// The destination value is halved per channel. Masking with 0xFEFEFF
							// or 0xFEFEFE before the shift, or with 0x7F7F7F after it, keeps a low
							// bit from crossing into the next channel's byte.
							dst[dstPos++] = (BitOps.and(dst[dstPos], 16711423) >> -219790719)
									+ (src[(start >> 1915412070) + BitOps.and(4032, vCur)] >>> shift);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = BitOps.and(8355711, dst[dstPos] >> 1518020289) + (src[(start >> 954213414) + BitOps.and(vCur, 4032)]
									>>> shift);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = BitOps.and(dst[dstPos] >> -141283551, 8355711) + (src[(start >> 1974729638) + BitOps.and(vCur, 4032)]
									>>> shift);
							start += duStep;
							vCur += dvStep;
							dst[dstPos++] = (BitOps.and(dst[dstPos], 16711422) >> 796164449)
									+ (src[BitOps.and(vCur, 4032) + (start >> 1638039974)] >>> shift);
							vCur += dvStep;
							start += duStep;
							// After every fourth pixel, start keeps its low 12 bits and takes a
							// fresh block offset from frac, and the shift is updated to match.
							start = (start & 0xfff) + (frac & 0xc0000);
							int shiftB = frac >> -5260684;
							dst[dstPos++] = BitOps.and(dst[dstPos] >> -1801909727, 8355711) + (src[(start >> 998440998) + BitOps.and(vCur, 4032)]
									>>> shiftB);
							frac += fracStep;
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = (BitOps.and(dst[dstPos], 16711423) >> 1386183809)
									+ (src[(start >> -909305274) + BitOps.and(4032, vCur)] >>> shiftB);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = BitOps.and(dst[dstPos] >> -1459403839, 8355711) + (src[BitOps.and(4032, vCur) - -(start >> -1978399226)]
									>>> shiftB);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = (src[BitOps.and(vCur, 4032) + (start >> -458164346)] >>> shiftB)
									- -BitOps.and(8355711, dst[dstPos] >> -1237212351);
							vCur += dvStep;
							start += duStep;
							start = (start & 0xfff) + (frac & 0xc0000);
							int shiftC = frac >> 1132858260;
							frac += fracStep;
							dst[dstPos++] = BitOps.and(dst[dstPos] >> 2122626753, 8355711) + (src[(start >> 1464006150) + BitOps.and(4032, vCur)]
									>>> shiftC);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = (src[(start >> -333600698) + BitOps.and(4032, vCur)] >>> shiftC)
									- -BitOps.and(dst[dstPos] >> -1813824639, 8355711);
							start += duStep;
							vCur += dvStep;
							dst[dstPos++] = BitOps.and(8355711, dst[dstPos] >> -761311295) + (src[(start >> 192264166) + BitOps.and(4032, vCur)]
									>>> shiftC);
							start += duStep;
							vCur += dvStep;
							dst[dstPos++] = (BitOps.and(dst[dstPos], 16711423) >> -334901951)
									+ (src[(start >> 1952322054) + BitOps.and(4032, vCur)] >>> shiftC);
							vCur += dvStep;
							start += duStep;
							start = (start & 0xfff) + (frac & 0xc0000);
							shift = frac >> 1273212180;
							dst[dstPos++] = (src[BitOps.and(4032, vCur) - -(start >> -1355265530)] >>> shift)
									- -(BitOps.and(dst[dstPos], 16711423) >> -2058567711);
							frac += fracStep;
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = (src[BitOps.and(vCur, 4032) - -(start >> -425632634)] >>> shift)
									+ BitOps.and(8355711, dst[dstPos] >> 2117296449);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = BitOps.and(dst[dstPos] >> 1483488417, 8355711) + (src[(start >> 662807046) + BitOps.and(4032, vCur)]
									>>> shift);
							vCur += dvStep;
							start += duStep;
							dst[dstPos++] = (src[BitOps.and(4032, vCur) - -(start >> -1092126202)] >>> shift)
									+ (BitOps.and(dst[dstPos], 16711422) >> -196003455);
							if (controlFlag == 0)
								break l3;
						}
						// With fewer than 16 pixels left they are drawn one at a time, and the
						// block offset and shift are reloaded after every fourth pixel as the
						// unrolled path does.
						int k = 0;

						for (int flag = ~controlFlag == -1 ? 1 : 0;;) {
							if (flag != 0) {
								if (k >= remaining)
									break;
								flag = 0;
							} else {
								dst[dstPos++] = (src[(start >> 92733478) + BitOps.and(vCur, 4032)] >>> shift)
										- -(BitOps.and(16711423, dst[dstPos]) >> -1773565823);
								vCur += dvStep;
								start += duStep;
								// ~(k & 3) == -4 holds when k & 3 is 3, so the reload comes after
								// pixels 3, 7 and 11.
								if (~(k & 3) == -4) {
									start = (frac & 0xc0000) + (start & 0xfff);
									shift = frac >> -110274668;
									frac += fracStep;
								}
								k++;
								flag = 1;
							}
						}
					}
					// After a partial tail, remaining goes negative and the next pass returns.
					remaining -= 16;
					skipFlag = 1;
				}
			}
		} catch (RuntimeException e) {
			// Arrays in the message appear only as {...} or null, and the other arguments appear
			// by value.
			throw PacketBuffer.wrapException(e,
					new StringBuffer("va.B(").append(u).append(',').append(src != null ? "{...}" : "null").append(',').append(tag)
							.append(',').append(start).append(',').append(frac).append(',').append(fracStep).append(',').append(vStep)
							.append(',').append(dst != null ? "{...}" : "null").append(',').append(den).append(',').append(count)
							.append(',').append(vNum).append(',').append(vCur).append(',').append(uStep).append(',').append(dstPos)
							.append(',').append(denStep).append(')').toString());
		}
	}

	static int[] srcPixels;
	static int[] decorationColours;
	static int[] dstPixels;
	static int formatCount;
	static int blockSize = 176;
}
