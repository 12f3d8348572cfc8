/*
 * Stand-in for the JFileUpload library's HEAD method: commons-httpclient's, answering its own Header.
 */
package jfileupload.transfer.client.http.builtin;

public class HeadMethod extends org.apache.commons.httpclient.methods.HeadMethod {
	public HeadMethod(String uri) {
		super(uri);
	}

	public Header getResponseHeader(String name) {
		return Header.of(super.getResponseHeader(name));
	}
}
