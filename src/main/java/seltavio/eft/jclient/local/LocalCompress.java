package seltavio.eft.jclient.local;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zips a local folder. The source is [folder path, FileFilter or null] and the target is
 * [zip file path, Integer deflate level]. Entries are named relative to the folder with '/', and
 * folders and files both go through the filter. Linked folders are not entered.
 */
public class LocalCompress extends TransferController
{
	private final static Log log = LogFactory.getLog(LocalCompress.class);
	
	private static final int BUFFERSIZE = 64 * 1024;
	
	/**
	 * Set by cancel and cleared when a run ends, so a cancel that comes before the run starts
	 * still stops it, and the next run starts afresh.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Runs the compress on a new thread; the listeners hear how it ends.
	 */
	public void begin()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					compress();
				}
				catch (ClientException ex)
				{
					// Already reported to the listeners.
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs the compress on the caller's thread. Returns the zip File, or null once cancelled.
	 */
	public Object execute() throws ClientException
	{
		return compress();
	}
	
	/**
	 * Stops the compress at the next block; the partial zip is deleted.
	 */
	public void cancel()
	{
		cancelled = true;
	}
	
	private File compress() throws ClientException
	{
		try
		{
			return zip();
		}
		finally
		{
			cancelled = false;
		}
	}
	
	private File zip() throws ClientException
	{
		Object folderPath = get(getSource(), 0);
		Object filter = get(getSource(), 1);
		Object zipPath = get(getTarget(), 0);
		Object level = get(getTarget(), 1);
		
		if (!(folderPath instanceof String) || (((String)folderPath).length() == 0))
		{
			throw fail("FILENOTFOUND", String.valueOf(folderPath));
		}
		if (!(zipPath instanceof String) || (((String)zipPath).length() == 0))
		{
			throw fail("CANNOTCOMPRESS", String.valueOf(zipPath));
		}
		int deflateLevel = (level instanceof Number) ? ((Number)level).intValue() : Deflater.DEFAULT_COMPRESSION;
		if ((deflateLevel < Deflater.DEFAULT_COMPRESSION) || (deflateLevel > Deflater.BEST_COMPRESSION))
		{
			throw fail("INVALIDCOMPRESSLEVEL", String.valueOf(level));
		}
		
		File folder = new File((String)folderPath);
		if (!folder.exists())
		{
			throw fail("FILENOTFOUND", (String)folderPath);
		}
		if (!folder.isDirectory())
		{
			throw fail("NOTADIRECTORY", (String)folderPath);
		}
		
		File zip = new File((String)zipPath);
		List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		long total = list(folder, "", (filter instanceof FileFilter) ? (FileFilter)filter : null, zip, files, names);
		if (cancelled)
		{
			return cancelled(null, zip);
		}
		
		log.debug("compress('" + folderPath + "') " + files.size() + " entries, " + total + " bytes");
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressStarted(folderPath, total);
		}
		
		long written = 0;
		ZipOutputStream out = null;
		try
		{
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
			out.setLevel(deflateLevel);
			byte[] buffer = new byte[BUFFERSIZE];
			
			for (int i = 0; (i < files.size()) && !cancelled; i++)
			{
				File file = files.get(i);
				ZipEntry entry = new ZipEntry(names.get(i));
				entry.setTime(file.lastModified());
				
				if (file.isDirectory())
				{
					out.putNextEntry(entry);
					out.closeEntry();
					continue;
				}
				
				InputStream in = open(file, zip, out);
				try
				{
					out.putNextEntry(entry);
					int n;
					while (!cancelled && ((n = read(in, buffer, file, zip, out)) != -1))
					{
						out.write(buffer, 0, n);
						written += n;
						for (CompressListener listener : getCompressListeners())
						{
							listener.dataCompressed(n);
						}
					}
					out.closeEntry();
				}
				finally
				{
					closeQuietly(in);
				}
			}
			
			if (cancelled)
			{
				return cancelled(out, zip);
			}
			out.close();
		}
		catch (IOException ex)
		{
			log.error(ex);
			if (out != null)
			{
				closeQuietly(out);
				zip.delete();
			}
			throw fail("CANNOTCOMPRESS", (String)zipPath);
		}
		
		log.info("compress('" + folderPath + "') completed, " + written + " bytes into " + zipPath);
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressCompleted(folderPath, written);
		}
		return zip;
	}
	
	/**
	 * Adds the folder's entries below it to files and names, skipping the zip itself, and
	 * returns the total size of the files.
	 */
	private long list(File folder, String prefix, FileFilter filter, File zip, List<File> files, List<String> names) throws ClientException
	{
		File[] children = folder.listFiles(filter);
		if (children == null)
		{
			throw fail("CANNOTLISTDIRECTORY", folder.getPath());
		}
		
		long total = 0;
		for (int i = 0; (i < children.length) && !cancelled; i++)
		{
			File child = children[i];
			String name = prefix + child.getName();
			if (child.isDirectory())
			{
				files.add(child);
				names.add(name + "/");
				// A linked folder could lead back up the tree.
				if (!isLink(child))
				{
					total += list(child, name + "/", filter, zip, files, names);
				}
			}
			else if (!isSameFile(child, zip))
			{
				files.add(child);
				names.add(name);
				total += child.length();
			}
		}
		return total;
	}
	
	private InputStream open(File file, File zip, ZipOutputStream out) throws ClientException
	{
		try
		{
			return new FileInputStream(file);
		}
		catch (IOException ex)
		{
			log.error(ex);
			closeQuietly(out);
			zip.delete();
			throw fail("CANNOTCOMPRESS", file.getPath());
		}
	}
	
	private int read(InputStream in, byte[] buffer, File file, File zip, ZipOutputStream out) throws ClientException
	{
		try
		{
			return in.read(buffer);
		}
		catch (IOException ex)
		{
			log.error(ex);
			closeQuietly(out);
			zip.delete();
			throw fail("CANNOTCOMPRESS", file.getPath());
		}
	}
	
	/**
	 * Deletes the partial zip, if one was begun, and reports the cancel.
	 */
	private File cancelled(ZipOutputStream out, File zip)
	{
		if (out != null)
		{
			closeQuietly(out);
			zip.delete();
		}
		log.info("compress cancelled");
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressCancelled();
		}
		return null;
	}
	
	/**
	 * Reports the failure, or the cancel if one came first, and returns the exception to throw.
	 */
	private ClientException fail(String code, String path)
	{
		ClientException ex = new ClientException(code, path);
		if (cancelled)
		{
			log.info("compress cancelled");
			for (CompressListener listener : getCompressListeners())
			{
				listener.compressCancelled();
			}
		}
		else
		{
			log.error("compress failed: " + code + " " + path);
			for (CompressListener listener : getCompressListeners())
			{
				listener.compressFailed(ex);
			}
		}
		return ex;
	}
	
	private static Object get(List list, int i)
	{
		return ((list != null) && (list.size() > i)) ? list.get(i) : null;
	}
	
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException ex)
			{
				log.debug(ex);
			}
		}
	}
	
	private static boolean isLink(File file)
	{
		try
		{
			return Files.isSymbolicLink(file.toPath());
		}
		catch (InvalidPathException ex)
		{
			return false;
		}
	}
	
	/**
	 * True when file is the zip being written; only files of the same name are looked at.
	 */
	private static boolean isSameFile(File file, File zip)
	{
		if (!file.getName().equalsIgnoreCase(zip.getName()) || !zip.exists())
		{
			return false;
		}
		try
		{
			return Files.isSameFile(file.toPath(), zip.toPath());
		}
		catch (IOException | InvalidPathException ex)
		{
			return false;
		}
	}
}
