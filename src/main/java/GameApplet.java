import java.applet.Applet;

/**
 * The component the window shows and forwards its painting and events to.
 */
class GameApplet extends Applet {
	static int pending;
}
