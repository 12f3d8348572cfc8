/*
 * Stand-in for the JFileUpload library's HTTP client: commons-httpclient's HttpClient.
 */
package jfileupload.transfer.client.http.builtin;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class Client extends HttpClient {
	public void setEncoding(String encoding) {
		getParams().setUriCharset(encoding);
		getParams().setContentCharset(encoding);
	}

	public void setUserAgent(String userAgent) {
		getParams().setParameter(HttpMethodParams.USER_AGENT, userAgent);
	}

	/**
	 * The cookies that a request to url would carry.
	 */
	public Cookie[] getCookies(String url) {
		try {
			URL u = new URL(url);
			int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
			String path = u.getPath().equals("") ? "/" : u.getPath();
			org.apache.commons.httpclient.Cookie[] matched = CookiePolicy.getCookieSpec(getParams().getCookiePolicy()).match(u.getHost(), port,
					path, u.getProtocol().equals("https"), getState().getCookies());
			Cookie[] cookies = new Cookie[matched.length];
			for (int i = 0; i < matched.length; i++) {
				cookies[i] = new Cookie(matched[i]);
			}
			return cookies;
		} catch (MalformedURLException e) {
			return new Cookie[0];
		}
	}
}
