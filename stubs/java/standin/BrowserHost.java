/*
 * Stand-in for the browser that loads the applet: it gives EFTApplet the page's parameters and
 * code base, starts it, and calls its public methods as the page's JavaScript would.
 * Usage: java ... standin.BrowserHost page.properties, then one call a line: method arg arg ...
 * (an argument with spaces, or an empty one, in double quotes).
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seltavio.eft.jclient.EFTApplet;

public class BrowserHost {
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * Creates the applet for a page with these parameters (codebase: the page's address), then
	 * calls init() and start().
	 */
	public static EFTApplet start(final Properties params) throws MalformedURLException {
		final URL base = new URL(params.getProperty("codebase", "http://127.0.0.1/"));
		EFTApplet applet = new EFTApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return params.getProperty(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		Properties params = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		params.load(in);
		in.close();
		EFTApplet applet = start(params);

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			List<String> words = new ArrayList<String>();
			Matcher m = ARGUMENT.matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			if (words.isEmpty()) {
				continue;
			}
			Method method = find(words.get(0), words.size() - 1);
			if (method == null) {
				System.out.println("no method " + words.get(0) + " with " + (words.size() - 1) + " arguments");
				continue;
			}
			Object result = method.invoke(applet, words.subList(1, words.size()).toArray());
			if (result != null) {
				System.out.println(result);
			}
		}
		applet.stop();
		System.exit(0);
	}

	/**
	 * The applet's public method of that name whose arguments are count strings.
	 */
	private static Method find(String name, int count) {
		for (Method method : EFTApplet.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == count) {
				boolean strings = true;
				for (Class<?> type : method.getParameterTypes()) {
					strings &= (type == String.class);
				}
				if (strings) {
					return method;
				}
			}
		}
		return null;
	}
}
