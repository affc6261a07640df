/*
 * Shows a GameApplet in its own AWT window and hides the title strip from it: paint passes
 * straight to the applet, mouse events reach it with y moved up 24 pixels, getGraphics hands out a
 * context moved down 24 pixels, and resize adds titleOffset to the requested height. The
 * constructor must set titleOffset before its resize call, since the overridden resize reads it. A
 * static block fills a 256-entry char table.
 */
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

final class GameFrame extends Frame {

	static int bitOr(int i, int j) {
		try {
			return i | j;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("q.A(").append(i)
					.append(',').append(j).append(')').toString());
		}
	}

	protected final void processEvent(AWTEvent awtevent) {
		try {
			processCount++;
			// Only mouse events are rebuilt, with y lowered by 24, so a click at y 30 reaches the
			// applet at y 6.
			if (awtevent instanceof MouseEvent) {
				MouseEvent mouseevent = (MouseEvent) awtevent;
				awtevent = new MouseEvent(mouseevent.getComponent(),
						mouseevent.getID(), mouseevent.getWhen(),
						mouseevent.getModifiers(), mouseevent.getX(),
						mouseevent.getY() - 24, mouseevent
								.getClickCount(), mouseevent.isPopupTrigger());
			}
			super.processEvent(awtevent);
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("q.processEvent(")
					.append(awtevent != null ? "{...}" : "null").append(')')
					.toString());
		}
	}
	static String[] prompts = { "Enter number of items to stake and press enter" };
	static int paintCount = 0;
	static int processCount = 0;
	private int frameWidth;
	private int frameHeight;
	static int graphicsCount = 0;

	public final void paint(Graphics graphics) {
		try {
			paintCount++;
			// Painting is left entirely to the applet given to the constructor.
			applet.paint(graphics);
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("q.paint(")
					.append(graphics != null ? "{...}" : "null").append(')')
					.toString());
		}
	}

	public final void resize(int width, int height) {
		try {
			// Adds titleOffset (28, or 48 when the constructor's tallTitle is true) so the area
			// below the frame's title keeps the given height.
			super.resize(width, titleOffset + height);
			resizeCount++;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("q.resize(").append(width)
					.append(',').append(height).append(')').toString());
		}
	}

	public final Graphics getGraphics() {
		try {
			graphicsCount++;
			Graphics graphics = super.getGraphics();
			// With offsetX at its constructor value 0, the context is moved down 24 pixels,
			// matching processEvent's shift of mouse y.
			if (offsetX != 0) {
				graphics.translate(-5, 0);
			} else {
				graphics.translate(0, 24);
			}
			return graphics;
		} catch (RuntimeException e) {
			throw PacketBuffer.wrapException(e, new StringBuffer("q.getGraphics(")
					.append(')').toString());
		}
	}
	private GameApplet applet;
	static int decorCount = 0;
	static int roofCount;
	private int titleOffset;
	static int resizeCount;
	private int offsetX;
	static int[] tableA;
	private static char charTable[];
	static int[] wallBackFills;
	static int[] tableC;

	GameFrame(GameApplet applet, int width, int height, String title, boolean resizable,
			boolean tallTitle) {
		// 28 is the default, and it is replaced with 48 below when tallTitle is true.
		titleOffset = 28;
		offsetX = 0;
		try {
			this.applet = applet;
			if (!tallTitle) {
				titleOffset = 28;
			} else {
				titleOffset = 48;
			}
			frameHeight = height;
			frameWidth = width;
			setTitle(title);
			setResizable(resizable);
			// The window is shown before it is sized, and the resize call below runs the override,
			// so a 512 by 334 request with tallTitle false makes the frame 512 by 362.
			show();
			toFront();
			resize(frameWidth, frameHeight);
			getGraphics();
		} catch (RuntimeException e1) {
			throw PacketBuffer.wrapException(e1, new StringBuffer("q.<init>(")
					.append(applet != null ? "{...}" : "null").append(',')
					.append(width).append(',').append(height).append(',')
					.append(title != null ? "{...}" : "null").append(',')
					.append(resizable).append(',').append(tallTitle).append(')')
					.toString());
		}
	}

	static {
		charTable = new char[256];
		// Each slot first maps to its own index; the punctuation entries below store the same
		// character already there, so the table stays an identity map.
		for (int i = 0; i < 256; i++) {
			charTable[i] = (char) i;
		}
		charTable[42] = '*';
		charTable[34] = '"';
		charTable[44] = ',';
		charTable[33] = '!';
		charTable[61] = '=';
		charTable[46] = '.';
		charTable[45] = '-';
		charTable[43] = '+';
		charTable[47] = '/';
		charTable[92] = '\\';
		charTable[59] = ';';
		charTable[124] = '|';
		tableA = new int[512];
	}
}
