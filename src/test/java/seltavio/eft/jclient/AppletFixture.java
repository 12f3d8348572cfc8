package seltavio.eft.jclient;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.BrowserHost;
import standin.TransferServer;

/**
 * A TransferServer over a temporary folder and an EFTApplet started through BrowserHost.start for it,
 * behind the host-signature check.
 */
public class AppletFixture {
	public final File root;
	public final File local;
	public final TransferServer server;
	public final EFTApplet applet;

	/**
	 * @param params page parameters as name, value pairs
	 */
	public AppletFixture(String... params) throws Exception {
		root = Files.createTempDirectory("eftroot").toFile();
		local = Files.createTempDirectory("eftlocal").toFile();
		server = TransferServer.start(0, root, "user", "secret");
		Properties page = new Properties();
		page.setProperty("codebase", "http://127.0.0.1:" + server.getPort() + "/");
		page.setProperty("username", "user");
		page.setProperty("password", "secret");
		page.setProperty("retry_delay", "1");
		for (int i = 0; i < params.length; i += 2) {
			page.setProperty(params[i], params[i + 1]);
		}
		EFTApplet.setEncoding(null);
		EFTApplet.setCRCCheckSelection("true");
		applet = BrowserHost.start(page);
		applet.setRequeueCount("0");
		Field initialized = EFTApplet.class.getDeclaredField("m_bInitialized");
		initialized.setAccessible(true);
		initialized.set(applet, true);
	}

	/**
	 * Points later transfers at a server that takes connections and never answers; closing it ends them.
	 */
	public ServerSocket silentServer() throws Exception {
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(silent.getLocalPort()), "user", "secret");
		return silent;
	}

	/**
	 * Points later transfers at a server whose every answer comes from handler.
	 */
	public HttpServer scriptedServer(HttpHandler handler) throws Exception {
		HttpServer scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		scripted.createContext("/", handler);
		scripted.setExecutor(Executors.newCachedThreadPool());
		scripted.start();
		applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(scripted.getAddress().getPort()), "user", "secret");
		return scripted;
	}

	public static byte[] bytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	/**
	 * @return the id in "[OK][id]"
	 */
	public static String id(String answer) {
		if (!answer.startsWith("[OK][")) {
			fail(answer);
		}
		return answer.substring(5, answer.length() - 1);
	}

	/**
	 * Waits up to 20 s for the item to reach status code, and answers its getItemStatus.
	 */
	public String await(String id, int status) throws InterruptedException {
		String answer = null;
		for (int i = 0; i < 200; i++) {
			answer = applet.getItemStatus(id);
			if (answer.startsWith("[OK][" + status + "|")) {
				return answer;
			}
			Thread.sleep(100);
		}
		fail("status " + status + " never reached: " + answer);
		return answer;
	}

	public void close() {
		server.stop();
	}
}
