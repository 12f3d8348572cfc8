/*
 * Exercises the applet's server-side calls against the fixture's server: listing, info, making,
 * moving, copying and deleting folders and files, the server's error texts, the session across
 * logout, and proxy settings. Failures come back as ![server error][text], where text is the
 * server's message or status line.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RemoteTest {
	private AppletFixture f;
	private File file;

	@Before
	public void start() throws Exception {
		f = new AppletFixture();
		new File(f.root, "d").mkdir();
		file = new File(f.root, "d/f.txt");
		Files.write(file.toPath(), "hello".getBytes());
	}

	@After
	public void stop() {
		f.close();
	}

	@Test
	public void serverFoldersAreListed() throws Exception {
		// The expected time is the file's time truncated to whole seconds, for example 12345678 ms
		// becomes 12345000.
		String f1 = "f.txt|F|5|" + file.lastModified() / 1000 * 1000;
		assertEquals("[OK][" + f1 + "]", f.applet.listRemote("/d"));
		assertEquals("[OK][" + f1 + "]", f.applet.infoRemote("/d/f.txt"));
		// Folders are listed with size 0.
		assertTrue(f.applet.listRemote("/").startsWith("[OK][d|D|0|"));
	}

	@Test
	public void serverFilesAreMadeMovedCopiedAndDeleted() throws Exception {
		assertEquals("[OK]", f.applet.makeRemoteDirectory("/n"));
		assertEquals("[OK]", f.applet.renameRemote("/d/f.txt", "/n/g.txt"));
		assertEquals("[OK]", f.applet.copyRemoteFile("/n/g.txt", "/n/h.txt"));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(f.root, "n/h.txt").toPath()));
		assertFalse(file.exists());
		// The folder still holds g.txt and h.txt, yet the delete succeeds and removes it.
		assertEquals("[OK]", f.applet.deleteRemote("/n"));
		assertFalse(new File(f.root, "n").exists());
	}

	@Test
	public void missingPathsAnswerTheServersText() throws Exception {
		assertEquals("![server error][File+Not+Found]", f.applet.listRemote("/missing"));
		assertEquals("![server error][File+Not+Found]", f.applet.infoRemote("/missing"));
		assertEquals("![server error][File+Not+Found]", f.applet.deleteRemote("/missing"));
		// A path climbing above the root is refused.
		assertEquals("![server error][Access+Denied]", f.applet.makeRemoteDirectory("/../out"));
	}

	@Test
	public void logoutEndsTheServerSession() throws Exception {
		String port = String.valueOf(f.server.getPort());
		assertTrue(f.applet.listRemote("/d").startsWith("[OK]"));
		// The wrong password is not used while the session lasts, so the listing still succeeds.
		f.applet.setConnectionInformation("http", "127.0.0.1", port, "user", "wrong");
		assertTrue(f.applet.listRemote("/d").startsWith("[OK]"));
		assertEquals("[OK]", f.applet.logout());
		// After logout the wrong password is sent and refused; restoring the right one makes calls
		// work again.
		assertEquals("![server error][HTTP/1.1 401 Unauthorized]", f.applet.listRemote("/d"));
		f.applet.setConnectionInformation("http", "127.0.0.1", port, "user", "secret");
		assertTrue(f.applet.listRemote("/d").startsWith("[OK]"));
	}

	@Test
	public void connectionSettingsReachLaterRequests() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Answers 407 until Proxy-Authorization is sent; once it is, records the method, URI and
		// both credential headers, then replies 200 to HEAD and 404 with the Proxied error text to
		// other methods.
		HttpServer proxy = f.scriptedServer((HttpExchange exchange) -> {
			String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			if (credentials == null) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			} else {
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + credentials + " "
						+ exchange.getRequestHeaders().getFirst("Authorization"));
				exchange.getResponseHeaders().set("EftHttpError", "Proxied");
				exchange.sendResponseHeaders(exchange.getRequestMethod().equals("HEAD") ? 200 : 404, -1);
			}
			exchange.close();
		});
		try {
			// scriptedServer pointed the connection at the proxy's port, so these calls point it
			// back at the real server.
			String port = String.valueOf(f.server.getPort());
			f.applet.setConnectionInformation("http", "127.0.0.1", port, "user", "wrong");
			// A fresh fixture has no session yet, so the wrong password fails at once.
			assertEquals("![server error][HTTP/1.1 401 Unauthorized]", f.applet.listRemote("/d"));
			f.applet.setConnectionInformation("http", "127.0.0.1", port, "user", "secret");
			assertTrue(f.applet.listRemote("/d").startsWith("[OK]"));

			f.applet.setProxyInformation("127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "puser", "ppass");
			f.applet.setPreemptiveAuth("true");
			EFTApplet.setEncoding("ISO-8859-1");
			// The proxy's 404 error header becomes the answer text, which shows the request went
			// through the proxy.
			assertEquals("![server error][Proxied]", f.applet.listRemote("/\u00e9t\u00e9"));
			String url = "http://127.0.0.1:" + port + "/";
			// A HEAD of the root comes before the PROPFIND; each uses the absolute server URL and
			// carries Basic proxy and server credentials. With ISO-8859-1, each é is the single
			// byte E9, percent-encoded.
			assertEquals("[HEAD " + url + " Basic cHVzZXI6cHBhc3M= Basic dXNlcjpzZWNyZXQ=, PROPFIND " + url
					+ "%E9t%E9 Basic cHVzZXI6cHBhc3M= Basic dXNlcjpzZWNyZXQ=]", seen.toString());
		} finally {
			proxy.stop(0);
		}
	}
}
