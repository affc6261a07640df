final class TextFormat {
	static HuffmanCodec handler;
	static BufferedFile pending = null;
	static ImageStreamSource buffer = new ImageStreamSource();
	static byte[][] chunks = new byte[250][];
	static int[] wallFrontFills;
	static char[] markers = {'[', ']', '#'};
	static int decorationCount;
	static int sanitizeCalls;
	static int formatCalls;

	static final String formatNumber(int tag, int value) {
		int yk = client.controlFlag;
		try {
			formatCalls++;
			String text = String.valueOf(value);
			if (tag < 112) {
				sanitizeText(null, -104);
			}
			// insert thousands separators from the right
			int commaPos = -3 + text.length();
			boolean skipCommas = yk == 0;
			while (true) {
				if (skipCommas) {
					if (commaPos <= 0) {
						if (text.length() > 8) {
							text = new StringBuffer("@gre@").append(text.substring(0, text.length() - 8)).append(" million @whi@(")
									.append(text).append(")").toString();
							if (yk == 0) {
								return text;
							}
						}
						if (~text.length() < -5) {
							text = new StringBuffer("@cya@").append(text.substring(0, text.length() - 4)).append("K @whi@(")
									.append(text).append(")").toString();
						}
						return text;
					}
					skipCommas = false;
				} else {
					text = new StringBuffer(String.valueOf(text.substring(0, commaPos))).append(",")
							.append(text.substring(commaPos)).toString();
					commaPos -= 3;
					skipCommas = true;
				}
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("l.B(").append(tag).append(',').append(value).append(')').toString());
		}
	}

	static final String sanitizeText(String text, int limit) {
		int yk = client.controlFlag;
		try {
			sanitizeCalls++;
			if (text == null) {
				return null;
			}
			int start = 0;
			int end = text.length();
			// trim characters matched by isNameChar from both ends
			boolean trimStart = yk == 0;
			while (true) {
				if (trimStart) {
					boolean trimEnd;
					if (start < end) {
						if (ByteDecoder.isNameChar(text.charAt(start), 0)) {
							trimStart = false;
							continue;
						}
						trimEnd = yk == 0;
					} else {
						trimEnd = true;
					}
					while (true) {
						if (trimEnd) {
							if (end > start && ByteDecoder.isNameChar(text.charAt(end - 1), 0)) {
								trimEnd = false;
								continue;
							}
							int length = end - start;
							if (length >= 1 && ~length >= -13) {
								StringBuffer buffer = new StringBuffer(length);
								if (limit >= -101) {
									return null;
								}
								int pos = start;
								boolean scanning = yk == 0;
								while (true) {
									if (scanning) {
										if (pos >= end) {
											if (buffer.length() == 0) {
												return null;
											}
											return buffer.toString();
										}
										scanning = false;
										continue;
									}
									char ch = text.charAt(pos);
									if (ByteDecoder.isSafeChar(28107, ch)) {
										char mapped = NodeList.foldAccent(ch, -109);
										if (mapped != '\u0000') {
											buffer.append(mapped);
										}
									}
									pos++;
									scanning = true;
								}
							}
							return null;
						}
						end--;
						trimEnd = true;
					}
				}
				start++;
				trimStart = true;
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, new StringBuffer("l.A(").append(text != null ? "{...}" : "null").append(',').append(limit).append(')').toString());
		}
	}

}
