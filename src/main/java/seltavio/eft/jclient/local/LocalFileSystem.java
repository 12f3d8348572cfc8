package seltavio.eft.jclient.local;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The file jobs that the page runs on the local machine. Every failure is a ClientException whose
 * message is an upper-case code and whose extended message is the path concerned.
 */
public class LocalFileSystem implements FileSystem
{
	private final static Log log = LogFactory.getLog(LocalFileSystem.class);
	
	/**
	 * Decides what listDirectory and infoDirectory see.
	 */
	private LocalFileFilter fileFilter = null;
	
	public void setFileFilter(LocalFileFilter fileFilter)
	{
		this.fileFilter = fileFilter;
	}
	
	public LocalFileFilter getFileFilter()
	{
		return fileFilter;
	}
	
	/**
	 * The entries that pass the filter as FileInfo items, by name. Folders have size 0.
	 */
	public List listDirectory(String dir) throws ClientException
	{
		File[] files = listFiles(getDirectory(dir));
		Arrays.sort(files);
		
		List ret = new EFTArrayList();
		for (int i = 0; i < files.length; i++)
		{
			ret.add(toFileInfo(files[i]));
		}
		return ret;
	}
	
	/**
	 * The roots of the local file systems.
	 */
	public List listRoots() throws ClientException
	{
		List ret = new EFTArrayList();
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++)
		{
			ret.add(toFileInfo(roots[i]));
		}
		return ret;
	}
	
	public FileInfo getHomeDirectory() throws ClientException
	{
		return toFileInfo(getDirectory(System.getProperty("user.home")));
	}
	
	/**
	 * The folder that a file chooser opens first (the user's documents on Windows).
	 */
	public FileInfo getDefaultDirectory() throws ClientException
	{
		return toFileInfo(FileSystemView.getFileSystemView().getDefaultDirectory());
	}
	
	public FileInfo getTemporaryDirectory() throws ClientException
	{
		return toFileInfo(getDirectory(System.getProperty("java.io.tmpdir")));
	}
	
	/**
	 * A file, or a folder with size 0.
	 */
	public FileInfo info(String file) throws ClientException
	{
		return toFileInfo(getExisting(file));
	}
	
	/**
	 * A folder whose size is the total size of the files below it, through the filter.
	 */
	public FileInfo infoDirectory(String dir) throws ClientException
	{
		File folder = getDirectory(dir);
		return new FileInfo(getName(folder), folder.getAbsolutePath(), true, sizeOf(folder), folder.lastModified());
	}
	
	/**
	 * The name that the system shows for the folder, e.g. "Local Disk (C:)".
	 */
	public String getFolderDisplayName(String dir) throws ClientException
	{
		return FileSystemView.getFileSystemView().getSystemDisplayName(getExisting(dir));
	}
	
	public void rename(String oldfile, String newfile) throws ClientException
	{
		if (!getExisting(oldfile).renameTo(new File(newfile)))
		{
			throw new ClientException("CANNOTRENAME", oldfile);
		}
	}
	
	/**
	 * Copies a file's bytes, replacing newfile.
	 */
	public void copyFile(String oldfile, String newfile) throws ClientException
	{
		try
		{
			Files.copy(getExisting(oldfile).toPath(), new File(newfile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException ex)
		{
			log.error(ex);
			throw new ClientException("CANNOTCOPY", oldfile);
		}
	}
	
	/**
	 * A folder that is not empty goes only with force, and then with everything below it.
	 */
	public void delete(String file, boolean force) throws ClientException
	{
		File target = getExisting(file);
		String[] children = target.list();
		if (children != null && children.length > 0 && !force)
		{
			throw new ClientException("DIRECTORYNOTEMPTY", file);
		}
		deleteTree(target);
	}
	
	/**
	 * Makes one folder; its parent must exist.
	 */
	public void makeDirectory(String dir) throws ClientException
	{
		if (!new File(dir).mkdir())
		{
			throw new ClientException("CANNOTMAKEDIRECTORY", dir);
		}
	}
	
	/**
	 * An existing file or folder, or FILENOTFOUND.
	 */
	private File getExisting(String path) throws ClientException
	{
		File file = new File(path);
		if (!file.exists())
		{
			throw new ClientException("FILENOTFOUND", path);
		}
		return file;
	}
	
	/**
	 * An existing folder, or FILENOTFOUND or NOTADIRECTORY.
	 */
	private File getDirectory(String path) throws ClientException
	{
		File folder = getExisting(path);
		if (!folder.isDirectory())
		{
			throw new ClientException("NOTADIRECTORY", path);
		}
		return folder;
	}
	
	/**
	 * The folder's entries that pass the filter, or CANNOTLISTDIRECTORY.
	 */
	private File[] listFiles(File folder) throws ClientException
	{
		File[] files = folder.listFiles(fileFilter);
		if (files == null)
		{
			throw new ClientException("CANNOTLISTDIRECTORY", folder.getPath());
		}
		return files;
	}
	
	private long sizeOf(File folder) throws ClientException
	{
		long total = 0;
		File[] files = listFiles(folder);
		for (int i = 0; i < files.length; i++)
		{
			total += files[i].isDirectory() ? sizeOf(files[i]) : files[i].length();
		}
		return total;
	}
	
	private void deleteTree(File file) throws ClientException
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			deleteTree(files[i]);
		}
		if (!file.delete())
		{
			throw new ClientException("CANNOTDELETE", file.getPath());
		}
	}
	
	private static FileInfo toFileInfo(File file)
	{
		boolean directory = file.isDirectory();
		return new FileInfo(getName(file), file.getAbsolutePath(), directory, directory ? 0 : file.length(), file.lastModified());
	}
	
	/**
	 * A root has no name, so its path stands in.
	 */
	private static String getName(File file)
	{
		String name = file.getName();
		return (name.length() > 0) ? name : file.getPath();
	}
}
