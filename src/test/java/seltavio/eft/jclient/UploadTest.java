/*
 * Uploads a 200 KiB file through the applet to the fixture's server or to a scripted handler.
 * Checks the stored bytes, refusals, whether the body is chunked, and the time-out and cancel of a
 * stalled PUT.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import seltavio.eft.jclient.core.TransferStatus;

public class UploadTest {
	private AppletFixture f;
	private byte[] data = AppletFixture.bytes(200 * 1024);
	private String local;

	@Before
	public void start() throws Exception {
		f = new AppletFixture();
		local = new File(f.local, "up.bin").getPath();
		Files.write(new File(local).toPath(), data);
	}

	@After
	public void stop() {
		f.close();
	}

	@Test
	public void uploadedFileIsIdenticalAndItsCrcConfirmed() throws Exception {
		assertTrue(f.await(AppletFixture.id(f.applet.upload(local, "/up.bin")), TransferStatus.COMPLETED)
				.contains("201 Created"));
		assertArrayEquals(data, Files.readAllBytes(new File(f.root, "up.bin").toPath()));
	}

	@Test
	public void chunkedUploadWithPreemptiveAuthIsAccepted() throws Exception {
		f.applet.setPreemptiveAuth("true");
		f.await(AppletFixture.id(f.applet.uploadChunked(local, "/chunked.bin")), TransferStatus.COMPLETED);
		assertArrayEquals(data, Files.readAllBytes(new File(f.root, "chunked.bin").toPath()));
	}

	@Test
	public void refusedPathAndMissingFileFail() throws Exception {
		// A path climbing above the root maps to ACCESS_DENIED, and a missing source file maps to
		// FAILED.
		f.await(AppletFixture.id(f.applet.upload(local, "/../outside.bin")), TransferStatus.ACCESS_DENIED);
		f.await(AppletFixture.id(f.applet.DoUpload(local + ".missing", "/m.bin")), TransferStatus.FAILED);
	}

	@Test
	public void bodyIsChunkedOnlyWhenAskedAndAStalledUploadEnds() throws Exception {
		final List<String> puts = Collections.synchronizedList(new ArrayList<String>());
		// Records each PUT's path and Transfer-Encoding; /stall waits 3 s before reading the body;
		// the root answers 200 and every other path 201, with no body.
		HttpServer scripted = f.scriptedServer((HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("PUT")) {
				puts.add(path + " " + exchange.getRequestHeaders().getFirst("Transfer-Encoding"));
				if (path.equals("/stall")) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
				exchange.getRequestBody().readAllBytes();
			}
			exchange.sendResponseHeaders(path.equals("/") ? 200 : 201, -1);
			exchange.close();
		});
		try {
			// Turned off because the handler answers only with status codes.
			EFTApplet.setCRCCheckSelection("false");
			f.await(AppletFixture.id(f.applet.upload(local, "/plain")), TransferStatus.COMPLETED);
			f.await(AppletFixture.id(f.applet.uploadChunked(local, "/chunked")), TransferStatus.COMPLETED);
			// The plain upload sends no Transfer-Encoding header, while uploadChunked sends
			// chunked.
			assertEquals("[/plain null, /chunked chunked]", puts.toString());

			// 1 s against the 3 s stall forces TIMED_OUT.
			f.applet.uploadTimeoutPeriod = 1;
			f.await(AppletFixture.id(f.applet.uploadChunked(local, "/stall")), TransferStatus.TIMED_OUT);
			f.applet.uploadTimeoutPeriod = 60;
			String cancelled = AppletFixture.id(f.applet.uploadChunked(local, "/stall"));
			// Waits for the fourth PUT, the second /stall, so the cancel lands while the server is
			// holding the request.
			while (puts.size() < 4) {
				Thread.sleep(50);
			}
			assertEquals("[OK]", f.applet.cancelItem(cancelled, "true"));
			f.await(cancelled, TransferStatus.CANCELLED);
		} finally {
			scripted.stop(0);
		}
	}
}
