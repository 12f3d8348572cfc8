package seltavio.eft.jclient.local;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zips a local folder. The source is [folder path, FileFilter] and the target is [zip file path,
 * Integer deflate level]. Entries are named relative to the folder with '/', and folders and
 * files both go through the filter.
 */
public class LocalCompress extends TransferController implements Runnable
{
	private final static Log log = LogFactory.getLog(LocalCompress.class);
	
	private static final int BUFFERSIZE = 8192;
	
	private volatile boolean cancelled = false;
	
	/**
	 * Runs the compress on a new thread; the listeners hear how it ends.
	 */
	public void begin()
	{
		new Thread(this).start();
	}
	
	public void run()
	{
		try
		{
			execute();
		}
		catch (ClientException ex)
		{
			// Already reported to the listeners.
		}
	}
	
	/**
	 * Stops the compress at the next block; the partial zip is deleted.
	 */
	public void cancel()
	{
		cancelled = true;
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressCancelled();
		}
		log.info("Compress cancelled");
	}
	
	/**
	 * Runs the compress on the caller's thread.
	 * 
	 * @return the zip file, or null once cancelled
	 */
	public Object execute() throws ClientException
	{
		// The flag is reset so a cancel from an earlier run does not stop this one.
		cancelled = false;
		String folderPath = (String)getSource().get(0);
		FileFilter filter = (FileFilter)getSource().get(1);
		String zipPath = (String)getTarget().get(0);
		File folder = new File(folderPath);
		File zip = new File(zipPath);
		
		if (!folder.isDirectory())
		{
			throw failed(new ClientException("FILENOTFOUND", folderPath));
		}
		
		List<File> files = new ArrayList<File>();
		long total = list(folder, filter, files);
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressStarted(folderPath, total);
		}
		
		long written = 0;
		try
		{
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try
			{
				out.setLevel(((Integer)getTarget().get(1)).intValue());
				byte[] buf = new byte[BUFFERSIZE];
				for (Iterator<File> i = files.iterator(); i.hasNext() && !cancelled;)
				{
					File file = i.next();
					String name = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
					if (file.isDirectory())
					{
						out.putNextEntry(new ZipEntry(name + "/"));
						continue;
					}
					out.putNextEntry(new ZipEntry(name));
					InputStream in = new FileInputStream(file);
					try
					{
						int n;
						while (!cancelled && (n = in.read(buf)) > 0)
						{
							out.write(buf, 0, n);
							written += n;
							for (CompressListener listener : getCompressListeners())
							{
								listener.dataCompressed(n);
							}
						}
					}
					finally
					{
						in.close();
					}
					out.closeEntry();
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException ex)
		{
			log.error(ex);
			zip.delete();
			throw failed(new ClientException("CANNOTCOMPRESS", zipPath));
		}
		
		if (cancelled)
		{
			zip.delete();
			return null;
		}
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressCompleted(folderPath, written);
		}
		log.info("Compress completed : " + zipPath);
		return zip;
	}
	
	/**
	 * Adds the folders and files below folder that pass the filter, and returns the files' total size.
	 */
	private long list(File folder, FileFilter filter, List<File> files) throws ClientException
	{
		File[] children = folder.listFiles(filter);
		if (children == null)
		{
			throw failed(new ClientException("CANNOTLISTDIRECTORY", folder.getPath()));
		}
		long total = 0;
		for (int i = 0; i < children.length; i++)
		{
			files.add(children[i]);
			total += children[i].isDirectory() ? list(children[i], filter, files) : children[i].length();
		}
		return total;
	}
	
	private ClientException failed(ClientException ex)
	{
		log.error("Compress failed : " + ex.getMessage() + " " + ex.getExtMessage());
		for (CompressListener listener : getCompressListeners())
		{
			listener.compressFailed(ex);
		}
		return ex;
	}
}
