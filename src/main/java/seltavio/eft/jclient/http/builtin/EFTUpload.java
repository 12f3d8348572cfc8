/*
 * Uploads local files to server paths by HTTP PUT, one after another, on a thread of its own.
 * begin() starts run(), which pairs each source path with the target at the same position and
 * calls transfer() for each pair. The listeners hear when the batch is triggered, done or failed.
 * transfer() logs in, streams the file through a CRCTriggeredInputStream and checks the status. A
 * daemon Timer aborts the PUT when no read happens for timeOutPeriod, so init() must run before
 * begin() because it creates that timer.
 */
package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.core.TransferListener.CRCStatusType;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main class for UPLOAD processing: a PUT of each local file to its remote path.
 */
public class EFTUpload extends EFTHTTPTransfer implements Runnable {
    private static final Log log = LogFactory.getLog(EFTUpload.class);

    /**
     * Both flags are volatile because cancel() and the timer thread set them while the upload
     * thread reads them.
     */
    private volatile boolean cancelled = false;
    private volatile boolean timedOut = false;
    private boolean chunked = false;
    /**
     * The PUT in flight, shared with cancel() and the timer task so that either one can abort it.
     */
    private volatile PutMethod method = null;
    //tracks the timeout task to know whether we should abort a stalled upload
    private Timer uploadTimer;
    /**
     * At most one stall task is pending; armTimeout and disarmTimeout are synchronized so that
     * this holds.
     */
    private TimerTask ulTimeoutTask = null;
    /**
     * The default stall timeout is in milliseconds.
     */
    private long timeOutPeriod = 6000L;

    @Override
    public void init() throws ClientException {
        super.init();
        // A daemon thread, so a pending timeout does not keep the JVM running.
        uploadTimer = new Timer(true);
    }

    @Override
    public String getDirectionString() {
        return _TRANSFERDIR_UPLOAD;
    }

    /**
     * Sends the body chunked, without a Content-Length.
     */
    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    @Override
    public void begin() {
        // Returns at once; progress and the outcome reach the listeners.
        new Thread(this).start();
    }

    public void run() {
        // The flags are reset so that a re-queued upload runs again.
        cancelled = false;
        timedOut = false;

        List files = getSource();
        List targets = getTarget();
        for (TransferListener tL : getTransferListeners()) {
            tL.transferTriggered(files, 1);
        }
        try {
            Iterator source = files.iterator();
            Iterator target = targets.iterator();
            // The loop stops at the shorter list: with 3 sources and 2 targets only 2 files go. A
            // cancel between files stops the loop before the next file.
            while (source.hasNext() && target.hasNext() && !cancelled) {
                transfer((String) source.next(), (String) target.next());
            }
            for (TransferListener tL : getTransferListeners()) {
                // Also reached when a cancel ended the loop without an exception.
                tL.transferDone(files);
            }
        } catch (ClientException e) {
            // Once cancelled, no failure is reported.
            if (!cancelled) {
                for (TransferListener tL : getTransferListeners()) {
                    tL.transferFailed(e);
                }
                log.info("Upload failed; " + getFileName());
            }
        }
    }

    /**
     * @return the local file's path
     */
    public String getFileName() {
        // The first source path, which the failure log names.
        return (String) getSource().get(0);
    }

    /**
     * Perform one file upload
     *
     * @param localpath  - the local file path
     * @param targetpath - the remote file path
     * @throws ClientException - on any errors
     */
    protected void transfer(String localpath, String targetpath) throws ClientException {
        File file = new File(localpath);
        for (TransferListener tL : getTransferListeners()) {
            // Started is reported before the existence check; File.length() gives 0 for a missing
            // file.
            tL.transferStarted(localpath, file.length());
        }
        if (!file.isFile()) {
            throw new ClientException("FILENOTFOUND", localpath);
        }

        String servlet = targetpath;
        try {
            // Encoding turns spaces and non-ASCII characters into a valid request path, e.g. "/a
            // b" becomes "/a%20b".
            servlet = URIUtil.encodePathQuery(servlet, getEncoding());
        } catch (URIException e) {
            log.error(e);
            throw new ClientException(e);
        }

        // Logged in first, so that the body, which cannot be sent twice, goes with the session.
        super.authenticate();
        // A cancel during login skips the PUT without an error.
        if (cancelled)
            return;

        method = new PutMethod(servlet);
        // A proxy or server that asks for credentials answers before the body, which cannot be sent twice.
        method.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
        log.info("Upload (PUT) started : " + servlet);
        String errorsource = null;
        // A custom parameter named ERRORHEADER is not sent; its value names the response header
        // that holds the error text.
        for (Map.Entry<String, String> parameter : getCustomParameters().entrySet()) {
            if (parameter.getKey().equalsIgnoreCase(EFTHTTPTransfer.ERRORHEADER))
                errorsource = parameter.getValue();
            else
                method.setRequestHeader(parameter.getKey(), parameter.getValue());
        }

        CRCTriggeredInputStream in = null;
        int statuscode = -1;
        try {
            in = new CRCTriggeredInputStream(new FileInputStream(file), getTransferListeners(), true) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // Each read re-arms the timer, so it fires only after timeOutPeriod without progress.
                    armTimeout();
                    return super.read(b, off, len);
                }
            };
            // Chunked sends no length; otherwise the declared length is the file size at this
            // moment.
            method.setRequestEntity(new InputStreamRequestEntity(in, chunked ? EntityEnclosingMethod.CONTENT_LENGTH_CHUNKED : file.length()));
            // Armed before sending, so a server that never reads the body still times out.
            armTimeout();
            statuscode = getClient().executeMethod(method);
        } catch (IOException e) {
            log.error(e);
            // The timer's abort surfaces as an IOException; timedOut tells it apart from other I/O
            // failures.
            if (timedOut)
                throw new ClientException("server error", "Timed out");
            throw new ClientException(e);
        } finally {
            // Disarmed first, so the timer cannot abort a finished method; the stream and the
            // connection are then freed whatever happened.
            disarmTimeout();
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
            method.releaseConnection();
        }

        log.info("Status code = " + statuscode);
        // Only 200, 201 and 204 count as success; any other code, such as a 3xx redirect, is a
        // failure.
        if ((statuscode != HttpStatus.SC_OK) && (statuscode != HttpStatus.SC_CREATED) && (statuscode != HttpStatus.SC_NO_CONTENT)) {
            Header h = method.getResponseHeader(errorsource != null ? errorsource : "EftHttpError");
            throw new ClientException("server error", h != null ? h.getValue() : method.getStatusLine().toString());
        }

        String statusline = method.getStatusLine().toString();
        if (EFTApplet.isCRCRequired()) {
            // The CRC covers every byte read from the file; it goes with the encoded path to
            // checkCRC.
            CRCStatusType crcstatus = checkCRC(in.getCRC().getValue(), servlet);
            for (TransferListener tL : getTransferListeners()) {
                tL.transferCompleted(statusline, crcstatus);
            }
        } else {
            for (TransferListener tL : getTransferListeners()) {
                tL.transferCompleted(null, CRCStatusType.CRC_STATUS_NULL);
            }
        }
        log.info("Upload completed");
    }

    private synchronized void armTimeout() {
        // Each call replaces the pending task, so the deadline moves on: with 6000 ms, a read at
        // 10 s pushes the abort to 16 s.
        disarmTimeout();
        ulTimeoutTask = new TimerTask() {
            public void run() {
                log.error(" Timed out on upload");
                timedOut = true;
                // Runs on the timer thread; the abort closes the connection, which makes
                // executeMethod fail.
                method.abort();
            }
        };
        uploadTimer.schedule(ulTimeoutTask, timeOutPeriod);
    }

    private synchronized void disarmTimeout() {
        if (ulTimeoutTask != null) {
            ulTimeoutTask.cancel();
            ulTimeoutTask = null;
        }
    }

    public void cancel() {
        cancelled = true;
        // method is null before the first PUT is built; the flag alone then stops the loop in run
        // and the check in transfer.
        if (method != null) {
            // Closes the connection under the running PUT.
            method.abort();
        }
        for (TransferListener tL : getTransferListeners()) {
            // Listeners are told whether or not a PUT was running.
            tL.transferCancelled();
        }
        log.info("Upload cancelled");
    }

    public Object execute() throws ClientException {
        // Uploads run only through begin().
        throw new ClientException("Not implemented");
    }

    public void setTimeOut(long timeOutSec) {
        //set the timeout period (in seconds) for stalled uploads
        if (timeOutSec > 0) {
            // Seconds become milliseconds, e.g. 30 gives 30000; zero or a negative value keeps the
            // current period.
            timeOutPeriod = timeOutSec * 1000;
        }
    }
}
