/*
 * Keeps a list of text rows, an optional title plus entries, each row shown as its source and
 * label joined by a space. Entries live in a growable array of reused PixelRenderer objects, and
 * every add method funnels into insertEntry. insertEntry fills the next object and reruns layout,
 * which recomputes the total height (lineHeight) and the widest row (contentHeight). pickEntry
 * uses those two values both to hit-test a point and, when asked, to draw the rows. drawEntryAt
 * draws and hit-tests, while findEntryAt only hit-tests. Loops read client.controlFlag, and static
 * counters tally calls.
 */
import java.net.URL;

final class MenuList {

	/**
	 * Grows in steps of 10; slots from entryCount upward hold objects kept for reuse, so only the
	 * first entryCount are live.
	 */
	private PixelRenderer entries[];
	private GameSurface metrics;
	private int fontId;
	private int entryCount;
	private String title;
	/**
	 * Holds the widest row's text width plus 5, as layout computes it; pickEntry uses it as the
	 * span of the list along the hintX axis.
	 */
	private int contentHeight;
	/**
	 * Holds the total height: one lineH for the title, if set, plus one per entry.
	 */
	private int lineHeight;
	static URL baseUrl = null;

	/**
	 * Like every getter here, reads entries[index] without checking it against entryCount, so an
	 * index at or above the count reads a reused object, and one past the array fails through the
	 * wrapped exception.
	 */
	final String getLabel(int index, int flag) {
		try {
			labelCalls++;
			if (flag != 6859)
				contentHeight = -121;
			return entries[index].label;
		} catch (RuntimeException runtimeexception) {
			// Failures go to PacketBuffer.wrapException with a tag of the method code and its
			// arguments, strings showing only as "{...}" or "null"; its result is thrown.
			throw PacketBuffer.wrapException(runtimeexception, "a.S(" + index
					+ ',' + flag + ')');
		}
	}

	final int getContentHeight(int dummy) {
		try {
			if (dummy != 0)
				getContentHeight(64);
			contentHeightCalls++;
			return contentHeight;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.A(" + dummy
					+ ')');
		}
	}

	final void addTextEntry(int menuDepth, String s, int offsetX, String s1,
			int offsetY) {
		try {
			// offsetX lands in insertEntry's type slot and s in its s2 slot; the unset fields get
			// zero or null.
			insertEntry(null, offsetX, 10, s1, 0, 0, offsetY, s, menuDepth, null, 0, null);
			textEntryCalls++;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.G("
					+ menuDepth + ',' + (s != null ? "{...}" : "null") + ','
					+ offsetX + ',' + (s1 != null ? "{...}" : "null") + ','
					+ offsetY + ')');
		}
	}

	final void clear(byte byte0) {
		try {
			// Only the count is reset; the objects stay in the array and later inserts overwrite
			// them. With -68, layout receives 32536, so the sizes shrink to the title alone.
			entryCount = 0;
			clearCalls++;
			if (byte0 != -68)
				removeEntry(true, 70);
			layout(byte0 + 32604);

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.R(" + byte0
					+ ')');
		}
	}

	/**
	 * Reorders the live entries by their offsetX values; an empty list returns at once.
	 */
	final void sortEntries(int dummy) {
		// a non-zero client.controlFlag skips the first bound check of each loop
		boolean checkFirst = client.controlFlag == 0;
		boolean continueLoop = checkFirst;
		try {
			sortCalls++;
			if (entryCount == 0)
				return;
			int keys[] = new int[entryCount];
			Object values[] = new Object[entryCount];
			for (int outerIndex = 0;; outerIndex++) {
				// ~outerIndex <= ~entryCount means outerIndex >= entryCount: once every live entry
				// is collected, ArrayUtil.sortPairs orders the pairs and the entries are copied
				// back in that order.
				if (continueLoop && ~outerIndex <= ~entryCount) {
					ArrayUtil.sortPairs(values, keys, -11);
					continueLoop = checkFirst;
					for (int outerIndex1 = 0;; outerIndex1++) {
						if (continueLoop && outerIndex1 >= entryCount) {
							int value = -15 / ((14 - dummy) / 37);
							return;
						}
						continueLoop = true;
						entries[outerIndex1] = (PixelRenderer) values[outerIndex1];
					}
				}
				continueLoop = true;
				// Each pass stores an entry's offsetX as its key beside the entry itself.
				PixelRenderer menuentry = entries[outerIndex];
				keys[outerIndex] = menuentry.offsetX;
				values[outerIndex] = menuentry;
			}
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.T(" + dummy
					+ ')');
		}
	}

	final void addEntry(int depth, int offsetX, int mode, int localAnchorX,
			String s, String label, int mapAnchorX, int parentIndex, int type) {
		try {
			entryCalls++;
			// Only mode 16673 adds anything; 16673 ^ 0x412b is 0x4121 ^ 0x412b = 10, the value
			// insertEntry checks for.
			if (mode != 16673)
				return;
			insertEntry(null, type, mode ^ 0x412b, label, parentIndex, mapAnchorX, depth, s, localAnchorX, null,
					offsetX, null);

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.L(" + depth
					+ ',' + offsetX + ',' + mode + ',' + localAnchorX + ','
					+ (s != null ? "{...}" : "null") + ','
					+ (label != null ? "{...}" : "null") + ',' + mapAnchorX
					+ ',' + parentIndex + ',' + type + ')');
		}
	}

	final void addKeyedEntry(String s, int offsetY, String s1, String s2,
			int menuDepth, String s3) {
		try {
			// Unlike the other add methods, this one fills insertEntry's first string slot and its
			// s3 slot, which the rest pass as null.
			insertEntry(s1, 0, 10, s3, 0, 0, offsetY, s, menuDepth, s2, 0, null);
			keyedCalls++;

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.J("
					+ (s != null ? "{...}" : "null") + ',' + offsetY + ','
					+ (s1 != null ? "{...}" : "null") + ','
					+ (s2 != null ? "{...}" : "null") + ',' + menuDepth
					+ ',' + (s3 != null ? "{...}" : "null") + ')');
		}
	}

	final String getName(int index, byte dummy) {
		try {
			// Values below 69 return null without reading any entry.
			if (dummy < 69)
				return null;
			nameCalls++;
			return entries[index].source;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.O(" + index
					+ ',' + dummy + ')');
		}
	}

	/**
	 * Builds a list with no title, so layout starts from zero height and width.
	 */
	MenuList(GameSurface metrics, int fontId) {
		this(metrics, fontId, null);
	}

	final String getHint(int dummy1, int hintIndex) {
		try {
			if (dummy1 != -17046)
				drawEntryAt(-94, -72, 67, -81,-52);
			hintCalls++;
			return entries[hintIndex].url;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.U(" + dummy1
					+ ',' + hintIndex + ')');
		}
	}

	final int findEntryAt(int hintX, int hintY, int dummy1, int localAnchorX,
			int localAnchorY) {
		try {
			findCalls++;
			if (dummy1 != 10)
				entryCount = -29;
			// findEntryAt's hintY takes pickEntry's hintX slot and hintX its hintY slot; doDraw is
			// false, so the first row hit is returned. 10 ^ 0xffffff9e is -108, so pickEntry's
			// divisor (-108 + 35) / 53 is -1.
			return pickEntry(localAnchorY, localAnchorX, hintY, false, hintX,dummy1 ^ 0xffffff9e);

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.D(" + hintX
					+ ',' + hintY + ',' + dummy1 + ',' + localAnchorX + ','
					+ localAnchorY + ')');
		}
	}

	final int getEntryValue(int dummy, int index) {
		try {
			if (dummy <= 65)
				sortEntries(-72);
			valueCalls++;
			return entries[index].sizeX;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.I(" + dummy
					+ ',' + index + ')');
		}
	}

	final int getEntryOffset(int radialX, int mode) {
		try {
			offsetCalls++;
			// Any mode other than 0 returns 116 without touching the entries.
			if (mode != 0)
				return 116;
			return entries[radialX].flags;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.W(" + radialX
					+ ',' + mode + ')');
		}
	}

	final void addLabelEntry(String label, int type, int dummy, int depth,
			String source, int offsetY) {
		try {
			if (dummy >= -18)
				getEntryOffset(88, 2);
			labelAddCalls++;
			insertEntry(null, type, 10, source, 0, depth, offsetY, label, 0, null, 0, null);

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.V("
					+ (label != null ? "{...}" : "null") + ',' + type + ','
					+ dummy + ',' + depth + ',' + (source != null ? "{...}" : "null") + ','
					+ offsetY + ')');
		}
	}

	final void addCaption(int depth, String label, int sizeX, int dummy,
			String source, int pageWidth, int offsetY) {
		try {
			insertEntry(null, offsetY, 10, label, 0, sizeX, pageWidth, source, 0,null, depth,
					null);
			if (dummy <= 49)
				entryCount = 44;
			captionCalls++;

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.E(" + depth
					+ ',' + (label != null ? "{...}" : "null") + ',' + sizeX
					+ ',' + dummy + ',' + (source != null ? "{...}" : "null") + ','
					+ pageWidth + ',' + offsetY + ')');
		}
	}

	/**
	 * Recomputes both sizes from scratch. The title, if set, counts one lineH and its width plus
	 * 5, then each entry adds lineH and widens contentHeight if its text is wider. With lineH 12,
	 * a title of width 40 and entries of widths 60 and 30, lineHeight becomes 36 and contentHeight
	 * 65.
	 */
	private final void layout(int dummy) {
		boolean continueLoop = client.controlFlag == 0;
		try {
			layoutCalls++;
			int lineH = 1 + metrics.lineHeightOf(dummy - 32647, fontId);
			if (title == null) {
				contentHeight = 0;
				lineHeight = 0;
				if (!continueLoop) {
					lineHeight = lineH;
					contentHeight = 5 + metrics.textWidth(title, fontId, -6398);
				}
			} else {
				lineHeight = lineH;
				contentHeight = 5 + metrics.textWidth(title, fontId, -6398);
			}
			if (dummy != 32536)
				getEntryId(-110, 24);
			for (int i = 0;; i++) {
				if (continueLoop && ~i <= ~entryCount)
					return;
				continueLoop = true;
				lineHeight += lineH;
				String s = entries[i].source + " " + entries[i].label;
				int width = 5 + metrics.textWidth(s, fontId, -6398);
				// ~a > ~b means a < b, so the larger width is kept.
				if (~contentHeight > ~width)
					contentHeight = width;
			}

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception, "a.DA(" + dummy + ')');
		}
	}

	final int getEntryId(int dummy, int index) {
		try {
			int value = -118 / ((dummy + 60) / 33);
			idCalls++;
			return entries[index].pageWidth;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.Q(" + dummy
					+ ',' + index + ')');
		}
	}

	final int getEntryType(byte byte0, int index) {
		try {
			typeCalls++;
			// Any byte0 other than 46 returns 110 without reading an entry.
			if (byte0 != 46) {
				return 110;
			}
			return entries[index].offsetY;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.C(" + byte0
					+ ',' + index + ')');
		}
	}

	/**
	 * Appends one entry: grows the array when it is full, fills the next reused object through
	 * setParams and reruns layout so the sizes include the new row. Every call in this class
	 * passes 10 as dummy.
	 */
	private final void insertEntry(String s, int type, int dummy,
			String source, int pageWidth, int depth, int offsetY, String s2,
			int menuDepth, String s3, int offsetX, String s4) {
		boolean checkFirst = client.controlFlag == 0;
		boolean continueLoop = checkFirst;
		try {
			if (dummy != 10)
				getCount((byte) -67);
			insertCalls++;
			if (entryCount == entries.length) {
				PixelRenderer entries1[] = entries;
				// Grows by 10 slots. From 10 to 20, with client.controlFlag zero, slots 0 to 9
				// keep the old objects and 10 to 19 get new ones, so each slot holds an object
				// setParams can fill.
				entries = new PixelRenderer[10 + entryCount];
				for (int slot = 0;; slot++) {
					if (continueLoop && slot >= entries.length)
						break;
					continueLoop = true;
					if (~slot > ~entryCount) {
						entries[slot] = entries1[slot];
						if (checkFirst)
							continue;
					}
					entries[slot] = new PixelRenderer();
				}
			}
			// The post-increment fills slot entryCount before counting it. The argument order here
			// differs from this method's parameter order, so each value must be matched by
			// position.
			entries[entryCount++].setParams(s2, s3, menuDepth, offsetY, type, offsetX, depth, source, s4, s, -12969, pageWidth);
			layout(32536);
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception, "a.B("
							+ (s != null ? "{...}" : "null") + ',' + type + ','
							+ dummy + ',' + (source != null ? "{...}" : "null") + ','
							+ pageWidth + ',' + depth + ',' + offsetY + ','
							+ (s2 != null ? "{...}" : "null") + ',' + menuDepth + ','
							+ (s3 != null ? "{...}" : "null") + ',' + offsetX + ','
							+ (s4 != null ? "{...}" : "null") + ')');
		}
	}

	final int getEntryLevel(boolean clearTitle, int index) {
		try {
			// Passing true also drops the title; the sizes change only at the next layout.
			if (clearTitle)
				title = null;
			levelCalls++;
			return entries[index].sizeY;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.AA(" + clearTitle
					+ ',' + index + ')');
		}
	}

	final int getCount(byte dummy) {
		try {
			if (dummy > -17)
				getCount((byte) 87);
			countCalls++;
			return entryCount;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.N(" + dummy
					+ ')');
		}
	}

	/**
	 * Removes the entry at index when 0 <= index < entryCount, shifting later entries down one
	 * slot; an index out of range changes nothing. With reinsertOnEnd true, the removed object is
	 * parked in the freed last slot for reuse. For example, with 4 entries, removing 1 moves
	 * entries 2 and 3 to slots 1 and 2, puts the removed object at 3 and leaves entryCount 3.
	 */
	final void removeEntry(boolean reinsertOnEnd, int index) {
		boolean continueLoop = client.controlFlag == 0;
		try {
			removeCalls++;
			if (~index <= -1 && ~index > ~entryCount) {
				PixelRenderer removed = entries[index];
				for (int i = index;; i++) {
					if (continueLoop && entryCount - 1 <= i) {
						if (!reinsertOnEnd)
							return;
						entries[--entryCount] = removed;
						layout(32536);
						return;
					}
					continueLoop = true;
					entries[i] = entries[i + 1];
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.P("
					+ reinsertOnEnd + ',' + index + ')');
		}

	}

	final int drawEntryAt(int dummy, int hintY, int localAnchorY, int hintX,
			int localAnchorX) {
		try {
			drawCalls++;
			// Only 11989 draws, and other values return -100. 11989 ^ 0x2ef8 is 0x2ed5 ^ 0x2ef8 =
			// 45, so pickEntry's divisor (45 + 35) / 53 is 1.
			if (dummy != 11989)
				return -100;
			return pickEntry(localAnchorY, localAnchorX, hintX, true, hintY, dummy ^ 0x2ef8);
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.F(" + dummy
					+ ',' + hintY + ',' + localAnchorY + ',' + hintX + ','
					+ localAnchorX + ')');
		}
	}

	/**
	 * Hit-tests the title row and each entry row, and draws them when doDraw is set. The point
	 * (localAnchorY, localAnchorX) hits a row when localAnchorY lies strictly between hintX and
	 * hintX + contentHeight and localAnchorX lies strictly inside that row's band. Returns -2 for
	 * the title, an entry index, or -1; if layout gave zero height or width, -1 comes back at
	 * once.
	 */
	private final int pickEntry(int localAnchorY, int localAnchorX,
			int hintX, boolean doDraw, int hintY, int dummy) {
		boolean continueLoop = client.controlFlag == 0;
		try {
			pickCalls++;
			if (contentHeight != 0 && lineHeight != 0) {
				if (doDraw)
					metrics.fillRect(160, hintX, lineHeight, hintY,
							13684944, 0, contentHeight);
				int value = -119 % ((dummy + 35) / 53);
				int maxLine = 1 + metrics.lineHeightOf(-108, fontId);
				// Rows are maxLine apart, and each band runs from currentY + 3 - maxLine to
				// currentY + 3 with both ends excluded. With hintY 100 and maxLine 14, the title
				// has currentY 111 and covers 101 to 113, the first entry 115 to 127, and 114 hits
				// nothing.
				int currentY = hintY + maxLine - 3;
				int result = -1;
				if (title != null) {
					if (~localAnchorY < ~hintX
							&& ~localAnchorX < ~(currentY + 3 - maxLine)
							&& ~localAnchorX > ~(3 + currentY)
							&& ~(hintX + contentHeight) < ~localAnchorY) {
						// Without drawing, the first hit returns at once. When drawing, the hit is
						// recorded and the loop goes on so every row is drawn, and the last hit
						// row is returned.
						if (!doDraw)
							return -2;
						result = -2;
					}
					if (doDraw)
						metrics.drawText(fontId, 2 + hintX, currentY,
								title, 65535, 0);
					currentY += maxLine;
				}
				for (int i = 0;; i++) {
					if (continueLoop && i >= entryCount)
						return result;
					continueLoop = true;

					int color = 16777215;
					if (~localAnchorY < ~hintX
							&& ~localAnchorX < ~(3 + (currentY - maxLine))
							&& currentY - -3 > localAnchorX
							&& localAnchorY < hintX + contentHeight) {
						// A hit row is drawn in a different color from the others.
						color = 16776960;
						if (!doDraw)
							return i;
						result = i;
					}
					if (doDraw) {
						// Rows show the same joined text, in the same font, that layout measured
						// for contentHeight.
						String msg = entries[i].source + " "
								+ entries[i].label;
						metrics.drawText(fontId, 2 + hintX, currentY, msg, color, 0);
					}
					currentY += maxLine;
				}
			}
			return -1;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.K("
					+ localAnchorY + ',' + localAnchorX + ',' + hintX + ','
					+ doDraw + ',' + hintY + ',' + dummy + ')');
		}

	}

	final void resetEntries(String label, boolean dummy, int depth,
			String source) {
		try {
			if (!dummy)
				entries = null;
			resetCalls++;
			insertEntry(null, 0, 10, label, 0, 0, depth, source, 0, null, 0, null);

		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.BA("
					+ (label != null ? "{...}" : "null") + ',' + dummy + ','
					+ depth + ',' + (source != null ? "{...}" : "null") + ')');
		}
	}

	final int getEntryFlags(int dummy, int index) {
		try {
			if (dummy != 16776960)
				getEntryOffset(-6, 83);
			flagsCalls++;
			return entries[index].offsetX;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.CA(" + dummy
					+ ',' + index + ')');
		}
	}

	/**
	 * Returns the total height layout last computed for the title and entries.
	 */
	final int getLineHeight(byte dummy) {
		try {
			lineHeightCalls++;
			int value = 3 % ((-30 - dummy) / 38);
			return lineHeight;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.H(" + dummy
					+ ')');
		}
	}

	// Call counters
	static int lineHeightCalls = 0;
	static int drawCalls = 0;
	static int levelCalls = 0;
	static int typeCalls = 0;
	static int labelAddCalls = 0;
	static int flagsCalls = 0;
	static int entryCalls = 0;
	static int labelCalls = 0;
	static int countCalls = 0;
	static int idCalls = 0;
	static int textEntryCalls = 0;
	static int contentHeightCalls = 0;
	static int valueCalls = 0;
	static int layoutCalls = 0;
	static int pickCalls = 0;
	static int keyedCalls = 0;
	static int resetCalls = 0;
	static int hintCalls = 0;
	static int captionCalls = 0;
	static int nameCalls = 0;
	static int headerCalls = 0;
	static int insertCalls = 0;
	static int sortCalls = 0;
	static int removeCalls = 0;
	static int clearCalls = 0;
	static int offsetCalls = 0;
	static int findCalls = 0;

	static int[] tempBuffer;

	/**
	 * Only dummy2 -7448 adds the entry and counts the call; dummy1 becomes insertEntry's offsetX
	 * and offsetY its type.
	 */
	final void addHeader(int dummy1, String content, String subject,
			int pageWidth, int menuDepth, int offsetY, int offsetX,
			int dummy2) {
		try {
			if (dummy2 != -7448)
				return;
			insertEntry(null, offsetY, 10, subject, 0, pageWidth,
					menuDepth, content, offsetX, null, dummy1, null);
			headerCalls++;
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer.wrapException(runtimeexception, "a.M(" + dummy1
					+ ',' + (content != null ? "{...}" : "null") + ','
					+ (subject != null ? "{...}" : "null") + ',' + pageWidth
					+ ',' + menuDepth + ',' + offsetY + ',' + offsetX + ','
					+ dummy2 + ')');
		}
	}

	/**
	 * Pre-fills 10 objects so insertEntry can call setParams on slot entryCount without a null
	 * check. layout then runs so a title given here is measured; with a null title both sizes stay
	 * 0.
	 */
	MenuList(GameSurface metrics, int fontId, String title) {
		boolean continueLoop = client.controlFlag == 0;
		lineHeight = 0;
		entryCount = 0;
		contentHeight = 0;
		try {
			this.title = title;
			this.fontId = fontId;
			this.metrics = metrics;
			entries = new PixelRenderer[10];
			for (int i = 0;; i++) {
				if (continueLoop && i >= 10)
					break;
				continueLoop = true;
				entries[i] = new PixelRenderer();
			}

			layout(32536);
		} catch (RuntimeException runtimeexception) {
			throw PacketBuffer
					.wrapException(runtimeexception, "a.<init>("
							+ (metrics != null ? "{...}" : "null") + ','
							+ fontId + ','
							+ (title != null ? "{...}" : "null") + ')');
		}
	}
}
