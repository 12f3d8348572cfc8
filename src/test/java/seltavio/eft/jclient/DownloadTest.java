/*
 * Drives downloads of a 300 KiB file through the applet, against the fixture's server or against
 * scripted HttpServer handlers, and checks final statuses and answer texts. Each test gets a fresh
 * AppletFixture, whose constructor also sets the static CRC check back to on, so a test that turns
 * it off does not affect the next one. The download helper compares the local file with the
 * server's bytes after the wanted status is reached, so every path (resumed, skipped or fetched
 * again) must leave an identical file.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import jfileupload.transfer.client.core.TransferListener.CRCStatusType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.builtin.EFTDownload;

public class DownloadTest {
	private AppletFixture f;
	/**
	 * Random bytes seeded by their length, so every test instance holds the same 307200 bytes.
	 */
	private byte[] data = AppletFixture.bytes(300 * 1024);

	@Before
	public void start() throws Exception {
		f = new AppletFixture();
		Files.write(new File(f.root, "big.bin").toPath(), data);
	}

	@After
	public void stop() {
		f.close();
	}

	/**
	 * Downloads /big.bin to the local file name, which may hold prefix first, and answers the final status.
	 */
	private String download(String name, byte[] prefix, int status) throws Exception {
		File local = new File(f.local, name);
		if (prefix != null) {
			// Writes a partial or full local copy first, so the resume logic finds an existing
			// file to compare against.
			Files.write(local.toPath(), prefix);
		}
		String answer = f.await(AppletFixture.id(f.applet.download("/big.bin", local.getPath())), status);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		return answer;
	}

	@Test
	public void downloadedFileIsIdenticalAndItsCrcConfirmed() throws Exception {
		assertTrue(download("plain.bin", null, TransferStatus.COMPLETED).contains("HTTP/1.1 200 OK"));
	}

	@Test
	public void resumeFetchesTheRestOnlyWhenThePrefixIsTheServers() throws Exception {
		byte[] prefix = Arrays.copyOf(data, 100000);
		f.applet.setAppletProperty("resume", "xcrc");
		// These 100000 bytes match the start of the server's file, so only the rest is requested
		// and the answer shows 206.
		assertTrue(download("xcrc.bin", prefix, TransferStatus.COMPLETED).contains("206 Partial Content"));
		// The local file already equals the server's, so nothing is transferred.
		assertTrue(download("same.bin", data, TransferStatus.COMPLETED).contains("Skipping download"));
		// A prefix from another seed does not match, so the whole file comes again with 200 and
		// replaces it, as the helper's byte comparison shows.
		assertTrue(download("other.bin", AppletFixture.bytes(100000), TransferStatus.COMPLETED).contains("200 OK"));
		f.applet.setAppletProperty("resume", "true");
		assertTrue(download("true.bin", prefix, TransferStatus.COMPLETED).contains("206 Partial Content"));
	}

	@Test
	public void gzipDownloadArrivesDecompressed() throws Exception {
		f.applet.setAppletProperty("ziponfly", "gzip");
		download("gzip.bin", null, TransferStatus.COMPLETED);
		// A server may also send the compressed body's length.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(data);
		}
		// Non-GET requests get 200 with no body (length -1); GET gets a fixed Content-Length equal
		// to the gzip size, not the original 307200.
		HttpServer scripted = f.scriptedServer((HttpExchange exchange) -> {
			boolean get = exchange.getRequestMethod().equals("GET");
			exchange.sendResponseHeaders(200, get ? zipped.size() : -1);
			if (get)
				exchange.getResponseBody().write(zipped.toByteArray());
			exchange.close();
		});
		try {
			// Turned off because this handler answers every non-GET request with an empty 200.
			EFTApplet.setCRCCheckSelection("false");
			download("sized.bin", null, TransferStatus.COMPLETED);
		} finally {
			scripted.stop(0);
		}
	}

	@Test
	public void missingFileFailsWithTheServersAnswerOrItsErrorHeader() throws Exception {
		String missing = new File(f.local, "missing").getPath();
		assertTrue(f.await(AppletFixture.id(f.applet.download("/missing", missing)), TransferStatus.FAILED)
				.contains("404 Not Found"));
		// With this parameter pair, the FAILED answer carries the text of the server's
		// EftHttpError header instead of only the status line.
		f.applet.setAppletProperty("param5", "errorheader");
		f.applet.setAppletProperty("value5", "EftHttpError");
		assertTrue(f.await(AppletFixture.id(f.applet.download("/missing", missing)), TransferStatus.FAILED)
				.contains("|File+Not+Found"));
	}

	/**
	 * GET sends 1000 bytes of a body of unknown length, then nothing for 3 s, then ends it; HEAD answers by path.
	 */
	private static void stalling(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("GET")) {
			// Length 0 makes HttpServer send a chunked body of unknown length; closing the
			// exchange after the 3 s sleep ends it.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		} else if (path.equals("/locked")) {
			exchange.getResponseHeaders().set("EftHttpError", "IOR_RESTRICTED");
			exchange.sendResponseHeaders(404, -1);
		} else if (path.startsWith("/forbidden")) {
			if (path.endsWith("denied"))
				exchange.getResponseHeaders().set("EftHttpError", "Access+Denied");
			exchange.sendResponseHeaders(403, -1);
		} else {
			// The root answers 200, and any other path answers 404 with no error header.
			exchange.sendResponseHeaders(path.equals("/") ? 200 : 404, -1);
		}
		exchange.close();
	}

	@Test
	public void stalledDownloadTimesOutAndCancelStopsIt() throws Exception {
		HttpServer scripted = f.scriptedServer(DownloadTest::stalling);
		try {
			// 1 s is below the handler's 3 s stall after the first 1000 bytes, so the transfer
			// must time out.
			f.applet.downloadTimeoutPeriod = 1;
			String stalled = AppletFixture.id(f.applet.download("/stall", new File(f.local, "t").getPath()));
			f.await(stalled, TransferStatus.TIMED_OUT);
			f.applet.downloadTimeoutPeriod = 60;
			String cancelled = AppletFixture.id(f.applet.download("/stall", new File(f.local, "c").getPath()));
			// DOWNLOADING shows that the first bytes arrived, so the cancel hits a running
			// transfer.
			f.await(cancelled, TransferStatus.DOWNLOADING);
			assertEquals("[OK]", f.applet.cancelItem(cancelled, "true"));
			f.await(cancelled, TransferStatus.CANCELLED);
			// Waits past the handler's 3 s stall so both bodies end; the two statuses must not
			// change when they do.
			Thread.sleep(3500);
			f.await(stalled, TransferStatus.TIMED_OUT);
			f.await(cancelled, TransferStatus.CANCELLED);
		} finally {
			scripted.stop(0);
		}
	}

	@Test
	public void crcCheckReadsTheServersRefusals() throws Exception {
		HttpServer scripted = f.scriptedServer(DownloadTest::stalling);
		try {
			// A controller fresh from the factory still reaches the scripted server that
			// scriptedServer set as the connection.
			EFTDownload download = (EFTDownload) EFTFactory.getInstance().getDownloadTransferController();
			// These outcomes come only from the handler's non-GET branch: 404 with IOR_RESTRICTED
			// gives FILELOCKED, plain 404 and 403 with Access+Denied give UNATTAINABLE, and plain
			// 403 gives FAILED.
			assertEquals(CRCStatusType.CRC_STATUS_FILELOCKED, download.checkCRC(1L, "/locked"));
			assertEquals(CRCStatusType.CRC_STATUS_UNATTAINABLE, download.checkCRC(1L, "/missing"));
			assertEquals(CRCStatusType.CRC_STATUS_UNATTAINABLE, download.checkCRC(1L, "/forbidden/denied"));
			assertEquals(CRCStatusType.CRC_STATUS_FAILED, download.checkCRC(1L, "/forbidden"));
		} finally {
			scripted.stop(0);
		}
	}
}
