package seltavio.eft.jclient.core;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;

/**
 * The file jobs that the page runs on the local machine or on the server.
 */
public interface FileSystem 
{
	/**
	 * The folder's entries as FileInfo items.
	 */
	public List listDirectory(String dir) throws ClientException;
	
	public void rename(String oldfile, String newfile) throws ClientException;
	
	public void copyFile(String oldfile, String newfile) throws ClientException;
	
	/**
	 * A folder that is not empty goes only with force.
	 */
	public void delete(String file, boolean force) throws ClientException;
	
	public FileInfo info(String file) throws ClientException;
	
	public void makeDirectory(String dir) throws ClientException;
}
