/*
 * Stand-in for the JFileUpload library's CompressListener: the callbacks that
 * seltavio.eft.jclient.core.TransferStatus implements.
 */
package jfileupload.transfer.client.core;

public interface CompressListener {
	void compressStarted(Object source, long totalBytesToCompress);

	void dataCompressed(long bytesCompressed);

	void compressCompleted(Object source, long totalBytesCompressed);

	void compressCancelled();

	void compressFailed(ClientException e);
}
