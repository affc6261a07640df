package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser plug-in's JSObject: the web page that hosts the applet is not here.
 * Only the two members ScriptBridge calls; a page function called here does nothing and returns
 * nothing.
 */
public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		System.out.println("page function called: " + name);
		return null;
	}
}
