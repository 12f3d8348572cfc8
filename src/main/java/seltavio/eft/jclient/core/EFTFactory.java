package seltavio.eft.jclient.core;

import seltavio.eft.jclient.http.builtin.EFTCommand;
import seltavio.eft.jclient.http.builtin.EFTDownload;
import seltavio.eft.jclient.http.builtin.EFTHTTPTransfer;
import seltavio.eft.jclient.http.builtin.EFTUpload;
import seltavio.eft.jclient.local.LocalCompress;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.upload.client.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that creates a fresh controller for each job, configured from the applet's settings.
 */
public class EFTFactory 
{
	private final static Log log = LogFactory.getLog(EFTFactory.class);
	
	private static EFTFactory instance = null;
	
	private Conf conf = null;
	
	private EFTFactory()
	{
	}
	
	public synchronized static EFTFactory getInstance()
	{
		if(instance == null)
		{
			instance = new EFTFactory();
		}
		return instance;
	}
	
	/**
	 * Keeps the applet's configuration, which every controller made afterwards reads.
	 */
	public void setDependentFactory(Conf conf)
	{
		this.conf = conf;
	}
	
	public TransferController getUploadTransferController()
	{
		return configure(new EFTUpload());
	}
	
	public TransferController getDownloadTransferController()
	{
		return configure(new EFTDownload());
	}
	
	public TransferController getCompressTransferController()
	{
		return new LocalCompress();
	}
	
	public TransferController getLogoutTransferController()
	{
		return getCommandTransferController("POST", "/logout");
	}
	
	/**
	 * A request of the given method on path, run by execute().
	 */
	public EFTCommand getCommandTransferController(String method, String path)
	{
		return (EFTCommand)configure(new EFTCommand(method, path));
	}
	
	private EFTHTTPTransfer configure(EFTHTTPTransfer transfer)
	{
		transfer.setConf(conf);
		try
		{
			transfer.init();
		}
		catch(ClientException e)
		{
			// Only an unusable url setting fails here; the transfer then has no server to reach.
			log.error("Cannot initialize the transfer : " + e.getMessage());
		}
		return transfer;
	}
}
