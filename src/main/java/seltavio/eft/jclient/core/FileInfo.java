package seltavio.eft.jclient.core;

/**
 * A local or remote file or folder as the page sees it.
 */
public class FileInfo 
{
	private String name = null;
	private String path = null;
	private boolean directory = false;
	private long size = 0;
	private long lastModified = 0;
	
	public FileInfo(String name, String path, boolean directory, long size, long lastModified)
	{
		this.name = name;
		this.path = path;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public boolean isDirectory()
	{
		return directory;
	}
	
	public long getSize()
	{
		return size;
	}
	
	/**
	 * "name|D|size|lastModified" for a folder, "name|F|size|lastModified" for a file.
	 */
	public String toString()
	{
		return toString(false);
	}
	
	/**
	 * With fullPath true, the full path stands in place of the name.
	 */
	public String toString(boolean fullPath)
	{
		return (fullPath ? path : name) + "|" + (directory ? "D" : "F") + "|" + size + "|" + lastModified;
	}
}
