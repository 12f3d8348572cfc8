/*
 * Decompresses a gzip stream on the fly: the source is wrapped in a GZIPInputStream before
 * reaching TriggeredInputStream, so the listeners and the CRC32 see decompressed bytes. Each read
 * feeds the returned bytes into the CRC and reports the count to the listeners, and close logs the
 * final CRC value.
 */
package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import jfileupload.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Note we derive from TriggeredInputStream.       
 */
public class UNGZIPTriggeredInputStream extends TriggeredInputStream
{	
	private final static Log log = LogFactory.getLog(UNGZIPTriggeredInputStream.class);
	
	private CRC32 crc = null;
	
	public UNGZIPTriggeredInputStream(InputStream in, List listeners)
		throws IOException
	{
		super(new GZIPInputStream(in),listeners);
		
		// Clears the inherited notification flag; the read and skip overrides below call
		// notifyListeners themselves.
		notification = false;
		setCRC(new CRC32());
	}
	

	public UNGZIPTriggeredInputStream(InputStream in, int size, List listeners)
		throws IOException
	{
		super(new GZIPInputStream(in),size,listeners);
		
		notification = false;
		setCRC(new CRC32());
	}
	
	public int read(byte[] b, int off, int len) 
		throws IOException 
	{
		//TriggeredInputStream.read(byte[] b, int off, int len)
		int ret = super.read(b,off,len);	

		//do the CRC
		if(crc != null && ret > 0)
		{
			crc.update(b,off,ret);
		}
		
		// At end of stream ret is -1 and is passed on unchanged.
		notifyListeners(ret);
		
		return ret;
	}
	
	public int read() 
		throws IOException 
	{
		int ret = super.read();	
		
		if(crc != null && ret != -1)
		{
			crc.update(ret);			
		}

		// One byte was read, or none at end of stream; ret is the byte's value, not a count.
		notifyListeners(ret == -1 ? -1 : 1);
		
		return ret;		
	}
	
	public long skip(long n) 
		throws IOException 
	{
		// Skipped bytes are reported to listeners but never enter the CRC, which then covers only
		// bytes actually read.
		long ret = super.skip(n);
		notifyListeners(ret);
		return ret;
	}	
	
	public void close()
		throws IOException
	{
		if(crc != null)
		{
			log.debug("CRC="+getCRC().getValue());
		}
			
		super.close();
	}		
	
	public void setCRC(CRC32 crc)
	{
		this.crc = crc;
	}
	
	public CRC32 getCRC()
	{
		return crc;
	}
}
