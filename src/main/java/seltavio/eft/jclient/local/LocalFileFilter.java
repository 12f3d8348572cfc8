package seltavio.eft.jclient.local;

import java.io.File;
import java.io.FileFilter;

/**
 * Decides which local files the page sees and which a compress takes: hidden files are allowed
 * until setHiddenAllowed(false).
 */
public class LocalFileFilter implements FileFilter
{
	private volatile boolean hiddenAllowed = true;
	
	public void setHiddenAllowed(boolean hiddenAllowed)
	{
		this.hiddenAllowed = hiddenAllowed;
	}
	
	public boolean accept(File file)
	{
		return hiddenAllowed || !file.isHidden();
	}
}
