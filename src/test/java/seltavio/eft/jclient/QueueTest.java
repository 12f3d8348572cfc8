/*
 * Follows transfers through QueueManager's pending, in-progress and finished queues, which the
 * applet calls address as 0, 1 and 2. Also checks requeueing after a failure, and how
 * TransferStatus maps failure texts and CRC outcomes to status codes.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener.CRCStatusType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.builtin.EFTUpload;

public class QueueTest {
	private AppletFixture f;

	@Before
	public void start() throws Exception {
		f = new AppletFixture();
	}

	@After
	public void stop() {
		f.close();
	}

	@Test
	public void queuedTransferIsFollowedToTheFinishedQueue() throws Exception {
		Files.write(new File(f.root, "a.bin").toPath(), AppletFixture.bytes(1000));
		String id = AppletFixture.id(f.applet.download("/a.bin", new File(f.local, "a.bin").getPath()));
		String done = f.await(id, TransferStatus.COMPLETED);
		// The answer's second field is the 1000 bytes transferred.
		assertTrue(done, done.startsWith("[OK][1|1000|"));
		// Two manager cycles give the queue time to move the finished item into queue 2.
		Thread.sleep(2 * QueueManager.SLEEPTIME);
		assertTrue(f.applet.getQueueItems("2").contains("[" + id + "]"));
		// id() returns the bracketed field, here the size of the finished queue.
		int finished = Integer.parseInt(AppletFixture.id(f.applet.getQueueSize("2")));
		assertEquals("[OK]", f.applet.removeItemFromQueueOut(id));
		assertEquals("[OK][" + (finished - 1) + "]", f.applet.getQueueSize("2"));
		// Once removed, the item is no longer known at all.
		assertEquals("![ITEMNOTFOUND][null]", f.applet.getItemStatus(id));
	}

	@Test
	public void concurrencyPriorityCancelAndDirections() throws Exception {
		// Every transfer below hangs on a server that never answers, so items stay in progress
		// until they are cancelled or the socket closes.
		ServerSocket silent = f.silentServer();
		try {
			f.applet.setAppletProperty("queueconcurrency", "1");
			Files.write(new File(f.local, "x").toPath(), AppletFixture.bytes(10));
			String up = AppletFixture.id(f.applet.upload(new File(f.local, "x").getPath(), "/x"));
			// With concurrency 1 the upload holds the only slot, so both downloads added next stay
			// pending.
			f.await(up, TransferStatus.UPLOADING);
			QueueManager qm = QueueManager.getInstance();
			long normal = qm.add(EFTFactory.getInstance().getDownloadTransferController());
			long high = qm.add(EFTFactory.getInstance().getDownloadTransferController(), QueueManager.HIGH);
			Thread.sleep(2 * QueueManager.SLEEPTIME);
			assertEquals("[OK][1]", f.applet.getQueueSize("1"));
			// The HIGH item is listed ahead of the normal one, even though the normal one was
			// added first.
			assertEquals("[OK][" + high + "][" + normal + "]", f.applet.getQueueItems("0"));

			// A cancel with "false" is refused for an item that is already uploading.
			assertEquals("![CANNOTCANCELITEM][4]", f.applet.cancelItem(up, "false"));
			assertEquals("[OK]", f.applet.cancelAllPending());
			assertEquals("[OK][0]", f.applet.getQueueSize("0"));

			// Raising concurrency lets the new download start alongside the stuck upload.
			f.applet.setAppletProperty("queueconcurrency", "2");
			String down = AppletFixture.id(f.applet.download("/x", new File(f.local, "y").getPath()));
			f.await(down, TransferStatus.DOWNLOADING);
			assertEquals("3", f.applet.cancelAllInProgress());
			f.await(up, TransferStatus.CANCELLED);
			f.await(down, TransferStatus.CANCELLED);
		} finally {
			// Closing the silent socket ends any connection still open.
			silent.close();
		}
	}

	@Test
	public void failedUploadIsQueuedAgainUntilTheRequeueCount() throws Exception {
		f.applet.setRequeueCount("2");
		String id = AppletFixture.id(f.applet.upload(new File(f.local, "missing").getPath(), "/missing"));
		String status = "";
		// Polls for up to 10 s; with a requeue count of 2, the answer is expected to end with
		// Failure:3, one more than the count.
		for (int i = 0; i < 100 && !status.endsWith("Failure:3]"); i++) {
			Thread.sleep(100);
			status = f.applet.getItemStatus(id);
		}
		assertTrue(status, status.startsWith("[OK][" + TransferStatus.FAILED + "|") && status.endsWith("Failure:3]"));
	}

	@Test
	public void statusReportedBeforeBeginReturnsIsKept() {
		// An upload whose begin() fails before it returns.
		EFTUpload upload = new EFTUpload() {
			public void begin() {
				run();
			}
		};
		upload.setSource(Arrays.asList(new File(f.local, "missing").getPath()));
		upload.setTarget(Arrays.asList("/missing"));
		TransferStatus status = new TransferStatus(upload);
		status.begin();
		assertEquals(TransferStatus.FAILED, status.getStatus());
	}

	@Test
	public void serverErrorsAndCrcOutcomesMapToStatuses() {
		f.applet.setRequeueCount("0");
		// texts[i] is the ClientException extMessage expected to give codes[i]; the 500 status
		// line maps to plain FAILED.
		String[] texts = { "Upload+Path+Too+Long", "Access+Denied", "Max+Quota+Reached",
				"Upload+Is+Not+Allowed+By+Transfer+Limits", "Exceeded+Max+Downloads", "Unspecified_Download_Error",
				"Timed out", "HTTP/1.1 500 Internal Server Error" };
		int[] codes = { TransferStatus.TOOLONGPATH, TransferStatus.ACCESS_DENIED, TransferStatus.QUOTA_REACHED,
				TransferStatus.UPLOAD_XFER_LIMIT_EXCEEDED, TransferStatus.MAX_DOWNLOADS_EXCEEDED,
				TransferStatus.UNSPECIFIED_ERROR, TransferStatus.TIMED_OUT, TransferStatus.FAILED };
		int[] mapped = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			TransferStatus status = new TransferStatus(new EFTUpload());
			status.transferFailed(new ClientException("server error", texts[i]));
			mapped[i] = status.getStatus();
		}
		assertArrayEquals(codes, mapped);

		// Relies on CRCStatusType's declaration order and on exactly five values: the first two
		// complete normally, and the rest map to the three CRC statuses.
		CRCStatusType[] crc = CRCStatusType.values();
		int[] crcCodes = { TransferStatus.COMPLETED, TransferStatus.COMPLETED, TransferStatus.CRCFAILED,
				TransferStatus.CRCUNATTAINABLE, TransferStatus.CRCFILELOCKED };
		int[] crcMapped = new int[crc.length];
		for (int i = 0; i < crc.length; i++) {
			TransferStatus status = new TransferStatus(new EFTUpload());
			status.transferCompleted("done", crc[i]);
			crcMapped[i] = status.getStatus();
		}
		assertArrayEquals(crcCodes, crcMapped);
	}
}
