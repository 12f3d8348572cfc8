/*
 * Stand-in for the JFileUpload library's TransferController: source and target lists, the
 * listeners, and the operations a controller offers.
 */
package jfileupload.transfer.client.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TransferController {
	private List source = null;
	private List target = null;
	private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<TransferListener>();
	private final List<CompressListener> compressListeners = new CopyOnWriteArrayList<CompressListener>();

	public List getSource() {
		return source;
	}

	public void setSource(List source) {
		this.source = source;
	}

	public List getTarget() {
		return target;
	}

	public void setTarget(List target) {
		this.target = target;
	}

	public void addTransferListener(TransferListener listener) {
		if (listener != null) {
			transferListeners.add(listener);
		}
	}

	public List<TransferListener> getTransferListeners() {
		return transferListeners;
	}

	public void addCompressListener(CompressListener listener) {
		if (listener != null) {
			compressListeners.add(listener);
		}
	}

	public List<CompressListener> getCompressListeners() {
		return compressListeners;
	}

	/**
	 * Seconds without progress before the controller gives up; one without a time-out ignores it.
	 */
	public void setTimeOut(long seconds) {
	}

	public abstract void begin();

	public abstract void cancel();

	public abstract Object execute() throws ClientException;
}
