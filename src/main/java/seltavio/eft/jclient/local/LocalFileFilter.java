package seltavio.eft.jclient.local;

import java.io.File;
import java.io.FileFilter;

/**
 * Decides which local files the page sees and which a compress takes: hidden files are allowed
 * until setHiddenAllowed(false).
 */
public class LocalFileFilter implements FileFilter
{
	/**
	 * Volatile because a compress thread reads it while the page may change it.
	 */
	private volatile boolean hiddenAllowed = true;
	
	public void setHiddenAllowed(boolean hiddenAllowed)
	{
		this.hiddenAllowed = hiddenAllowed;
	}
	
	/**
	 * False only for a hidden file (File.isHidden) while hidden files are not allowed.
	 */
	public boolean accept(File file)
	{
		if (!hiddenAllowed && file.isHidden())
		{
			return false;
		}
		
		return true;
	}
}
