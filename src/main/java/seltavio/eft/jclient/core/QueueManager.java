package seltavio.eft.jclient.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that moves each transfer through three maps keyed by Long id: queuein (pending), queue
 * (active, at most maxQueueSize entries) and queueout (finished). All three are TreeMaps, so
 * iteration runs in ascending id order, which is also start order.
 */
public class QueueManager implements Runnable 
{	
	private final static Log log = LogFactory.getLog(QueueManager.class);
	
	public static int SLEEPTIME = 500;
	public static int HIGH = 1;
	public static int NORMAL = 0;

	public static int QUEUEIN = 0;
	public static int QUEUE = 1;
	public static int QUEUEOUT = 2;

	public static int CONCURRENT_XFERS_DEFAULT = 10;
	public static int MAXSEQ = 1000;
	
	private static QueueManager instance 	= null;
	/**
	 * Starts at MAXSEQ so that the first add wraps it to 0.
	 */
	private int seq 												= MAXSEQ;
	private Map queue 											= null;
	private int maxQueueSize 								= CONCURRENT_XFERS_DEFAULT;
	private Map queuein 										= null;
	private Map queueout 										= null;
	/**
	 * True while no worker thread runs. getInstance clears it and starts one. Setting it true ends
	 * the run loop after its current pass.
	 */
	private volatile boolean destroy 						= true;
	private int cleanCount 									= 0;
	private int retryDelayMs 								= 5*1000; //default, thread sleeps for 5 secs

	/**
	 * Keeps track of all transfers in progress.
	 */
	private QueueManager()
	{
		//queue used TreeMap so that it is sorted based on long, our "id" will be a long
		queue = Collections.synchronizedMap(new TreeMap());
		queuein = Collections.synchronizedMap(new TreeMap());
		queueout = Collections.synchronizedMap(new TreeMap());	
	}
	
	
	//singleton
	public synchronized static QueueManager getInstance()
	{
		if(instance == null)
		{
			instance = new QueueManager();
		}
		
		//start thread
		if(instance.getDestroy())
		{
			// Must be cleared before the thread starts, or run() would still see destroy true and
			// exit at once.
			instance.setDestroy(false);
			instance.startThread();
		}
		
		return instance;		
	}
	
	/**
	 * Defines then concurrency of the client at any given time.
	 */
	public synchronized void setConcurrency(int maxQueueSize)
	{
		// Zero or negative restores the default of 10. The run loop reads the new limit on its
		// next pass, and lowering it stops nothing already running.
		if (maxQueueSize>0)
			this.maxQueueSize = maxQueueSize;
		else
			this.maxQueueSize = CONCURRENT_XFERS_DEFAULT;
	}
	
	/**
	 * Defines then delay of the client for retrying failed transfers.
	 */
	public synchronized void setRetryDelay(int delaySecs)
	{
		// Zero or negative is ignored and the previous delay stays. Otherwise seconds become
		// milliseconds, e.g. 3 becomes 3000.
		if (delaySecs>0)
			this.retryDelayMs = delaySecs * 1000;
	}
	/**
	 * Get the concurrency of the client.
	 */
	public int getConcurrency()
	{
		return this.maxQueueSize;
	}	
	
	/**
	 * Starts the thread.
	 */
	private void startThread()
	{
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Given a transfer controller and it's priority (high or normal) we will create a tranfer status, store
	 * it and return it's "id" which is a long of System.currentMillis*1000 + sequence value.
	 */
	public synchronized long add(TransferController tc , int priority)
	{
		// Iterating a synchronizedMap or its views requires holding the map's own lock, hence the
		// synchronized blocks on the maps throughout this class.
		synchronized(queuein)
		{
			//turns controller into TransferStatus, remember TransferStatus is an event
			TransferStatus status = new TransferStatus(tc);
			
			//initial timestamp, shifted by 3 decimal digits to leave room
			//for the sequence value
			long id = System.currentTimeMillis()*1000;
			
			//increase seq
			seq++;
			
			//check to see if we have exceeded bounds
			if(seq >= MAXSEQ)
			{
				// seq stays in 0..999, so it fits in the three digits freed by the *1000 above.
				// For example, 5000 ms with seq 7 gives id 5,000,007. Ids stay distinct while
				// fewer than 1000 adds fall in one millisecond.
				seq = 0;
			}
			
			//add seq to id
			id = id + seq;
			
			//if this is a high priority item, subtract a huge value from the id
			//this way it comes up first in our list, also we subtract from 
			//the id at this point and store this as Long instead. We did not do
			//this earlier because we need the seq value which is unmodified in the
			//id for the item to be sorted in the map correctly.
			if(priority == HIGH)
			{
				// 10,000,000 equals 10,000 ms once shifted, so a HIGH item sorts ahead of NORMAL
				// items added up to about ten seconds before it. The shifted id is the one
				// returned, and callers must use it for every later lookup.
				id = id - 10000000;
			}
			
			Long lid = new Long(id);
			queuein.put(lid,status);	
			
			log.info(lid.longValue()+" added to queuein.");
			
			return id;
		}
	}
	
	/**
	 * Given a transfer controller we will create a tranfer status, store it and
	 * return it's "id" which is a long of System.currentMillis*1000 + sequence value.
	 */	
	public synchronized long add(TransferController tc)
	{
		return add(tc,NORMAL);
	}
	
	/**
	 * Cancel the file transfer having the matching id specified.
	 */
	public synchronized void cancelItem(long id, boolean bForceUpload)
		throws ClientException
	{
		// Throws ITEMNOTFOUND when the id is in none of the three maps.
		TransferStatus status = getStatus(id);
		TransferController tc = status.getController();
		
		// Without force, an item that is uploading, downloading or compressing is refused, and the
		// exception carries its status code.
		if ( !bForceUpload )
		{
			if((status.getStatus() == TransferStatus.UPLOADING) ||
			   (status.getStatus() == TransferStatus.DOWNLOADING) ||
			   (status.getStatus() == TransferStatus.COMPRESSING)
			   )
			{
				if (status.getStatus() == TransferStatus.UPLOADING)
				{
					throw new ClientException("CANNOTCANCELITEM",
						String.valueOf(TransferStatus.UPLOADING));
				}
				else if (status.getStatus() == TransferStatus.DOWNLOADING)
				{
					throw new ClientException("CANNOTCANCELITEM",
						String.valueOf(TransferStatus.DOWNLOADING));
				}
				else if (status.getStatus() == TransferStatus.COMPRESSING)
				{
					throw new ClientException("CANNOTCANCELITEM",
						String.valueOf(TransferStatus.COMPRESSING));
				}
			}
		}			
		// Cancelling does not remove the item. It stays in its map until the run loop sees a
		// terminal status and moves it to queueout.
		if(status.getStatus() != TransferStatus.COMPLETED)
		{
			//this will cut the connection socket of the
			//upload/download in progress
			tc.cancel();
		}
		
		tc = null;
		status = null;
		
		log.info(id+" cancelled");
	}
	
	/**
	 * Removes all items pending in the queuein.
	 */
	public synchronized void  cancelAllPending()
		throws ClientException
	{
		TransferController tc = null;
		TransferStatus status = null;
		Long id = null;

		// Pending items never started, so they are dropped without calling cancel on their
		// controllers.
		synchronized(queuein)
		{
			//remove all pending items
			Iterator iter = queuein.keySet().iterator();
			while(iter.hasNext())
			{
				id = (Long)iter.next();
				status = (TransferStatus)queuein.get(id);
				iter.remove();
				
				if(status != null)
				{	
					tc = status.getController();			
					tc = null;
					status = null;
				}
				
			}
		}
	}
	
	
	/**
	 * Cancel all items in progress and return the combined transfer direction flags
	 * of the cancelled items.
	 */
	public synchronized String cancelAllInProgress()
		throws ClientException
	{
		TransferController tc = null;
		TransferStatus status = null;
		Long id = null;
		int dirFlags = 0;

		synchronized(queue)
		{
			//cancel all items in progress
			Iterator iter = queue.keySet().iterator();
			while(iter.hasNext())
			{
				id = (Long)iter.next();
				status = (TransferStatus)queue.get(id);
				if (null != status)
				{
					tc = status.getController();			
					if (status.getStatus()!=TransferStatus.COMPLETED)
					{
						// UPLOAD_VAL is 1 and DOWNLOAD_VAL is 2. The result is "0" when nothing
						// was cancelled, "1" for uploads only, "2" for downloads only and "3" for
						// both.
						dirFlags |= status.getXferDirNum();
						tc.cancel();
					}
					tc = null;
					status = null;
				}				
			}
		}
		return Integer.toString(dirFlags);
	}
	
	/**
	 * Removes a finished (failed, cancelled, or completed) transfer
	 * from the queueout.
	 */
	public synchronized void removeItemFromQueueOut(long l)
		throws ClientException
	{
		TransferStatus status = null;
		Long id = new Long(l);
		
		synchronized(queueout)
		{
			status = (TransferStatus)queueout.get(id);
			if(status != null)
			{
				queueout.remove(id);
				TransferController tc = status.getController();			
				tc = null;
				status = null;
				
				log.info(l+" removed");
			}
			else
			{
				log.info(l+" not found in queueout");
			}
		}
		
		id = null;
	}
	
	/**
	 * Get queue size of a queue= queuein, queueout, queue
	 */
	public synchronized int getQueueSize(int qnum)
	{
		if(qnum == QUEUEIN)
		{
			return queuein.size();
		}
		else if(qnum == QUEUE)
		{
			return queue.size();
		}
		else if(qnum == QUEUEOUT)
		{
			return queueout.size();
		}	
		
		// Returned for any queue number other than the three constants.
		return -1;		
	}
	
	/**
	 * Return a list of keys representing objects in the queue.
	 */
	public synchronized List getQueueItems(int whichqueue)
	{
		// Ids come back in ascending order. An unknown queue number gives an empty list.
		List ret = new EFTArrayList();

		if (whichqueue==QUEUEIN)
		{
			synchronized(queuein)
			{
				Set keys = queuein.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					ret.add(it.next());
				}
			}
		}
		else if (whichqueue==QUEUE)
		{
			synchronized(queue)
			{
				Set keys = queue.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())				
				{
					ret.add(it.next());
				}
			}			
		}
		else if (whichqueue==QUEUEOUT)
		{
			synchronized(queueout)
			{
				Set keys = queueout.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					ret.add(it.next());
				}
			}			
		}

		return ret;
	}
	
	/**
	 * Gets the status of the entry id in either the queuein, queue, or queueout.
	 */
	public synchronized TransferStatus getStatus(long id)
		throws ClientException
	{
		//check queuein, queue, queueout
		TransferStatus status = lookup(id);
		
		if(status != null)
		{
			return status;
		}
		else
		{
			throw new ClientException("ITEMNOTFOUND");
		}
	}
	
	/**
	 * Gets the item from a queue list.
	 */
	private TransferStatus lookup(long id)
	{
		TransferStatus status = null;
		// Searched in the order queuein, queue, queueout.
		status = (TransferStatus)queuein.get(new Long(id));
				
		if(status == null)
		{
			status = (TransferStatus)queue.get(new Long(id));
			
			if(status == null)
			{
				status = (TransferStatus)queueout.get(new Long(id));
			}	
		}
		
		return status;
	}


	
	/**
	 * Thread Main:
	 * 
	 * First, we check the size of the queue and compare it to the maxQueueSize
	 * (amount of concurrency we allow). 
	 * If the queue size is less than maxQueueSize
	 * we check the queuein list for pending items and move them to the queue
	 * list until we have reached max concurrency.
	 * 
	 * Second, we loop through the queue (list of items being transferred, up/dn) and
	 * if we find an item that is WAITING, we call it's controller.begin() method
	 * to start the transfer. Items marked RETRYING are scheduled for a delayed retry.
	 * 
	 * Third, we loop through the queue list to see if an item is completed (success), 
	 *  failed, cancelled, etc., 
	 * if so these types of finished/finalized items are moved to the QUEUEOUT list and removed from
	 * the queue list.
	 * 
	 * Then the thread sleeps for QueueManager.SLEEPTIME milliseconds.
	 * 
	 */
	public void run() 
	{
		TransferStatus status = null;
		
		while(destroy == false)
		{
			// Free slots are filled in ascending id order, so HIGH items enter the active queue
			// first.
			if(queue.size() < maxQueueSize)
			{
				synchronized(queuein)
				{ 	
					if(queuein.size() > 0)
					{
						Iterator iter = queuein.keySet().iterator();
						Long id = null;
						
						while(iter.hasNext())
						{
							id = (Long)iter.next();
							
							status = (TransferStatus)queuein.get(id);
							
							// Rechecked per item so that promotion stops exactly at the limit.
							if((maxQueueSize - queue.size()) > 0)
							{						
								//queue is sorted by enties.keySet() which is the "id" of each item
								//and based on a long..
								queue.put(id,status);
								iter.remove();
							}
							else
							{
								break;
							}
						}
					}
				}
			}
			
			TransferController tc = null;
			
			synchronized(queue)
			{ 	
				if(queue.size() > 0)
				{
					Iterator iter = queue.keySet().iterator();
					Long id = null;
			
					while(iter.hasNext())
					{
						id = (Long)iter.next();
						
						status = (TransferStatus)queue.get(id);
						
						// Locks the status because incrementFailureCount sets RETRYING under the
						// same lock.
						synchronized(status)
						{
							if(status.getStatus() == TransferStatus.WAITING)
							{
								status.begin();	
							}
							else if(status.getStatus() == TransferStatus.RETRYING)
							{
								//wait until outside the synchronized block before getting
								//the file SIZE and LastLOC from the server!
								status.setStatus(TransferStatus.RETRY_PENDING);
								// RETRY_PENDING keeps later passes from starting a second retry.
								// DelayedRequeue sets WAITING after retryDelayMs, and the
								// following pass calls begin() again. The item keeps its active
								// slot for the whole delay.
								status.prepareForRetry();
								DelayedRequeue dr = new DelayedRequeue(id);
								new Thread(dr).start();
							}
							else if(status.getStatus() == TransferStatus.RETRY_PENDING)
							{
								//do nothing, we're getting ready to retry this transfer
							}
							else if((status.getStatus() == TransferStatus.COMPLETED)
									|| (status.getStatus() == TransferStatus.CANCELLED)
									|| (status.getStatus() == TransferStatus.FAILED)
									|| (status.getStatus() == TransferStatus.UNKNOWN)									
									|| (status.getStatus() == TransferStatus.CRCFAILED)
									|| (status.getStatus() == TransferStatus.CRCUNATTAINABLE)
									|| (status.getStatus() == TransferStatus.TOOLONGPATH)
									|| (status.getStatus() == TransferStatus.QUOTA_REACHED)									
									|| (status.getStatus() == TransferStatus.CRCFILELOCKED)
									|| (status.getStatus() == TransferStatus.ACCESS_DENIED)
									|| (status.getStatus() == TransferStatus.UPLOAD_XFER_LIMIT_EXCEEDED)
									|| (status.getStatus() == TransferStatus.DOWNLOAD_XFER_LIMIT_EXCEEDED)
									|| (status.getStatus() == TransferStatus.MAX_UPLOADS_EXCEEDED)
									|| (status.getStatus() == TransferStatus.MAX_DOWNLOADS_EXCEEDED)
									|| (status.getStatus() == TransferStatus.UNSPECIFIED_ERROR)
									|| (status.getStatus() == TransferStatus.SOCKET_IO)
									|| (status.getStatus() == TransferStatus.TIMED_OUT)
								)
							{
								// Only these statuses leave the active queue. PENDING, UPLOADING,
								// DOWNLOADING, COMPRESSING and any other value stay, and they keep
								// their slot.
								queueout.put(id,status);
								iter.remove();
								log.info(id+" moved to queueout with status "+status.getStatus());
							}
						}					
					}
				}
			}
	
			try
			{
				// An interrupt is only logged. The loop ends only when destroy is set.
				Thread.sleep(QueueManager.SLEEPTIME);
			}
			catch(InterruptedException e)
			{
				log.error(e);
			}
		}
	}
	
	
	public void setDestroy(boolean b)
	{
		destroy = b;
	}
	
	public boolean getDestroy()
	{
		return destroy;
	}

	//--------------------------------------------------------------------
	class DelayedRequeue implements Runnable
	{
		private Long key;
		
		public DelayedRequeue(Long k)
		{
			key = k;
		}
		
		public void run()
		{
			try	
			{
				log.info("sleeping "+retryDelayMs+" milli-secs before retry of "+key);
				// retryDelayMs is read when the delay starts, so a new setRetryDelay value affects
				// only retries that start afterwards.
				Thread.sleep(retryDelayMs);
			}
			catch(InterruptedException e)
			{
				log.error(e);
				// An interrupted delay leaves the item in RETRY_PENDING.
				return;
			}
		
			synchronized(queue)
			{
				TransferStatus status = (TransferStatus)queue.get(key);
				// Does nothing if the id is no longer in the active queue.
				if (null!=status)
					status.setStatus(TransferStatus.WAITING);
			}
		}
		
	}
}
