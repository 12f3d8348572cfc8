package seltavio.eft.jclient.local;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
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
	 * Decides what listDirectory and infoDirectory see. Null lets everything through.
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
	 * The entries that pass the filter as FileInfo items, folders first, then by name ignoring
	 * case. Folders have size 0.
	 */
	public List listDirectory(String dir) throws ClientException
	{
		File[] files = listFiles(getDirectory(dir));
		
		FileInfo[] infos = new FileInfo[files.length];
		for (int i = 0; i < files.length; i++)
		{
			infos[i] = toFileInfo(files[i]);
		}
		
		Arrays.sort(infos, new Comparator<FileInfo>()
		{
			public int compare(FileInfo a, FileInfo b)
			{
				if (a.isDirectory() != b.isDirectory())
				{
					return a.isDirectory() ? -1 : 1;
				}
				int ret = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
				return (ret != 0) ? ret : a.getName().compareTo(b.getName());
			}
		});
		
		List ret = new EFTArrayList();
		ret.addAll(Arrays.asList(infos));
		return ret;
	}
	
	/**
	 * The roots of the local file systems, each named by its path ("/", "C:\").
	 */
	public List listRoots() throws ClientException
	{
		List ret = new EFTArrayList();
		File[] roots = File.listRoots();
		if (roots != null)
		{
			for (int i = 0; i < roots.length; i++)
			{
				ret.add(toFileInfo(roots[i]));
			}
		}
		return ret;
	}
	
	/**
	 * The folder of the user.home property.
	 */
	public FileInfo getHomeDirectory() throws ClientException
	{
		return toFileInfo(getDirectory(System.getProperty("user.home")));
	}
	
	/**
	 * The folder that a file chooser opens first (the user's documents on Windows).
	 */
	public FileInfo getDefaultDirectory() throws ClientException
	{
		File dir = null;
		try
		{
			dir = FileSystemView.getFileSystemView().getDefaultDirectory();
		}
		catch (RuntimeException ex)
		{
			log.error(ex);
		}
		
		if (dir == null)
		{
			throw new ClientException("FILENOTFOUND", "");
		}
		return toFileInfo(getDirectory(dir.getPath()));
	}
	
	/**
	 * The folder of the java.io.tmpdir property.
	 */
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
	 * A folder whose size is the total size of the files below it, through the filter. Linked
	 * folders are not entered.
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
		File folder = getExisting(dir);
		String ret = null;
		try
		{
			ret = FileSystemView.getFileSystemView().getSystemDisplayName(folder);
		}
		catch (RuntimeException ex)
		{
			log.error(ex);
		}
		
		if ((ret == null) || (ret.length() == 0))
		{
			ret = getName(folder);
		}
		return ret;
	}
	
	/**
	 * Fails with FILEEXISTS when newfile is another file or folder that already exists.
	 */
	public void rename(String oldfile, String newfile) throws ClientException
	{
		File source = getExisting(oldfile);
		File target = toFile(newfile, "CANNOTRENAME");
		
		// On a case-insensitive disk "a.txt" to "A.txt" finds the same file, which is no conflict.
		if (target.exists() && !isSameFile(source, target))
		{
			throw new ClientException("FILEEXISTS", newfile);
		}
		
		if (!source.renameTo(target))
		{
			throw new ClientException("CANNOTRENAME", oldfile);
		}
	}
	
	/**
	 * Copies a file's bytes, replacing newfile when it is a file.
	 */
	public void copyFile(String oldfile, String newfile) throws ClientException
	{
		File source = getExisting(oldfile);
		if (source.isDirectory())
		{
			throw new ClientException("NOTAFILE", oldfile);
		}
		
		File target = toFile(newfile, "CANNOTCOPY");
		if (target.isDirectory())
		{
			throw new ClientException("CANNOTCOPY", newfile);
		}
		
		try
		{
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException | InvalidPathException ex)
		{
			log.error(ex);
			throw new ClientException("CANNOTCOPY", oldfile);
		}
	}
	
	/**
	 * A folder that is not empty goes only with force, and then with everything below it, hidden
	 * or not. A link is deleted, never what it points to.
	 */
	public void delete(String file, boolean force) throws ClientException
	{
		File target = getExisting(file);
		
		if (target.isDirectory() && !isLink(target))
		{
			File[] files = target.listFiles();
			if (files == null)
			{
				throw new ClientException("CANNOTDELETE", file);
			}
			if ((files.length > 0) && !force)
			{
				throw new ClientException("DIRECTORYNOTEMPTY", file);
			}
			for (int i = 0; i < files.length; i++)
			{
				deleteTree(files[i]);
			}
		}
		
		if (!target.delete())
		{
			throw new ClientException("CANNOTDELETE", file);
		}
	}
	
	/**
	 * Makes one folder; its parent must exist.
	 */
	public void makeDirectory(String dir) throws ClientException
	{
		File folder = toFile(dir, "CANNOTMAKEDIRECTORY");
		if (folder.exists())
		{
			throw new ClientException("FILEEXISTS", dir);
		}
		if (!folder.mkdir())
		{
			throw new ClientException("CANNOTMAKEDIRECTORY", dir);
		}
	}
	
	/**
	 * A File for path, or code when the path is null or empty.
	 */
	private File toFile(String path, String code) throws ClientException
	{
		if ((path == null) || (path.length() == 0))
		{
			throw new ClientException(code, String.valueOf(path));
		}
		return new File(path);
	}
	
	/**
	 * An existing file, folder or link, or FILENOTFOUND.
	 */
	private File getExisting(String path) throws ClientException
	{
		File file = toFile(path, "FILENOTFOUND");
		if (!file.exists() && !isLink(file))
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
	
	/**
	 * The total size of the files below the folder, through the filter.
	 */
	private long sizeOf(File folder) throws ClientException
	{
		long total = 0;
		File[] files = listFiles(folder);
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				// A linked folder could lead back up the tree.
				if (!isLink(files[i]))
				{
					total += sizeOf(files[i]);
				}
			}
			else
			{
				total += files[i].length();
			}
		}
		return total;
	}
	
	/**
	 * Deletes a file, link or folder with everything below it.
	 */
	private void deleteTree(File file) throws ClientException
	{
		if (file.isDirectory() && !isLink(file))
		{
			File[] files = file.listFiles();
			if (files == null)
			{
				throw new ClientException("CANNOTDELETE", file.getPath());
			}
			for (int i = 0; i < files.length; i++)
			{
				deleteTree(files[i]);
			}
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
	
	private static boolean isSameFile(File a, File b)
	{
		try
		{
			return Files.isSameFile(a.toPath(), b.toPath());
		}
		catch (IOException | InvalidPathException ex)
		{
			return false;
		}
	}
}
