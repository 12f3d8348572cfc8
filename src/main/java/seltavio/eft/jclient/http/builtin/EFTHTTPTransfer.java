package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.EFTApplet;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener.CRCStatusType;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.Cookie;
import jfileupload.transfer.client.http.builtin.HTTPTransfer;
import jfileupload.transfer.client.http.builtin.HeadMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EFTHTTPTransfer is subclass of HTTPTransfer. It implements CRC check functions.
 */
public abstract class EFTHTTPTransfer extends HTTPTransfer {
    private static final Log log = LogFactory.getLog(EFTHTTPTransfer.class);

    final static String _TRANSFERDIR_UPLOAD = "UPLOAD";
    final static String _TRANSFERDIR_DOWNLOAD = "DOWNLOAD";
    final static String _TRANSFERDIR_UNKNOWN = "UNKNOWN";

    public EFTHTTPTransfer() {
        super();
        log.info("JSE HTTP");
    }

    public void init() throws ClientException {
        super.init();
        if (getEncoding() != null) {
            getClient().setEncoding(getEncoding());
        }
        getClient().setUserAgent("SeltaVio-EFTApplet");

        setProxyAuthentication(null);
    }

    public String getEncoding() {
        // The applet-level encoding takes precedence over the inherited one.
        String encoding = EFTApplet.getEncoding();
        if (encoding == null)
            encoding = super.getEncoding();

        return encoding;
    }

    public String getDirectionString() {
        return _TRANSFERDIR_UNKNOWN;
    }

    public abstract void begin();

    /**
     * Computes the CRC32 of a local file.
     *
     * @param localfile  Local file path
     * @param filesize   Data size to calculate. If filesize == -1, then calculates whole file.
     * @return the computed CRC
     */
    public CRC32 getCRC(File localfile, long filesize) {
        CRC32 crc = new CRC32();
        try {
            computeChecksum(localfile, filesize, crc);
        } catch (Exception e) {
            // Errors are logged and not thrown. The returned CRC holds whatever was added before
            // the failure, possibly nothing.
            log.error(e);
        }
        return crc;
    }

    /**
     * Check the CRC between the local and the remote file.
     *
     * @return CRC_STATUS_UNATTAINABLE: Something wrong. Cannot get remote CRC information. <br>
     *         CRC_STATUS_SUCCESSFUL: CRC values are both matched. <br>
     *         CRC_STATUS_FAILED: CRC values are not matched. <br>
     *         CRC_STATUS_FILELOCKED: To check the CRC value, the file is locked. <br>
     * @param localfile - local file path
     * @param servlet   - Servlet name in the URL
     */
    public CRCStatusType checkCRC(String localfile, String servlet) {
        // Passing -1 checksums the whole local file.
        return checkCRC(getCRC(new File(localfile), -1).getValue(), servlet);
    }

    /**
     * Check the CRC between the local file and remote file, using already available local CRC.
     *
     * @param localCRC - local CRC
     * @param servlet  - Servlet name in the URL
     */
    public CRCStatusType checkCRC(long localCRC, String servlet) {
        CRCStatusType status = CRCStatusType.CRC_STATUS_UNATTAINABLE;

        HeadMethod headmethod = null;
        try {
            headmethod = new HeadMethod(servlet);
            // The local CRC is sent as upper-case hex without leading zeros, so 2748 becomes
            // "ABC".
            headmethod.setRequestHeader("X-CRC", Long.toHexString(localCRC).toUpperCase());
            // The upper-cased direction string tells the server which side the file came from.
            headmethod.setRequestHeader("X-DIRECTION", getDirectionString().toUpperCase());
            headmethod.setRequestHeader("X-GET-CRC", "true");

            Client client = getClient();

            Cookie[] cookies = client.getCookies( getServerUrl().toString());
            log.debug( "-------- Cookies Dump : Begin --------------" );
            if( cookies != null )
            {
                for( int i = 0; i < cookies.length; i++ )
                {
                    Cookie cookie = cookies[i];
                    log.info(  cookie.getName()
                            + " path=" + cookie.getPath()
                            + " domain=" + cookie.getDomain()
                            + " isSecure=" + cookie.isSecure()
                            + " expire=" + cookie.getExpiryDate() )
                            ;
                }
            }
            log.debug( "-------- Cookies Dump : End   --------------" );
            

            int statuscode = client.executeMethod(headmethod);
            // Another status code is only logged; the result is still decided from the code and
            // headers below.
            if ((statuscode != HttpStatus.SC_OK) && (statuscode != HttpStatus.SC_NO_CONTENT)) {
                log.error(headmethod.getStatusLine().toString(), new ClientException("CANNOTGETINFO"));
            }

            if (headmethod.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                Header xresp = headmethod.getResponseHeader("EftHttpError");
                // A 404 whose EftHttpError is IOR_RESTRICTED means the file is locked; any other
                // 404 means no CRC could be obtained.
                if (xresp != null && xresp.getValue().equals("IOR_RESTRICTED")) {
                    status = CRCStatusType.CRC_STATUS_FILELOCKED;
                } else {
                    status = CRCStatusType.CRC_STATUS_UNATTAINABLE;
                }
            } else if (headmethod.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                Header xresp = headmethod.getResponseHeader("EftHttpError");
                // A 403 marked Access+Denied counts as unattainable; any other 403 counts as a
                // failed check.
                if (xresp != null && xresp.getValue().equals("Access+Denied")) {
                    status = CRCStatusType.CRC_STATUS_UNATTAINABLE;
                } else {
                    status = CRCStatusType.CRC_STATUS_FAILED;
                }
            } else {
                long remoteCRC = -1;
                Header crcheader = headmethod.getResponseHeader("X-CRC");
                if (crcheader != null) {
                    // Once X-CRC is present the default is failure. An unparsable value leaves
                    // remoteCRC at -1, which does not match.
                    status = CRCStatusType.CRC_STATUS_FAILED;
                    String crc = crcheader.getValue();
                    if (crc != null) {
                        try {
                            remoteCRC = Long.parseLong(crc, 16);
                        } catch (NumberFormatException e) {
                            log.info("Cannot parse X-CRC : " + e.getMessage());
                        }

                        if (localCRC == remoteCRC) {
                            status = CRCStatusType.CRC_STATUS_SUCCESSFUL;
                        } else if (status == CRCStatusType.CRC_STATUS_FAILED)
                            log.info("CRC validation failed! Local CRC: " + localCRC + " ; Remote CRC: " + remoteCRC);
                    }
                } else {
                    log.info("Cannot get X-CRC field");
                }
            }
        } catch (IOException e) {
            // An I/O error leaves the status as unattainable.
            log.error(e);
        } finally {
            if (headmethod != null)
                headmethod.releaseConnection();
        }
        return status;
    }

    public abstract Object execute() throws ClientException;

    public long getHexLong(String value) {
        //if the value passed in is null or unparsable, just return -1
        long lval = -1;
        if (value != null) {
            try {
                lval = Long.parseLong(value, 16);
            } catch (NumberFormatException e) {
                log.debug("Cannot parse " + value, e);
            }
        }

        return lval;
    }

    public abstract void cancel();

}
