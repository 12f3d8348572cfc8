/*
 * Stand-in for the JFileUpload library's TriggeredInputStream: a stream that reports every read
 * to the transfer listeners it was given.
 */
package jfileupload.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TriggeredInputStream extends FilterInputStream {
	/**
	 * True: this stream reports each read itself. A subclass that reports on its own clears it.
	 */
	protected boolean notification = true;
	private final List listeners;

	public TriggeredInputStream(InputStream in, List listeners) {
		super(in);
		this.listeners = listeners;
	}

	public TriggeredInputStream(InputStream in, int size, List listeners) {
		this(new BufferedInputStream(in, size), listeners);
	}

	public int read() throws IOException {
		int ret = super.read();
		if (notification) {
			notifyListeners(ret == -1 ? -1 : 1);
		}
		return ret;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int ret = super.read(b, off, len);
		if (notification) {
			notifyListeners(ret);
		}
		return ret;
	}

	public long skip(long n) throws IOException {
		long ret = super.skip(n);
		if (notification) {
			notifyListeners(ret);
		}
		return ret;
	}

	public void notifyListeners(long n) {
		if (listeners != null) {
			for (Object listener : listeners) {
				((TransferListener) listener).dataRead(n);
			}
		}
	}
}
