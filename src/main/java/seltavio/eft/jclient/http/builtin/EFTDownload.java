package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.UNGZIPTriggeredInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.core.TransferListener.CRCStatusType;
import jfileupload.transfer.client.http.builtin.GetMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main class for DOWNLOAD processing
 */
public class EFTDownload extends EFTHTTPTransfer implements Runnable {
    private static final Log log = LogFactory.getLog(EFTDownload.class);

    private boolean cancelled = false;
    private String localfile = null;
    private InputStream in = null;
    //tracks the timeout task to know whether we should auto-cancel a stalled download
    private Timer downloadTimer;
    private DownloadTimeoutTask dlTimeoutTask = null;
    /**
     * The default stall timeout is in milliseconds.
     */
    private long timeOutPeriod = 6000L;

    public Thread mDownloadThread;

    @Override
    public void init() throws ClientException {
        super.init();
        // A daemon timer, as the upload's, so an idle one does not keep the process alive.
        downloadTimer = new Timer(true);
    }

    @Override
    public String getDirectionString() {
        return _TRANSFERDIR_DOWNLOAD;
    }

    @Override
    public void begin() {
        List targets = getTarget();
        if (targets != null && targets.size() > 0) {
            // The first target entry is the path of the file written, and it is reused for every
            // source in the list.
            localfile = (String) targets.get(0);
        }
        mDownloadThread = new Thread(this);
        mDownloadThread.start();
    }

    public void run() {
        // The flag is reset so a cancel from an earlier run does not stop this one.
        cancelled = false;

        List files = null;
        try {
            files = getSource();
            //do an initial call to transferTriggered
            for (TransferListener tL : getTransferListeners()) {
                tL.transferTriggered(files, 0);
            }
        } catch (Exception e) {
            log.debug(e);
            for (TransferListener tL : getTransferListeners()) {
                tL.transferFailed((ClientException) e);
            }
            log.info("Download failed - Files requirements");
        }

        // A failure fetching the source list leaves files null, so nothing is transferred.
        if (!cancelled && files != null && files.size() > 0) {
            try {
                Iterator iterator = files.iterator();
                // Cancel stops the loop between files and also ends the current file's read loop.
                while (iterator.hasNext() && !cancelled) {
                    transfer((String) iterator.next(), null);
                }
                for (TransferListener tL : getTransferListeners()) {
                    tL.transferDone(files);
                }
            } catch (ClientException e) {
                // The first failing file aborts the files after it.
                failNotification(e);
            }
        }
    }

    public void failNotification(Exception e) {
        // Once cancelled, no failure is reported, so a transfer is not announced as both cancelled
        // and failed.
        if (!cancelled) {
            for (TransferListener tL : getTransferListeners()) {
                if (e instanceof ClientException) {
                    tL.transferFailed((ClientException) e);
                } else {
                    tL.transferFailed(new ClientException(e));
                }
            }
            log.info("Download failed; " + getFileName());
        }
    }

    /**
     * @return "" if getAllowedSourceFiles fails or is empty, otherwise the first one T.toString
     */
    public String getFileName() {
        try {
            Iterator i = getAllowedSourceFiles().iterator();
            return !i.hasNext() ? "" : ((File) i.next()).toString();
        } catch (ClientException ce) {
            log.error(" ### getFileName() failed :" + ce.toString());
        }
        return "";
    }

    /**
     * Perform one file download
     *
     * @param sourcepath - the remote file path
     * @param param      - extra request headers
     * @throws ClientException - on any errors
     */
    protected void transfer(String sourcepath, HashMap param) throws ClientException {
        for (TransferListener tL : getTransferListeners()) {
            // This first notice carries the path length, not a byte count. The real size follows
            // once the response's Content-Length is known.
            tL.transferStarted(sourcepath, sourcepath.length());
        }

        String servlet = sourcepath;
        try {
            servlet = URIUtil.encodePathQuery(servlet, getEncoding());
        } catch (URIException e) {
            log.error(e);
            throw new ClientException(e);
        }

        super.authenticate();

        long resumeOffset = -1;
        long remotefilesize = -1;
        long localCRC = -1;
        CRC32 crc = null;

        File lfile = new File(localfile);
        boolean fileExists = lfile.exists();

        // Resume is tried only for an existing local file. Any value other than "xcrc" sends the
        // HEAD without requesting a CRC.
        if (getResume() != null && !getResume().equalsIgnoreCase("false") && fileExists) {
            String resumeType = null;
            HashMap headerParams = new HashMap();

            //if resume is not false, it is either true (no-crc) or xcrc (crc)
            if (getResume().equalsIgnoreCase("xcrc")) {
                resumeType = "xcrc";
                headerParams.put("X-GET-CRC", "true");
                // The range covers exactly the local length, so the server's X-CRC is over the
                // same bytes as the local CRC. A 1000-byte local file sends bytes=0-999; an empty
                // one has no bytes to cover, so it sends no Range.
                if (lfile.length() > 0)
                    headerParams.put("Range", "bytes=0-" + (lfile.length() - 1));
            } else if (getResume().equalsIgnoreCase("true")) {
                resumeType = null; // means we do not need crc
            }

            Map header = headInfo(servlet, headerParams, false);
            String textvalue = (String) header.get("Content-Length");
            if (textvalue != null)
                remotefilesize = getLong(textvalue);

            // For the ranged HEAD, Content-Length is only the part's size, so the total after the
            // last '/' takes precedence. For example, "bytes 0-999/5000" gives 5000.
            textvalue = (String) header.get("Content-Range");
            if (textvalue != null) {
                int rangepos = textvalue.lastIndexOf("/");
                if (rangepos >= 0) {
                    remotefilesize = getLong(textvalue.substring(rangepos + 1));
                }
            }

            if (remotefilesize >= 0) {
                // A local file larger than the remote one leaves resumeOffset at -1, giving a full
                // download that truncates it.
                if (remotefilesize >= lfile.length()) {
                    resumeOffset = lfile.length();

                    //if we requested an xcrc, validate it to determine whether the resume is valid
                    if (resumeType != null) {
                        String crcText = (String) header.get("X-CRC");
                        if (crcText != null && !crcText.equals("")) {
                            if (resumeType.equalsIgnoreCase("xcrc")) {
                                long remoteCRC = getHexLong(crcText);

                                // The CRC of the whole local file is kept in crc to be carried on
                                // over the appended bytes.
                                crc = getCRC(lfile, -1);

                                localCRC = crc.getValue();
                                log.info("CRC32 : Remote=" + remoteCRC + " Local=" + localCRC + " ResumeOffset=" + resumeOffset);

                                //if the server's CRC is unreadable or doesn't match
                                if (remoteCRC != localCRC) {
                                    // invalid resume, start over
                                    resumeOffset = -1;
                                    crc = null;
                                } else if (remotefilesize == resumeOffset) {
                                    String msg = "Skipping download for '" + sourcepath + "' because it is the same size and CRC on both local and remote. (WTC Optimization)";
                                    log.debug(msg);
                                    for (TransferListener tL : getTransferListeners()) {
                                        tL.transferCompleted(msg, TransferListener.CRCStatusType.CRC_STATUS_NULL);
                                    }
                                    log.info("Download completed");
                                    return;
                                }
                            } else {
                                log.info("We are not doing XCRC checksum validation...");
                            }
                        }
                    }
                }
            } else {
                // With no size reported, resumeOffset stays -1 and the Range condition below never
                // holds.
                remotefilesize = -404; // means file is missed
            }
        }

        GetMethod method = new GetMethod(servlet);
        log.info("Download (GET) started : " + servlet);
        String errorsource = null;

        if (getCustomParameters() != null) {
            for (String key : getCustomParameters().keySet()) {
                String value = getCustomParameters().get(key);
                log.debug(key + ":" + value);
                // The error-header parameter is not sent. Its value names the response header that
                // carries the server's error text.
                if (key.equalsIgnoreCase(EFTHTTPTransfer.ERRORHEADER))
                    errorsource = value;
                else
                    method.setRequestHeader(key, value);
            }
        }

        if (param != null)
            for (String key : (Set<String>) param.keySet()) {
                method.setRequestHeader(key, (String) param.get(key));
            }

        if (getZipOnFly() != null && getZipOnFly().equalsIgnoreCase("gzip")) {
            method.setRequestHeader("Accept-Encoding", "gzip");
        }

        int statuscode = -1;
        try {
            // A Range is sent only when the offset lies strictly between 0 and the remote size.
            // For example, local 1000 and remote 5000 send bytes=1000-4999; an empty local file or
            // an equal size fetches everything.
            if ((resumeOffset > 0) && (resumeOffset < remotefilesize))
                method.setRequestHeader("Range", "bytes=" + resumeOffset + "-" + (remotefilesize - 1));

            statuscode = getClient().executeMethod(method);
        } catch (IOException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (Exception e) {
            log.error("transfer() Exception:" + e.toString());
            throw new ClientException(e);
        }

        // A cancel that came while connecting has been reported; the download ends here.
        if (cancelled) {
            method.releaseConnection();
            return;
        }

        log.info("Status code = " + statuscode);
        if ((statuscode != HttpStatus.SC_OK) && (statuscode != HttpStatus.SC_PARTIAL_CONTENT)) {
            if (errorsource != null) {
                Header h = method.getResponseHeader(errorsource);
                if (h != null)
                    throw new ClientException("server error", h.getValue());
                else
                    throw new ClientException("server error", method.getStatusLine().toString());
            } else if (statuscode == HttpStatus.SC_PRECONDITION_FAILED || statuscode == HttpStatus.SC_REQUEST_TOO_LONG) {
                //user defined errors arrive as HTTP 412 or 413 and are shown to the user
                String errMessage = method.getStatusLine().toString();
                Header errHeader = method.getResponseHeader("EftHttpError");
                if (errHeader != null) {
                    errMessage += " =" + errHeader.getValue();
                } else {
                    // Without an EftHttpError header, the status line is replaced by a fixed
                    // message.
                    errMessage = "Unspecified_Download_Error";
                }
                throw new ClientException("server error", errMessage);
            }
            throw new ClientException("server error", method.getStatusLine().toString());
        }

        String statusline = method.getStatusLine().toString();
        long filesize = -1;
        // A gzip body's Content-Length is its compressed size, not the file's, so it is not read.
        Header lengthHeader = (getZipOnFly() != null && getZipOnFly().equalsIgnoreCase("gzip")) ? null
                : method.getResponseHeader("Content-Length");
        String textvalue = (lengthHeader != null) ? lengthHeader.getValue() : null;

        // if filesize not known, leave it -1
        if (textvalue != null) {
            try {
                filesize = Long.parseLong(textvalue);
            } catch (NumberFormatException e) {
                log.debug(e);
                log.info("Cannot get Content-Length for " + servlet);
            }

            // On a resumed GET, Content-Length counts only the remaining bytes, so the expected
            // size becomes the total. For example, with 5000 remote, 1000 local and Content-Length
            // 4000, filesize becomes 5000.
            if ((resumeOffset > 0) && (resumeOffset < remotefilesize)) {
                filesize = remotefilesize;
            }
        }

        for (TransferListener tL : getTransferListeners()) {
            tL.transferStarted(sourcepath, filesize);
        }

        String filename = localfile;
        FileOutputStream fos = null;
        RandomAccessFile raf = null;
        in = null;
        try {
            in = method.getResponseBodyAsStream();

            if (getZipOnFly() != null && getZipOnFly().equalsIgnoreCase("gzip")) {
                in = new UNGZIPTriggeredInputStream(in, getTransferListeners());
            } else {
                in = new CRCTriggeredInputStream(in, getTransferListeners(), true);
            }

            byte[] buf = new byte[BUFFERSIZE];
            int readbytes = -1;

            if ((resumeOffset > 0) && (resumeOffset < remotefilesize)) {
                // The local prefix's CRC seeds the wrapper, so the CRC it ends with covers the
                // whole file and not only the appended bytes. Without xcrc it is computed here.
                if (crc == null)
                    crc = getCRC(lfile, resumeOffset);
                if (in instanceof CRCTriggeredInputStream)
                    ((CRCTriggeredInputStream) in).setCRC(crc);
                else if (in instanceof UNGZIPTriggeredInputStream)
                    ((UNGZIPTriggeredInputStream) in).setCRC(crc);
                    
                raf = new RandomAccessFile(filename, "rw");
                // Writing continues at the end of the local prefix, and listeners count the
                // existing bytes as already read.
                raf.seek(resumeOffset);
                for (TransferListener tL : getTransferListeners()) {
                    tL.dataRead(resumeOffset);
                }
            } else {
                // This truncates any existing file, which is intended because no valid resume was
                // found.
                fos = new FileOutputStream(filename);
            }
            
            // Initialize the timeout timer and the task with the new data
            dlTimeoutTask = new DownloadTimeoutTask(this);
            // The timer is armed before the first read, so a server that never sends data also
            // times out.
            downloadTimer.schedule(dlTimeoutTask, timeOutPeriod);

            while (((readbytes = in.read(buf)) > 0) && !cancelled) {
                if (fos != null) {
                    fos.write(buf, 0, readbytes);
                } else if (raf != null) {
                    raf.write(buf, 0, readbytes);
                }

                // Cancel timeout task. The field is read once, as the timer's thread may clear it.
                TimerTask armed = dlTimeoutTask;
                if (armed != null) {
                    armed.cancel();
                    dlTimeoutTask = null;
                }

                // Start new timer and task with updated data
                dlTimeoutTask = new DownloadTimeoutTask(this);
                // Rearming after every chunk means the timeout fires only after timeOutPeriod with
                // no data.
                downloadTimer.schedule(dlTimeoutTask, timeOutPeriod);
            }

            // Cancel timeout task. The field is read once, as the timer's thread may clear it.
            TimerTask armed = dlTimeoutTask;
            if (armed != null) {
                // The timer is disarmed before closing, so a slow close cannot trigger a timeout
                // failure.
                armed.cancel();
                dlTimeoutTask = null;
            }

            if (fos != null) {
                fos.close();
            } else if (raf != null) {
                raf.close();
            }

            // Cleared so the finally block does not close them a second time.
            fos = null;
            raf = null;

            // When the size is known (a gzip stream has none), the file's length on disk must equal
            // it. On resume that is the total, which the seek-and-append write reaches.
            if (filesize != -1 && filesize != new File(filename).length()) {
                throw new ClientException("Failed to read the entire file on download; possible early graceful close of socket(?)" );
            }

        } catch (FileNotFoundException ffe) {
            log.error(ffe);
            throw new ClientException("Cannot access local folder", method.getStatusLine().toString());
        } catch (IOException ioe) {
            log.error(ioe);
            throw new ClientException("Cannot access local folder", method.getStatusLine().toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                } else if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
            // The connection is released on every path, including thrown errors.
            method.releaseConnection();
        }

        CRCStatusType crcstatus = CRCStatusType.CRC_STATUS_NULL;
        File f = null;
        try {
            f = new File(filename);
        } catch (NullPointerException err) {
            log.error(err);
        }
        //once we get the crc, are we validating the file?
        if (EFTApplet.isCRCRequired() && (f != null) && f.exists() && (f.length() > 0)) {
            long crcLongValue = -1;

            // The closed wrapper still holds its CRC, which avoids rereading the file. When
            // cancel() has set in to null, the file is read again instead.
            if (in != null) {
                if (in instanceof CRCTriggeredInputStream)
                    crcLongValue = ((CRCTriggeredInputStream) in).getCRC().getValue();
                else if (in instanceof UNGZIPTriggeredInputStream)
                    crcLongValue = ((UNGZIPTriggeredInputStream) in).getCRC().getValue();
            }

            if (crcLongValue != -1) {
                crcstatus = checkCRC(crcLongValue, servlet);
            } else {
                crcstatus = checkCRC(filename, servlet);
            }

            for (TransferListener tL : getTransferListeners()) {
                tL.transferCompleted(statusline, crcstatus);
            }
        } else {
            for (TransferListener tL : getTransferListeners()) {
                tL.transferCompleted(null, CRCStatusType.CRC_STATUS_NULL);
            }
        }
        log.info("Download completed");
    }

    //called by DownloadTimeoutTask when the download timer times out
    public void processDownloadTimeout() {
        if (dlTimeoutTask != null) {
            dlTimeoutTask.cancel();
            dlTimeoutTask = null;
        }

        ClientException ce = new ClientException("server error","Timed out");

        log.error(" processDownloadTimeout() Timed out on download");

        // This is skipped if a cancel has already been reported. Once reported, the download
        // counts as cancelled, so the stalled thread reports no second failure when it wakes.
        failNotification(ce);
        cancelled = true;

        // Closing the stream ends a read blocked on the stalled socket, which an interrupt does not.
        try {
            InputStream stalled = in;
            if (stalled != null)
                stalled.close();
        } catch (IOException e) {
            log.debug(e);
        }

        // Cancel the thread that is filling the file otherwise it keeps on growing...
        try {
            // Each join is limited to one second so the timer thread is never held indefinitely.
            // A thread starts only once, so each timeout has its own.
            Thread interruptorThread = new Thread(interruptor);
            interruptorThread.start();              // will try to interrupt the download thread
            interruptorThread.join(1000);           // and waits a second for it to complete for the interrupt
            mDownloadThread.join(1000);             // and waits a second for the download thread to complete
        } catch (Exception e) {
        }
        return;
    }


    //task that interrupts the download thread when the download has stalled
    Runnable interruptor = new Runnable() { // define the task as an anonymous class
        public void run() {
            mDownloadThread.interrupt();
        }
    };

    public void cancel() {
        // add only for closing streams
        try {
            cancelled = true;

            if (in != null) {
                try {
                    // Waits for any read in progress before closing the stream under it.
                    Thread.sleep(500);// wait until the current read is finished before trying to close
                } catch (InterruptedException ignored) {
                }
                in.close();
                in = null;
            }
        } catch (IOException e) {
            log.debug(e);
        }

        // Listeners are notified even when no stream was open.
        for (TransferListener tL : getTransferListeners()) {
            tL.transferCancelled();
        }
        log.info("Download cancelled");
    }

    public Object execute() throws ClientException {
        throw new ClientException("Not implemented");
    }

    public void setTimeOut(long timeOutSec) {
        //set the timeout period (in seconds) for stalled downloads
        if (timeOutSec > 0) {
            // Converts seconds to milliseconds, so 30 becomes 30000. Zero or negative input keeps
            // the previous period.
            timeOutPeriod = timeOutSec * 1000;
        }
    }

    //timerTask that fires when no data has arrived within the timeout period
    class DownloadTimeoutTask extends TimerTask {
        EFTDownload mDwnld;

        public DownloadTimeoutTask(EFTDownload mDwnld) {
            this.mDwnld = mDwnld;
        }

        public void run() {
            // This runs on the Timer's thread, not on the download thread.
            mDwnld.processDownloadTimeout();
        }
    }
}
