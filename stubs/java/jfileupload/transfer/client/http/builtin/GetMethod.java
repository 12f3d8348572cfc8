/*
 * Stand-in for the JFileUpload library's GET method: commons-httpclient's, answering its own Header.
 */
package jfileupload.transfer.client.http.builtin;

public class GetMethod extends org.apache.commons.httpclient.methods.GetMethod {
	public GetMethod(String uri) {
		super(uri);
	}

	public Header getResponseHeader(String name) {
		return Header.of(super.getResponseHeader(name));
	}
}
