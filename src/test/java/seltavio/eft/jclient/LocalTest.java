/*
 * Checks the applet's local file operations on a small folder: listing, info, renaming, copying,
 * making and deleting, the error answers, and compressing to a zip with cancellation. Setup builds
 * d with a.txt of 5 bytes, .hidden of 1 byte and sub/b.bin of 50000 bytes, so folder sizes can be
 * predicted. Answers are bracketed strings: [OK] followed by fields, or ![CODE][path] on failure.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltavio.eft.jclient.core.TransferStatus;

public class LocalTest {
	private AppletFixture f;
	private File dir;
	private byte[] data = AppletFixture.bytes(50000);

	@Before
	public void start() throws Exception {
		f = new AppletFixture();
		dir = new File(f.local, "d");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(dir, ".hidden").toPath(), "h".getBytes());
		Files.write(new File(dir, "sub/b.bin").toPath(), data);
	}

	@After
	public void stop() {
		f.close();
	}

	/**
	 * Builds the expected name|F|length|lastModified or name|D|0|lastModified field; folders in a
	 * listing report size 0.
	 */
	private String info(String name) {
		File file = new File(dir, name);
		return name + "|" + (file.isDirectory() ? "D|0" : "F|" + file.length()) + "|" + file.lastModified();
	}

	@Test
	public void browsingListsThroughTheHiddenFilter() throws Exception {
		// Entries come in this order: .hidden, a.txt, sub.
		assertEquals("[OK][" + info(".hidden") + "][" + info("a.txt") + "][" + info("sub") + "]",
				f.applet.listLocal(dir.getPath()));
		assertEquals("[OK][" + info("a.txt") + "]", f.applet.infoLocal(new File(dir, "a.txt").getPath()));
		// 50006 is the recursive total 5 + 1 + 50000; the folder's own info line reports a real
		// size, unlike folders in a listing.
		assertEquals("[OK][d|D|50006|" + dir.lastModified() + "]", f.applet.infoLocalDirectory(dir.getPath()));
		assertEquals("[OK][d]", f.applet.getFolderDisplayName(dir.getPath()));
		assertTrue(f.applet.getLocalTemporaryDirectory().startsWith(
				"[OK][" + new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + "|D|0|"));
		f.applet.setLocalHiddenFilter("true");
		assertEquals("[OK][" + info("a.txt") + "][" + info("sub") + "]", f.applet.listLocal(dir.getPath()));
		// With the filter on, the single byte of .hidden drops out: 5 + 50000 = 50005.
		assertTrue(f.applet.infoLocalDirectory(dir.getPath()).startsWith("[OK][d|D|50005|"));
		// Restores the unfiltered setting the test began with.
		f.applet.setLocalHiddenFilter("false");
	}

	@Test
	public void filesAreRenamedCopiedMadeAndDeleted() throws Exception {
		String a = new File(dir, "a.txt").getPath();
		String c = new File(dir, "c.txt").getPath();
		assertEquals("[OK]", f.applet.renameLocal(a, c));
		assertEquals("[OK]", f.applet.copyLocalFile(c, a));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(a).toPath()));
		assertEquals("[OK]", f.applet.makeLocalDirectory(new File(dir, "n").getPath()));
		assertTrue(new File(dir, "n").isDirectory());
		assertEquals("[OK]", f.applet.deleteLocal(c, "false"));
		// Without the recursive flag, a non-empty folder is refused and named in the answer; with
		// the flag, the whole tree is deleted.
		assertEquals("![DIRECTORYNOTEMPTY][" + dir.getPath() + "]", f.applet.deleteLocal(dir.getPath(), "false"));
		assertEquals("[OK]", f.applet.deleteLocal(dir.getPath(), "true"));
		assertFalse(dir.exists());
	}

	@Test
	public void missingFilesAnswerErrors() throws Exception {
		String missing = new File(dir, "missing").getPath();
		assertEquals("![FILENOTFOUND][" + missing + "]", f.applet.listLocal(missing));
		assertEquals("![FILENOTFOUND][" + missing + "]", f.applet.infoLocal(missing));
		assertEquals("![FILENOTFOUND][" + missing + "]", f.applet.deleteLocal(missing, "true"));
		String a = new File(dir, "a.txt").getPath();
		// Renaming into a folder that does not exist fails and names the source path.
		assertEquals("![CANNOTRENAME][" + a + "]", f.applet.renameLocal(a, new File(missing, "a.txt").getPath()));
		assertEquals("![NOTADIRECTORY][" + new File(dir, "a.txt") + "]",
				f.applet.listLocal(new File(dir, "a.txt").getPath()));
	}

	@Test
	public void folderIsZippedThroughTheFilterAndACancelStopsIt() throws Exception {
		f.applet.setLocalHiddenFilter("true");
		// The archive is written beside d, not inside it, so it is not packed into itself.
		File zip = new File(f.local, "d.zip");
		f.await(AppletFixture.id(f.applet.compressLocalDirectory(dir.getPath(), zip.getPath(), "9")),
				TransferStatus.COMPLETED);
		f.applet.setLocalHiddenFilter("false");
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(zf.entries())) {
				names.add(e.getName());
			}
			assertArrayEquals(data, zf.getInputStream(zf.getEntry("sub/b.bin")).readAllBytes());
			assertArrayEquals("hello".getBytes(), zf.getInputStream(zf.getEntry("a.txt")).readAllBytes());
		}
		// Three entries with the filter on, and .hidden is not among them.
		assertEquals(3, names.size());
		assertFalse(names.contains(".hidden"));

		// 100 MiB so that compression lasts long enough to be seen in COMPRESSING and cancelled.
		Files.write(new File(dir, "big.bin").toPath(), AppletFixture.bytes(100 * 1024 * 1024));
		String id = AppletFixture.id(f.applet.compressLocalDirectory(dir.getPath(), zip.getPath(), "9"));
		f.await(id, TransferStatus.COMPRESSING);
		// A cancel with "false" is refused while compressing; only "true" stops it.
		assertEquals("![CANNOTCANCELITEM][9]", f.applet.cancelItem(id, "false"));
		assertEquals("[OK]", f.applet.cancelItem(id, "true"));
		f.await(id, TransferStatus.CANCELLED);
		// Gives the cancelled job time to finish; afterwards no archive exists, including the
		// complete one from the first run.
		Thread.sleep(500);
		assertFalse(zip.exists());
		// Removes the big file from the temporary folder, which close() does not delete.
		new File(dir, "big.bin").delete();
	}
}
