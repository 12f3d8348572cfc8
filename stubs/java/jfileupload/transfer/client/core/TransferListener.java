/*
 * Stand-in for the JFileUpload library's TransferListener: the callbacks that
 * seltavio.eft.jclient.core.TransferStatus implements.
 */
package jfileupload.transfer.client.core;

import java.util.List;

public interface TransferListener {
	enum CRCStatusType {
		CRC_STATUS_NULL, CRC_STATUS_SUCCESSFUL, CRC_STATUS_FAILED, CRC_STATUS_UNATTAINABLE, CRC_STATUS_FILELOCKED
	}

	void transferTriggered(List files, int mode);

	void transferStarted(Object source, long size);

	void dataRead(long n);

	void transferCancelled();

	void transferCompleted(Object status, CRCStatusType crcStatus);

	void transferCompleted(Object status, byte[] crcStatus);

	void transferDone(List files);

	void transferFailed(ClientException e);
}
