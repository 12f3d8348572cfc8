/*
 * Stand-in for the JFileUpload library's HTTPTransfer: an HTTP transfer configured from the
 * applet's live settings, handing the HTTP work to commons-httpclient 3.1.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.upload.client.Conf;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;

public abstract class HTTPTransfer extends TransferController {
	/**
	 * The extra parameter whose value names the response header that carries the server's error text.
	 */
	public static final String ERRORHEADER = "errorheader";
	public static final int BUFFERSIZE = 8192;
	/**
	 * Extra parameters that configure the proxy and are not sent as request headers.
	 */
	private static final List<String> PROXYPARAMETERS = Arrays.asList("httpproxyhost", "httpproxyport",
			"httpproxyusername", "httpproxypassword", "httpntlmdomain");
	/**
	 * The applet's session with the server: its cookies are kept across transfers, as the browser keeps them.
	 */
	private static final HttpState SESSION = new HttpState();

	private Conf conf = null;
	private Client client = null;
	private URL serverUrl = null;

	public void setConf(Conf conf) {
		this.conf = conf;
	}

	protected String getProperty(String name) {
		return conf.getProperty(name);
	}

	public void init() throws ClientException {
		try {
			String url = getProperty("url");
			serverUrl = new URL(conf.getDocumentbase(), url == null ? "" : url);
		} catch (MalformedURLException e) {
			throw new ClientException(e);
		}
		client = new Client();
		client.setState(SESSION);
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		client.getHostConfiguration().setHost(serverUrl.getHost(), serverUrl.getPort(), serverUrl.getProtocol());
		client.getParams().setAuthenticationPreemptive("true".equalsIgnoreCase(getProperty("preemptiveauth")));

		String username = getProperty("username");
		if (username != null) {
			String password = getProperty("password");
			SESSION.setCredentials(new AuthScope(serverUrl.getHost(), AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password == null ? "" : password));
		}

		Map<String, String> extra = getExtraParameters();
		String proxyhost = extra.get("httpproxyhost");
		if (proxyhost != null) {
			String proxyport = extra.get("httpproxyport");
			client.getHostConfiguration().setProxy(proxyhost, proxyport == null ? 8080 : (int) getLong(proxyport));
		}
		String proxyuser = extra.get("httpproxyusername");
		if (proxyuser != null) {
			String proxypassword = extra.get("httpproxypassword");
			proxypassword = proxypassword == null ? "" : proxypassword;
			String domain = extra.get("httpntlmdomain");
			Credentials credentials;
			if (domain != null) {
				credentials = new NTCredentials(proxyuser, proxypassword, localHostName(), domain);
			} else {
				credentials = new UsernamePasswordCredentials(proxyuser, proxypassword);
			}
			SESSION.setProxyCredentials(AuthScope.ANY, credentials);
		}
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	public Client getClient() {
		return client;
	}

	public URL getServerUrl() {
		return serverUrl;
	}

	/**
	 * Names the one authentication scheme to answer a proxy or server with; null lets the client choose.
	 */
	public void setProxyAuthentication(String scheme) {
		if (scheme != null) {
			client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, Collections.singletonList(scheme));
		}
	}

	/**
	 * Logs in to the server so that the session cookie goes with the following requests, whose bodies
	 * could not be sent a second time to answer a challenge.
	 */
	public void authenticate() throws ClientException {
		String path = serverUrl.getPath().equals("") ? "/" : serverUrl.getPath();
		HeadMethod login = new HeadMethod(path);
		try {
			int statuscode = client.executeMethod(login);
			if (statuscode == HttpStatus.SC_UNAUTHORIZED || statuscode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				throw new ClientException("server error", login.getStatusLine().toString());
			}
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			login.releaseConnection();
		}
	}

	public String getResume() {
		return getProperty("resume");
	}

	public String getZipOnFly() {
		return getProperty("ziponfly");
	}

	public String getEncoding() {
		String encoding = getProperty("encoding");
		return encoding == null ? "UTF-8" : encoding;
	}

	/**
	 * The paramN/valueN pairs of the settings, by name.
	 */
	private Map<String, String> getExtraParameters() {
		Map<String, String> extra = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String key : conf.getProperties().stringPropertyNames()) {
			if (key.matches("param\\d+")) {
				String value = getProperty("value" + key.substring(5));
				if (value != null) {
					extra.put(getProperty(key), value);
				}
			}
		}
		return extra;
	}

	/**
	 * The extra parameters that are sent as request headers: all but the proxy's.
	 */
	public Map<String, String> getCustomParameters() {
		Map<String, String> custom = getExtraParameters();
		custom.keySet().removeIf(key -> PROXYPARAMETERS.contains(key.toLowerCase()));
		return custom;
	}

	/**
	 * Sends a HEAD for path with the given request headers, after logging in when login is true.
	 *
	 * @return the response headers, by case-insensitive name
	 */
	public Map headInfo(String path, Map headers, boolean login) throws ClientException {
		if (login) {
			authenticate();
		}
		HeadMethod head = new HeadMethod(path);
		try {
			if (headers != null) {
				for (Object key : headers.keySet()) {
					head.setRequestHeader((String) key, (String) headers.get(key));
				}
			}
			client.executeMethod(head);
			Map<String, String> info = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (org.apache.commons.httpclient.Header header : head.getResponseHeaders()) {
				info.put(header.getName(), header.getValue());
			}
			return info;
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			head.releaseConnection();
		}
	}

	/**
	 * @return the number in value, or -1 when it is none
	 */
	public long getLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * The files of the source list.
	 */
	public List getAllowedSourceFiles() throws ClientException {
		if (getSource() == null) {
			throw new ClientException("NOSOURCE");
		}
		List files = new ArrayList();
		for (Iterator i = getSource().iterator(); i.hasNext();) {
			files.add(new File((String) i.next()));
		}
		return files;
	}

	/**
	 * Adds the first size bytes of file (all of it when size is -1) to crc.
	 */
	public void computeChecksum(File file, long size, CRC32 crc) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[BUFFERSIZE];
			long left = size < 0 ? Long.MAX_VALUE : size;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				crc.update(buf, 0, n);
				left -= n;
			}
		} finally {
			in.close();
		}
	}
}
