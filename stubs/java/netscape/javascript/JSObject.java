/*
 * Stand-in for the browser's LiveConnect bridge: the window of the page that holds the applet.
 * A script sent to it is printed on standard output, where the browser would run it.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
