/*
 * Stand-in for the JFileUpload library's HTTP cookie: a commons-httpclient cookie with isSecure().
 */
package jfileupload.transfer.client.http.builtin;

public class Cookie extends org.apache.commons.httpclient.Cookie {
	public Cookie(org.apache.commons.httpclient.Cookie cookie) {
		super(cookie.getDomain(), cookie.getName(), cookie.getValue(), cookie.getPath(), cookie.getExpiryDate(),
				cookie.getSecure());
	}

	public boolean isSecure() {
		return getSecure();
	}
}
