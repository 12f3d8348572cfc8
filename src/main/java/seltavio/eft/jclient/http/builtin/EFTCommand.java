/*
 * Runs a single HTTP request whose method name and path are fixed at construction, with the
 * headers queued by setRequestHeader. execute() logs in through the parent, builds a method that
 * reports the given name, sends it through the shared client and returns the response body.
 * begin() does the same but only logs a failure. The method in flight is kept in a field so that
 * cancel() can abort it from another thread.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One request on a server path (a WebDAV method, or the logout), run by execute().
 */
public class EFTCommand extends EFTHTTPTransfer {
    private static final Log log = LogFactory.getLog(EFTCommand.class);

    private final String name;
    private final String path;
    /**
     * Insertion order is kept, so headers go out in the order they were set; setting the same
     * header again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private volatile EntityEnclosingMethod method = null;

    public EFTCommand(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setRequestHeader(String header, String value) {
        headers.put(header, value);
    }

    /**
     * @return the absolute URL of a server path, encoded in the transfer's encoding
     */
    public String getAbsoluteURL(String serverpath) throws ClientException {
        try {
            return new URL(getServerUrl(), URIUtil.encodePathQuery(serverpath, getEncoding())).toString();
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public void begin() {
        try {
            execute();
        } catch (ClientException e) {
            log.error(e);
        }
    }

    /**
     * @return the response body
     * @throws ClientException "server error" with the server's EftHttpError text, or the status line
     */
    public Object execute() throws ClientException {
        super.authenticate();
        try {
            // Overriding getName lets HttpClient send any method name, such as PROPFIND or MKCOL,
            // that it has no class for.
            method = new EntityEnclosingMethod(URIUtil.encodePathQuery(path, getEncoding())) {
                public String getName() {
                    return name;
                }
            };
            for (Map.Entry<String, String> header : headers.entrySet()) {
                method.setRequestHeader(header.getKey(), header.getValue());
            }
            log.info(name + " " + method.getPath());
            int statuscode = getClient().executeMethod(method);
            // Any status outside 200–299 fails; the server's EftHttpError header gives the
            // message, or else the status line, e.g. "HTTP/1.1 404 Not Found".
            if (statuscode < 200 || statuscode >= 300) {
                Header h = method.getResponseHeader("EftHttpError");
                throw new ClientException("server error", h != null ? h.getValue() : method.getStatusLine().toString());
            }
            return method.getResponseBodyAsString();
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        } finally {
            // The connection is released on every path; the body has already been read into a
            // String by then.
            if (method != null)
                method.releaseConnection();
        }
    }

    public void cancel() {
        if (method != null)
            method.abort();
    }
}
