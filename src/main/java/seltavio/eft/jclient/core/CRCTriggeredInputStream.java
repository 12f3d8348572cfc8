package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.TriggeredInputStream;

/*
 * The plain twin of UNGZIPTriggeredInputStream: TriggeredInputStream reports each read to the
 * listeners, and this keeps a CRC32 of the bytes read when bCRC is true.
 */
public class CRCTriggeredInputStream extends TriggeredInputStream
{	
	private CRC32 crc = null;
	
	public CRCTriggeredInputStream(InputStream in, List listeners, boolean bCRC)
	{
		super(in,listeners);
		
		if (bCRC)
			setCRC(new CRC32());
	}
	
	public int read(byte[] b, int off, int len) 
		throws IOException 
	{
		int ret = super.read(b,off,len);	

		if(crc != null && ret > 0)
		{
			crc.update(b,off,ret);
		}
		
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

		return ret;		
	}
	
	/**
	 * Passing null turns CRC tracking off.
	 */
	public void setCRC(CRC32 crc)
	{
		this.crc = crc;
	}
	
	public CRC32 getCRC()
	{
		return crc;
	}
}
