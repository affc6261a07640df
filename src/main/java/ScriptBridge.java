/*
 * Calls a named JavaScript function, without arguments, in the applet's browser window; any guard
 * but 7180 returns null.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

final class ScriptBridge {

	static final Object callScript(String name, Applet applet, int guard)
			throws Throwable {

		if (guard != 7180)
			return null;

		JSObject window = null;
		window = JSObject.getWindow(applet);
		return window.call(name, null);
	}
}
