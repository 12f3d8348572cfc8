/*
 * Checks that page parameters set queue concurrency, time-outs and log level when the applet
 * starts, and that a page whose start check fails leaves every call refused.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import seltavio.eft.jclient.core.QueueManager;
import standin.BrowserHost;

public class StartTest {
	@Test
	public void pageParametersReachTheQueueAndTheTransfers() throws Exception {
		AppletFixture f = new AppletFixture("queueconcurrency", "3", "download_timeout_period", "7",
				"upload_timeout_period", "9", "verbosemode", "none");
		try {
			assertEquals(3, QueueManager.getInstance().getConcurrency());
			assertEquals(7, f.applet.downloadTimeoutPeriod);
			assertEquals(9, f.applet.uploadTimeoutPeriod);
			// verbosemode none sets the simple-log level of the seltavio logger to fatal.
			assertEquals("fatal", System.getProperty("org.apache.commons.logging.simplelog.log.seltavio"));
			assertEquals("SeltaVio EFT Applet 1.4.1/JFileUpload 2.8 Build BETA.001", f.applet.getVersion());
		} finally {
			f.close();
		}
	}

	@Test
	public void pageWithoutMatchingSignatureIsRefused() throws Exception {
		Properties page = new Properties();
		page.setProperty("codebase", "http://127.0.0.1/");
		page.setProperty("hostsignature", "0123");
		// The start result is only visible in what is printed, so stdout is captured and then
		// restored even if start throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		EFTApplet applet;
		try {
			applet = BrowserHost.start(page);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("appletLoaded(false)"));
		// Unlike the fixture, nothing forces m_bInitialized here, so each call answers with this
		// refusal.
		String refused = "![-1][Web Transfer Client is not properly initialized.]";
		assertEquals(refused, applet.listLocal("/"));
		assertEquals(refused, applet.download("/a", "/tmp/a"));
		assertEquals(refused, applet.upload("/tmp/a", "/a"));
	}
}
