/*
 * Stand-in for the JFileUpload library's HTTP header: a commons-httpclient header.
 */
package jfileupload.transfer.client.http.builtin;

public class Header extends org.apache.commons.httpclient.Header {
	public Header(String name, String value) {
		super(name, value);
	}

	static Header of(org.apache.commons.httpclient.Header header) {
		return header == null ? null : new Header(header.getName(), header.getValue());
	}
}
