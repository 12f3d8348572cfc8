/*
 * Registers itself as both transfer and compress listener on one controller and turns those
 * callbacks into a single int status, plus byte counts, timing and an extended message. The
 * direction is fixed first by transferTriggered. transferStarted then sets UPLOADING or
 * DOWNLOADING and starts the clock, and dataRead accumulates bytes. The completion and failure
 * callbacks map CRC results or message text to a final status. Failures pass through
 * incrementFailureCount, which may switch an upload to RETRYING via mustRequeueTransfer;
 * QueueManager's run loop polls getStatus under this object's monitor and reacts to that value.
 */
package seltavio.eft.jclient.core;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.http.builtin.EFTDownload;
import seltavio.eft.jclient.http.builtin.EFTUpload;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferStatus are based on TransferListener and CompressListener events and are
 * used to describe the state of a transfer (UNKNOWN, WAITING, COMPLETED, CANCELLED, 
 * FAILED, UPLOADING, DOWNLOADING, CRCFAILED, PENDING, COMPRESSING).
 */
public class TransferStatus implements TransferListener, CompressListener
{
	private final static Log log = LogFactory.getLog(TransferStatus.class);
	
	public static final int UNKNOWN = -1;
	public static final int WAITING = 0; //Waiting to be transferred
	public static final int COMPLETED = 1; //Successful
	public static final int CANCELLED = 2; //Cancelled by the user
	public static final int FAILED = 3; //Socket IO etc
	public static final int UPLOADING = 4; //Uploading
	public static final int DOWNLOADING = 5; //Downloading
	public static final int CRCFAILED = 6; 
	public static final int CRCUNATTAINABLE = 7;
	public static final int PENDING = 8;
	public static final int COMPRESSING = 9;
	public static final int TOOLONGPATH = 10;
	public static final int SOCKET_IO = 11;
	public static final int QUOTA_REACHED = 12;
	public static final int CRCFILELOCKED = 13;
	public static final int ACCESS_DENIED = 14;
	public static final int UPLOAD_XFER_LIMIT_EXCEEDED = 15;
	public static final int DOWNLOAD_XFER_LIMIT_EXCEEDED = 16;
	public static final int MAX_UPLOADS_EXCEEDED = 17;
	public static final int MAX_DOWNLOADS_EXCEEDED = 18;
	public static final int UNSPECIFIED_ERROR = 19;
	public static final int RETRY_PENDING = 20;
	public static final int RETRYING = 34;
	public static final int TIMED_OUT = 39;
	/**
	 * The two direction values are distinct bits, so results of getXferDirNum can be OR-ed: one
	 * cancelled upload plus one cancelled download gives 1 | 2 = 3.
	 */
	public static final int UPLOAD_VAL = 1;
	public static final int DOWNLOAD_VAL = 2;
	
	private long bytesTransferred = 0;
	private long size = 0;
	/**
	 * Start timestamp in milliseconds, or -1 when not running; elapsed is only recomputed while
	 * this is positive, so after completion it keeps the last value computed.
	 */
	private long time = -1;
	private long elapsed = -1; 
	private int status = WAITING;
	private String extendedStatus = null;
	private TransferController controller = null;
	/**
	 * Starts true and only transferTriggered with a mode other than 1 clears it; nothing sets it
	 * back to true.
	 */
	private boolean isUpload = true; //ugly flag needed to support TransferTrigger event.
	private String sFileName = "unknown";
	/**
	 * Reset to 0 by every positive dataRead, so the retry limit counts failures since data last
	 * moved, not failures over the whole lifetime.
	 */
	private int nFailureCount = 0;

	/**
	 * Constructor
	 */
	public TransferStatus(TransferController tc)
	{
		// Registering here is what routes every later controller event into this object's
		// callbacks.
		this.controller = tc;
		
		//we need to listen to it's events
		tc.addTransferListener(this);
		tc.addCompressListener(this);
	
		bytesTransferred = 0;
		size = 0;
		time = -1;
		elapsed = -1; 
		status = WAITING;
		extendedStatus = null;		
	}
	
	public TransferController getController()
	{
		return controller;
	}
	
	/*
	 * Starts this upload/download.
	 */
	public void begin()
	{
		// Set before begin(), whose thread may report at once. PENDING lasts until a started
		// callback changes it, and the run loop leaves PENDING items in the active queue.
		status = PENDING;
		controller.begin();
	}
	
	public long getBytesTransferred()
	{
		return bytesTransferred;
	}
	
	public void setStatus(int n)
	{
		status = n;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getElapsedTimeInMilliseconds()
	{
		if(time > 0)
		{
			elapsed = System.currentTimeMillis() - time;
		}
		
		return elapsed;
	}
	
	/**
	 * Percentage of size: 250 of 1000 bytes gives round(25000/1000) = 25. With size 0 the float
	 * division yields NaN for 0 bytes, which rounds to 0, and Infinity for any bytes, which rounds
	 * to Integer.MAX_VALUE.
	 */
	public int getRate()
	{
		//float division, otherwise int truncation would always give 0
		return Math.round(((float)bytesTransferred*(100))/(size * 1.0f));
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public String getExtendedStatus()
	{
		return extendedStatus;
	}

	//any mode other than 1 means it's a download
	public void transferTriggered(List files, int mode)
	{
		if(mode != 1) 
		{
			isUpload = false;
		}
	}
	
	/**
	 * For a download, size is taken only while no bytes are counted, so a later started callback
	 * in the same attempt keeps the first total; prepareForRetry clears the count so a retried
	 * download reads the size again.
	 */
	public void transferStarted(Object o, long size)
	{
		if(isUpload == true)
		{
			status = UPLOADING;
			this.size = size;
		}
		else
		{
			status = DOWNLOADING;
			if(this.bytesTransferred == 0)
				this.size = size;
		}		
		time = System.currentTimeMillis();
		elapsed = 0;
	}
	
	/**
	 * Zero and negative counts, such as -1 at end of stream, are ignored and do not reset the
	 * failure count.
	 */
	public void dataRead(long n)
	{
		if (n>0)
		{
			nFailureCount = 0;
			bytesTransferred += n;
		}
	}
	
	public void transferCancelled()
	{
		status = CANCELLED;
		time = -1;
	}

	/**
	 * CRC_STATUS_NULL and CRC_STATUS_SUCCESSFUL both mean success; any value not named here
	 * becomes CRCFAILED, which only counts as a failure when the applet requires CRC.
	 */
	public void transferCompleted(Object xmlStatus, CRCStatusType crcStatus)
	{
		if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_NULL)
		{
			status = COMPLETED;
		}
		else if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_SUCCESSFUL)
		{
			status = COMPLETED;
		}
		else if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE)
		{
			status = CRCUNATTAINABLE;
		}
		else if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_FILELOCKED)
		{
			status = CRCFILELOCKED;
		}
		else
		{
			status = CRCFAILED;
		}
		time = -1;
		// The cast throws ClassCastException if the status object is not a String or null.
		extendedStatus = (String)xmlStatus;
		
		if (EFTApplet.isCRCRequired())
		{
			if((status == CRCFAILED))
			{
				incrementFailureCount();
			}
		}
	}
	
	/**
	 * Locks this object, the same monitor QueueManager holds while reading the status, so RETRYING
	 * is set atomically with respect to that check; a download keeps its failure status and is
	 * later moved out as finished.
	 */
	private void incrementFailureCount()
	{
		synchronized(this)
		{
			nFailureCount++;
			if (mustRequeueTransfer()==true)
			{
				//only uploads are retried automatically
				if (isUpload==true)
					status = RETRYING;
			}
		}
	}
	
	/**
	 * A null or empty array leaves the status unchanged; otherwise byte 0 equal to 1 means
	 * success, and byte 1 picks CRCUNATTAINABLE (1), CRCFILELOCKED (2) or CRCFAILED.
	 */
	public void transferCompleted(Object xmlStatus, byte[] crcStatus)
	{
		if((crcStatus != null) && (crcStatus.length > 0))
		{
			if(crcStatus[0] == 1)
			{
				status = COMPLETED;
			}
			else
			{
				if (crcStatus[1] == 1)
					status = CRCUNATTAINABLE;
				else if (crcStatus[1] == 2)
					status = CRCFILELOCKED;
				else																												
					status = CRCFAILED;
			}
		}
		
		time = -1;
		extendedStatus = (String)xmlStatus;
		
		if (EFTApplet.isCRCRequired())
		{
			if((status == CRCFAILED))
			{
				incrementFailureCount();
			}
		}
	}	
	
	public void transferDone(java.util.List l)
	{}
	
	/**
	 * Message substrings are tested in order and the first match wins; a SocketIO message or no
	 * match stays FAILED. Only FAILED is retried, so a "Timed out" failure becomes TIMED_OUT and
	 * is never requeued even with a positive requeue count.
	 */
	public void transferFailed(ClientException e)
	{
		time = -1;
		extendedStatus = null;
		
		if (null!=e)
		{
			extendedStatus = e.getExtMessage();
		}
		
		status = FAILED;
		if(extendedStatus != null)
		{
			if(extendedStatus.indexOf("Upload+Path+Too+Long") != -1)
			{
				status = TOOLONGPATH;
			}
			else if(extendedStatus.indexOf("Access+Denied") != -1)
			{
				status = ACCESS_DENIED;
			}
			else if (extendedStatus.indexOf("SocketIO")!=-1)
			{
				status = FAILED;
			}
			else if (extendedStatus.indexOf("Max+Quota+Reached")!=-1)
			{
				status = QUOTA_REACHED;
			}
			else if (extendedStatus.indexOf("Upload+Is+Not+Allowed+By+Transfer+Limits")!=-1)
			{
				status = UPLOAD_XFER_LIMIT_EXCEEDED;
			}
			else if (extendedStatus.indexOf("Download+Is+Not+Allowed+By+Transfer+Limits")!=-1)
			{
				status = DOWNLOAD_XFER_LIMIT_EXCEEDED;
			}
			else if (extendedStatus.indexOf("Exceeded+Max+Uploads")!=-1)
			{
				status = MAX_UPLOADS_EXCEEDED;
			}
			else if (extendedStatus.indexOf("Exceeded+Max+Downloads")!=-1)
			{
				status = MAX_DOWNLOADS_EXCEEDED;
			}
			else if ((extendedStatus.indexOf("Unspecified_Upload_Error")!=-1)||(extendedStatus.indexOf("Unspecified_Download_Error")!=-1))
			{
				status = UNSPECIFIED_ERROR;
			}
			else if (extendedStatus.indexOf("Timed out")!=-1)
			{
				status = TIMED_OUT;
			}
			log.debug("transferFailed() extendedStatus is not null");
		}	
		else
		{
			log.debug("transferFailed() extendedStatus=null");
		}
		
		incrementFailureCount();
	}

	/**
	 * Reuses size and the byte counter for compression progress, but dataCompressed does nothing,
	 * so the counter stays 0 and getRate reports 0 until compression ends.
	 */
	public void compressStarted(Object source, long totalBytesToCompress)
	{
		this.size = totalBytesToCompress;
		this.bytesTransferred = 0;
		status = COMPRESSING;		
		time = System.currentTimeMillis();
		elapsed = 0;		
	}
	
	public void dataCompressed(long bytesCompressed)
	{
	}
	
	public void compressCompleted(Object source, long totalBytesCompressed)
	{
		this.status = COMPLETED;
		time = -1;
	}
	
	public void compressCancelled()
	{
		this.status = CANCELLED;
		time = -1;
	}
	
	public void compressFailed(ClientException e)
	{
		this.status = FAILED;
		time = -1;
		this.extendedStatus = e.getExtMessage();
	}
	
	/**
	 * Pipe-separated status, bytes, elapsed and size, then the extended message and "Failure:n"
	 * with no separator, e.g. "4|2048|1500|4096|" for a half-sent upload. Reading the elapsed time
	 * also refreshes the stored value.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append(status);
		ret.append("|");
		ret.append(getBytesTransferred());
		ret.append("|");
		ret.append(getElapsedTimeInMilliseconds());
		ret.append("|");
		ret.append(getSize());
		ret.append("|");
		
		if (null!=getExtendedStatus())
			ret.append(getExtendedStatus());

		if (nFailureCount>0)
			ret.append("Failure:"+Integer.toString(nFailureCount));
		
		return ret.toString();
	}

	
	/**
	 * The failure count is incremented before this runs, so with an auto-requeue count of 3 the
	 * first three consecutive failures return true and the fourth returns false.
	 */
	public boolean mustRequeueTransfer()
	{
		// Besides giving the answer, this records the file name for the two known controller
		// types. It returns false whenever the auto-requeue count is 0 or less.
		boolean bRequeue = false;
		
		boolean isFailure = false;
		
		//Socket IO failure
		if(status == FAILED)
			isFailure = true;
		//CRCFailure only if CRC required
		else if ((status == CRCFAILED)&&(EFTApplet.isCRCRequired()))
			isFailure = true;
		
		int nCnt = EFTApplet.getAutoRequeueCnt();
		if ((nCnt>0)&&(true == isFailure))
		{
			String msg = "";
			
			if (controller instanceof EFTUpload)
			{
				sFileName = ((EFTUpload)controller).getFileName();
			}
			else if (controller instanceof EFTDownload)
			{
				sFileName = ((EFTDownload)controller).getFileName();
			}
			else
			{
				msg = "toString() Unknown controller type "+controller.getClass().getName()+" handled.";
				log.debug(msg);
			}

			//nFailureCount is incremented after the upload is done and at the
			//time of transferFailed() method. Hence first condition.
			if (nFailureCount<=nCnt)
			{
				if (status == FAILED)
					msg = " #### mustRequeueTransfer() FAILED, retrying ";
				else
					msg = " #### mustRequeueTransfer() CRCFAILED, retrying ";
				
				msg += (isUpload?"upload":"download");
				log.debug(msg);
				
				bRequeue = true;
			}
		}
		
		return bRequeue;
	}
	
	public int getFailureCount()
	{
		return nFailureCount;
	}
	
	/**
	 * Called by QueueManager as it marks the item RETRY_PENDING, so progress restarts from 0 and a
	 * download takes its size afresh.
	 */
	public void prepareForRetry()
	{
		//bytes read, so far
		bytesTransferred = 0;
	}
	
	public int getXferDirNum()
	{
		return (isUpload?UPLOAD_VAL:DOWNLOAD_VAL);
	}
	
	/**
	 * Stays "unknown" until mustRequeueTransfer records a name on a failure eligible for retry.
	 */
	public String getFileName()
	{
		return sFileName;
	}
}
