/*
 * Stand-in for the JFileUpload library's GET method: commons-httpclient's, answering its own Header.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetMethod extends org.apache.commons.httpclient.methods.GetMethod {
	public GetMethod(String uri) {
		super(uri);
	}

	public Header getResponseHeader(String name) {
		return Header.of(super.getResponseHeader(name));
	}

	/**
	 * The body. Closing a successful answer's body before its end drops the connection instead of
	 * reading the rest; the body of a challenge or redirect is read to its end as before.
	 */
	public InputStream getResponseBodyAsStream() throws IOException {
		InputStream body = super.getResponseBodyAsStream();
		if (body == null || getStatusCode() / 100 != 2) {
			return body;
		}
		return new FilterInputStream(body) {
			private boolean ended = false;

			public int read() throws IOException {
				int ret = super.read();
				ended |= (ret == -1);
				return ret;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int ret = super.read(b, off, len);
				ended |= (ret == -1);
				return ret;
			}

			public void close() throws IOException {
				if (ended) {
					super.close();
				} else {
					abort();
				}
			}
		};
	}
}
