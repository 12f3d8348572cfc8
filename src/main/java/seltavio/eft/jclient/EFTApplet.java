/*
 * Runs a file transfer client as an applet whose public methods are called from page JavaScript,
 * covering the local file system, a remote file system and a shared transfer queue. init copies
 * applet parameters into the inherited configuration and the QueueManager singleton, then checks a
 * host signature to set m_bInitialized and reports that flag to the page's appletLoaded function.
 * Most entry points return the same error string while that flag is false; otherwise they do their
 * work inside AccessController.doPrivileged and reply with "[OK]", "[OK][payload]" or
 * "![code][message]". Uploads, downloads and compress jobs are not run directly: each builds a
 * TransferController from EFTFactory, sets its source and target lists, adds it to the queue and
 * returns the queue id, which the status, cancel and remove methods later take back as a string.
 */
package seltavio.eft.jclient;

import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.FileInfo;
import seltavio.eft.jclient.core.FileSystem;
import seltavio.eft.jclient.core.JSApi;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import seltavio.eft.jclient.http.RemoteFileSystem;
import seltavio.eft.jclient.http.builtin.EFTUpload;
import seltavio.eft.jclient.local.LocalFileFilter;
import seltavio.eft.jclient.local.LocalFileSystem;

import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.upload.client.MApplet;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements JSApi so the page script can call these string-in, string-out methods; every reply is
 * a plain string because values cross the Java to JavaScript bridge.
 */
public class EFTApplet extends MApplet implements JSApi {
	
	/**
	 * Static, so the anonymous PrivilegedAction classes below log through the same logger.
	 */
	private static final Log log = LogFactory.getLog(EFTApplet.class);
	
	/**
	 * Used by every *Local method and by compressLocalDirectory; the constructor attaches
	 * localfilter to it, so later filter changes affect listings and compress jobs.
	 */
	private LocalFileSystem localfs;
	private LocalFileFilter localfilter;
	private FileSystem remotefs;
	/**
	 * Stays -1 unless init parses the queueconcurrency parameter; init passes it to the
	 * QueueManager either way.
	 */
	private int queueconcurrency;

	private EFTFactory eftfactory;
	
	/**
	 * Builds the shared collaborators before init runs; the assignments to null are overwritten a
	 * few lines later.
	 */
	public EFTApplet() {
		this.localfs = null;
		this.localfilter = null;
		this.remotefs = null;
		this.queueconcurrency = -1;
		this.eftfactory = null;
		
		this.eftfactory = EFTFactory.getInstance();
		// conf is inherited and the superclass constructor has already run, so it exists here, but
		// init has not yet filled in its codebase or parameters.
		this.eftfactory.setDependentFactory(conf);
		
		this.localfs = new LocalFileSystem();
		this.localfilter = new LocalFileFilter();
		this.localfs.setFileFilter(this.localfilter);
		// The remote file system gets the same factory instance that later supplies the upload,
		// download, compress and logout controllers.
		this.remotefs = new RemoteFileSystem(this.eftfactory);
	}
	
	public String getVersion() {
		return "SeltaVio EFT Applet 1.4.1/JFileUpload 2.8 Build BETA.001";
	}
	
	/**
	 * Order matters: the configuration gets its codebase and parameters first, logging and
	 * resources next, then queue and timeout settings, then loadUI. The signature check that sets
	 * m_bInitialized runs after all of these, and the page is notified last.
	 */
	public void init() {
		conf.setCodebase(getCodeBase());
		conf.setDocumentbase(getDocumentBase());
		
		super.loadParameters(conf.getProperties());
	
		conf.initVerboseMode();
		
		// Only "none", "debug" and "trace" (any case) change anything, mapping to fatal, debug and
		// trace for the commons-logging SimpleLog level of loggers named under "seltavio"; a
		// missing or other value leaves the system property untouched.
		String strSetting = conf.getProperty("verbosemode");
		if(strSetting != null)
		{
			if(strSetting.equalsIgnoreCase("none")) {
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "fatal");
			}
			else if(strSetting.equalsIgnoreCase("debug")) {
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "debug");				
			}
			else if(strSetting.equalsIgnoreCase("trace")) {
				System.setProperty("org.apache.commons.logging.simplelog.log.seltavio", "trace");
			}
		}
		
		super.loadResources();
		super.setSM(conf.getProperty("sm"));
		
		log.info("====================================================================");
		log.info(" EFTApplet: Build Aug 2011 : Compiled using jdk1.5.0_22 [for EFT6.4 view]");
		log.info("====================================================================");
		
		// set the queueconcurrency
		String qconc =  getParameter("queueconcurrency");
		// A missing or empty parameter keeps -1; "4" gives 4; "four" is logged and also keeps -1.
		if ((qconc != null) && (!qconc.equals(""))) {
			try {
				this.queueconcurrency = Integer.parseInt(qconc);
				log.info("Http concurrent transfers = " + this.queueconcurrency);
			}
			catch (NumberFormatException ex) {
				log.error("Cannot parse queueconcurrency : " + ex.getMessage());
			}
		}
		
		QueueManager qm = QueueManager.getInstance();
		
		// Runs even when no parameter was given, so the QueueManager always receives some value,
		// possibly -1.
		qm.setConcurrency(this.queueconcurrency);

		// read applet param retry_delay
    	int nRetryDelay = EFTApplet.RETRY_DELAY_DEFAULT;
		// Falls back to RETRY_DELAY_DEFAULT (30) when the parameter is missing, empty or not an
		// integer.
		String rd =  getParameter("retry_delay");
		if ((rd != null) && (!rd.equals(""))) {
			try	{
				nRetryDelay = Integer.parseInt(rd);
				log.info("Delay between retries of failed transfers = " + nRetryDelay);
			}
			catch (NumberFormatException ex) {
				log.error("Cannot parse retry_delay : " + ex.getMessage() + " seconds.");
			}
		}
		qm.setRetryDelay(nRetryDelay);
				
		// Parsed as an int into a long field, so a value beyond int range fails parsing and the
		// default of 60 stays; the same holds for the upload timeout below.
		String dt = getParameter("download_timeout_period");
		if ((dt != null) && (!dt.equals("")))
		{
			try	{
				downloadTimeoutPeriod = Integer.parseInt(dt);
				log.info("Download timeout period = " + downloadTimeoutPeriod + " seconds.");
			}
			catch (NumberFormatException ex) {
				log.error("Cannot parse download_timeout_period : " + ex.getMessage());
			}
		}

		String ut = getParameter("upload_timeout_period");
		if ((ut != null) && (!ut.equals("")))
		{
			try	{
				uploadTimeoutPeriod = Integer.parseInt(ut);
				log.info("Upload timeout period = " + uploadTimeoutPeriod + " seconds.");
			}
			catch (NumberFormatException ex) {
				log.error("Cannot parse upload_timeout_period : " + ex.getMessage());
			}
		}
		
		// Overridable hook, empty here, called before the signature check.
		loadUI();
				
     // The only place m_bInitialized is assigned; every guarded method refuses work until this has
     // produced true.
     m_bInitialized = initializeApplet(getCodeBase());   
     
        boolean bURLSuccess = true;
        try {
            // Calls the page's appletLoaded with the flag, e.g. "javascript:appletLoaded(false)",
            // by opening a javascript: URL in the same frame.
            URL url = new URL("javascript:appletLoaded("+ Boolean.toString(m_bInitialized) + ")"); 
            getAppletContext().showDocument(url, "_self");
        }
        catch( Exception ex ) {
            //attempt 2
        	bURLSuccess = false;
            ex.printStackTrace();    	
        }
        
        // The JSObject route is tried only if showDocument threw; a failure there too is only
        // printed, so the page may never hear the result.
        if( bURLSuccess == false ) {
            try{
                JSObject.getWindow(this).eval("appletLoaded(" + Boolean.toString(m_bInitialized) + ")");
            }
            catch( Exception ex ) {
            	ex.printStackTrace();
            }
        } 
	}
	
	/**
	 * Sets the custom encoding.
	 */
	private static String strEncoding = null;
	
	/**
	 * strEncoding is static and null until this is called, so one value is shared by every
	 * instance loaded by the same class loader; the value is stored as given, null included.
	 */
	public static void setEncoding(String encoding) {
		strEncoding = encoding;
		log.debug("Encoding is set to:"+strEncoding);
	}
	
	public static String getEncoding() {
		return strEncoding;
	}
	
	/**
	 * Toggles whether a CRC check is required.
	 */
	private static boolean bCRCRequired = true;
	
	/**
	 * bCRCRequired starts true; only "true" in any case keeps or sets it, and any other text such
	 * as "yes" or "1" clears it. chk must not be null, because equalsIgnoreCase is called on it.
	 */
	public static void setCRCCheckSelection(String chk)
	{	
			if (chk.equalsIgnoreCase("true")) {
				bCRCRequired = true;
			}
			else {
				bCRCRequired = false;
			}
	}

	/**
	 * Static count, 0 by default, written by the instance method setRequeueCount and read through
	 * the static getAutoRequeueCnt.
	 */
	private static int nReQueueCnt = 0;

	public static int getAutoRequeueCnt() {
		return nReQueueCnt;
	}
	
	/**
	 * "3" stores 3 and returns "[OK]". "x" or null (Integer.parseInt throws NumberFormatException
	 * for null) stores 0 and returns "", not an error string, so callers cannot tell failure from
	 * the reply format alone.
	 */
	public String setRequeueCount(String reqcnt)
	{
		String result = "";
		
		try {
			nReQueueCnt = Integer.parseInt(reqcnt);
			result = "[OK]";
		}
		catch (NumberFormatException nfe) {
			nReQueueCnt = 0;
		}
		
		log.info("Requeue count = " + nReQueueCnt);

		return result;
	}
	
	public static boolean isCRCRequired() {
		return bCRCRequired;
	}
	
	/**
	 * The browser calls stop when the applet is stopped; this only raises the destroy flag on the
	 * queue singleton that every queued transfer shares.
	 */
	public void stop() {		
		QueueManager qm = QueueManager.getInstance();
		qm.setDestroy(true);
	}
	
	/**
	 * Empty hook that init calls; a subclass can override it to build an interface.
	 */
	public void loadUI() {}
	
	/**
	 * Send connection information to applet 
	 * 
	 * @param protocol       includes "https" or "http"
	 * @param host       address of the host to connect to
	 * @param port       port of the connection to host
	 * @param username   username
	 * @param password   password
	 * 
	 * @return result string "[OK]"
	 * 
	 */
	public String setConnectionInformation(String protocol, String host, String port, String username, String password) {	
		Properties props = conf.getProperties();
		
		//------------------------
		// Username & Password 
		props.setProperty("username", username);
		props.setProperty("password", password);
		props.setProperty("url", protocol +"://"+host+":"+port);
		
		return serialize("");
	}
	
	/**
	 * Sets HTTP Proxy server information 
	 * 
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * 
	 * @return result string "[OK]"
	 */
	public String setProxyInformation(String host, String port, String username, String password) {
		// User & Password
		setProxyUserPassword(username, password);
		
		// host & port
		Properties props = conf.getProperties();
		// Proxy settings go into numbered param/value slots: 1 user, 2 password, 3 host, 4 port,
		// with 9 used by the NTLM overload. A null or empty argument skips its slot, so any
		// earlier value stays in place.
		if (host != null && !host.equals("")){
			props.setProperty("param3", "httpproxyhost");
			props.setProperty("value3", host);
		}
		if(port != null && !port.equals("")){
			props.setProperty("param4", "httpproxyport");
			props.setProperty("value4", port);
		}
		
		return serialize("");
	}
	
	/**
	 * Sets NTLM compatible HTTP Proxy server information 
	 * 
	 * @param domain
	 * @param username
	 * @param password
	 * 
	 * @return result string "[OK]"
	 */
	public String setProxyInformation(String domain, String username, String password) {
		// User & Password
		setProxyUserPassword(username, password);
		
		// domain
		if(domain != null && !domain.equals("")){
			// Shares slots 1 and 2 with the other overload through setProxyUserPassword and adds
			// only slot 9.
			Properties props = conf.getProperties();
			props.setProperty("param9", "httpntlmdomain");
			props.setProperty("value9", domain);
		}
		
		return serialize("");
	}
	
	/**
	 * Set HTTP Proxy username and password, can be called by both setProxyInformation(..) functions 
	 * 
	 * @param username
	 * @param password
	 */
	protected void setProxyUserPassword(String username, String password) {
		// A blank username or password does not clear an earlier value in slot 1 or 2.
		Properties props = conf.getProperties();
		
		if(username != null && !username.equals("")){
			props.setProperty("param1", "httpproxyusername");
			props.setProperty("value1", username);
		}
		
		if(password != null && !password.equals("")){
			props.setProperty("param2", "httpproxypassword");
			props.setProperty("value2", password);
		}
	}
	
	
	/**
	 * Sets whether or not applet sends authorization preemptively 
	 * 
	 * @param bPreEmptiveAuth
	 */
	public void setPreemptiveAuth( String bPreEmptiveAuth ) {
		  // Stored as given without validation; a null value would be rejected by Properties.
		  conf.getProperties()
		  	.setProperty("preemptiveauth", bPreEmptiveAuth);		
	}
	
	/**
	 * Template for the guarded file methods: refuse with code -1 when not initialized, otherwise
	 * run inside doPrivileged so file access is checked against this code's own permissions rather
	 * than those of the calling script frames. The reply starts as "[OK]" and becomes the error
	 * string only on ClientException; any other runtime exception propagates out of doPrivileged
	 * to the caller.
	 */
	public String renameLocal(final String oldfile, final String newfile) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				String result = serialize("");
				
				try {
				    log.debug("renameLocal('" + oldfile + "','" + newfile + "')");
					localfs.rename(oldfile, newfile);
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
		}

	/**
	 * Only "true" in any case forces; "false", null or any other text such as "1" leaves bForce
	 * false.
	 */
	public String deleteLocal(final String file, final String force) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
			String result = serialize("");
			
			try {
				log.debug("deleteLocal('" + file + "')");
				boolean bForce = false;
				if (force != null) {
					if (force.equalsIgnoreCase("true")) {
						bForce = true;
					}
					else if (force.equalsIgnoreCase("false")) {
						bForce = false;
					}
				}
				localfs.delete(file, bForce);
			}
			
			catch (ClientException ex) {
				log.error(ex);
				result = serializeError(ex);
			}
			
			return result;
			}			
		});
		
		return result;
	}

	/**
	 * Same template as renameLocal; returns "[OK]" or the serialized ClientException.
	 */
	public String copyLocalFile(final String oldfile, final String newfile) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() {
			
			
			public Object run() {
			String result = serialize("");
			try {
				
				log.debug("copyLocal('" + oldfile + "','" + newfile + "')");			
				localfs.copyFile(oldfile, newfile);
			}
			
			catch (ClientException ex) {
				log.error(ex);
				result = serializeError(ex);
			}
			
			return  result;
			}			
		});
		
		return  result;
	}

	/**
	 * Same template; one path in, "[OK]" or an error out.
	 */
	public String makeLocalDirectory(final String file) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				
				try {
					log.debug("makeLocalDirectory('" + file + "')");
					localfs.makeDirectory(file);
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}

	/**
	 * The payload is whatever the returned list's toString yields, so how each entry looks depends
	 * on the element type's toString.
	 */
	public String listLocal(final String dir) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
					log.debug("listLocal('" + dir + "')");
					List list = localfs.listDirectory(dir);
					result = serialize(list.toString());
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * Same reply shape as listLocal, built from the roots list.
	 */
	public String listLocalRoots() {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
					log.debug("listLocalRoots()");
					List list = localfs.listRoots();
					result = serialize(list.toString());
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * Uses FileInfo's toString(true) form, as do the default and temporary directory methods,
	 * while infoLocal uses plain toString.
	 */
	public String getLocalHomeDirectory() {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
					log.debug("getLocalHomeDirectory()");
					FileInfo info = localfs.getHomeDirectory();
					result = serialize(info.toString(true));
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * The readiness check runs inside the privileged action here, but it returns the same error
	 * string as the other guarded methods.
	 */
	public String getLocalDefaultDirectory() {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				if (m_bInitialized == false) {
					return "![-1][Web Transfer Client is not properly initialized.]";
				}

				Object result = null;
				
				try {
					log.debug("getLocalDefaultDirectory()");
					FileInfo info = localfs.getDefaultDirectory();
					result = serialize(info.toString(true));
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * Same reply shape as getLocalHomeDirectory.
	 */
	public String getLocalTemporaryDirectory() {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
					log.debug("getLocalTemporaryDirectory()");
					FileInfo info = localfs.getTemporaryDirectory();
					result = serialize(info.toString(true));
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * The argument names the hidden-file filter, so it is inverted for setHiddenAllowed: "true"
	 * hides hidden files, while "false", null or any other value allows them. The filter object is
	 * the one attached to localfs, so the change applies to later listLocal calls and compress
	 * jobs.
	 */
	public String setLocalHiddenFilter(final String bEnable) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				String result = serialize("");
				
				log.debug("setLocalHiddenFilter('" + bEnable + "')");
				
				boolean filterHidden = false;
				if (bEnable != null) {
					if (bEnable.equalsIgnoreCase("true")) {
						filterHidden = true;
					}
					else if (bEnable.equalsIgnoreCase("false")) {
						filterHidden = false;
					}
				}
				
				localfilter.setHiddenAllowed(!filterHidden);
				
				return result;
			}
		});
		
		return result;
	}

	/**
	 * Queues the compression and replies "[OK][id]" at once; there is no ClientException handling
	 * here, and the job's progress is read through getItemStatus with that id.
	 */
	public String compressLocalDirectory(final String localdir, final String zipfile, final String level) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
			    log.debug("compressLocalDirectory('" + localdir + "','" + zipfile + "','" + level + "')");
			
			    TransferController tc = eftfactory.getCompressTransferController();
			    
			    // Source is the directory plus the current file filter, and target is the zip path
			    // plus an Integer level, each a two-element list in that order; a level of "abc"
			    // is logged and becomes 0, while "9" gives 9.
			    List src = new ArrayList(2);
			    src.add(localdir);
			    src.add(localfs.getFileFilter());
			    
			    List tgt = new ArrayList(2);
			    tgt.add(zipfile);
			    int i = 0;
			    try {
			    	i = Integer.parseInt(level);
			    }
			    catch (NumberFormatException ex) {
			    	log.error("Cannot parse compress level : " + ex.getMessage());
			    }
			    tgt.add(new Integer(i));
			    
			    tc.setSource(src);
			    tc.setTarget(tgt);
			    
			    QueueManager qm = QueueManager.getInstance();
			    
			    long id = qm.add(tc);
			    return serialize(String.valueOf(id));
			}			
		});
		
		return result;
	}

	/**
	 * Asks localfs.info for one entry; infoLocalDirectory below goes through localfs.infoDirectory
	 * instead, and both serialize with plain toString.
	 */
	public String infoLocal(final String file) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
				    log.debug("infoLocal('" + file + "')");
					FileInfo info = localfs.info(file);
					result = serialize(info.toString());
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	public String infoLocalDirectory(final String dir) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
				    log.debug("infoLocalDirectory('" + dir + "')");
					FileInfo info = localfs.infoDirectory(dir);
					result = serialize(info.toString());
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}

	/**
	 * Since serialize treats null and "" alike, an empty or null display name comes back as bare
	 * "[OK]" with no payload.
	 */
	public String getFolderDisplayName(final String dir) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
				    log.debug("getFolderDisplayName('" + dir + "')");
				    String displayName = localfs.getFolderDisplayName(dir);
					result = serialize(displayName);
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}


	/**
	 * Remote operations from here to makeRemoteDirectory run on the calling thread through
	 * remotefs instead of being queued, so the caller waits for the server's answer.
	 */
	public String listRemote(final String uri) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = null;
				
				try {
					log.debug("listRemote('" + uri + "')");
					List list = remotefs.listDirectory(uri);
					result = serialize(list.toString());
				}
						
				catch (ClientException ex) {
						result = serializeError(ex);
				}
				
				return result;
			}
		});
	
		return (String)result;
	}

	public String renameRemote(final String oldfile, final String newfile) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				
				try {
					log.debug("renameRemoteFile('" + oldfile + "','" + newfile + "')");
					remotefs.rename(oldfile, newfile);
				}

				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}

	public String copyRemoteFile(final String sourceuri, final String targeturi) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			
			public Object run() {
				String result = serialize("");
				try {
				    log.debug("copyRemoteFile('" + sourceuri + "','" + targeturi + "')");
					remotefs.copyFile(sourceuri, targeturi);
				}

				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}
	
	/**
	 * Always passes true for the force flag; unlike deleteLocal there is no argument to change it.
	 */
	public String deleteRemote(final String uri) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				try {
				    log.debug("deleteRemote('" + uri + "')");
				    
				    remotefs.delete(uri, true);
				}

				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}
	
	/**
	 * The initial "[OK]" is always replaced, either by the info payload or by the error string.
	 */
	public String infoRemote(final String uri) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				Object result = serialize("");
				try {
				    log.debug("infoRemote('" + uri + "')");
					FileInfo info = remotefs.info(uri);
					result = serialize(info.toString());
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
					
				}
				
				return result;
			}			
		});
		
		return (String) result;
	}
	
	public String makeRemoteDirectory(final String uri) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				try {
				    log.debug("makeRemoteDirectory('" + uri + "')");
					remotefs.makeDirectory(uri);
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}

	/**
	 * The logout controller is executed directly on the calling thread and never enters the queue,
	 * so it does not wait behind queued transfers.
	 */
	public String logout() {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		String result = (String)AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				try {
				    log.debug("logout()"); 
				    
				    TransferController tc = eftfactory.getLogoutTransferController();				    
				    tc.execute();
				}
				
				catch (ClientException ex) {
					log.error(ex);
					result = serializeError(ex);
				}
				
				return result;
			}			
		});
		
		return result;
	}
	
	/**
	 * Alias of the two-argument upload; both queue with a null listener.
	 */
	public String DoUpload(final String localfile, final String remoteuri) {
		return upload(localfile, remoteuri, null);
	}
	
	public String upload(final String localfile, final String remoteuri) {
		return upload(localfile, remoteuri, null);
	}
	
	/**
	 * Queues a single-file upload: one-element source and target lists, the listener, and
	 * uploadTimeoutPeriod, which is 60 unless init parsed upload_timeout_period. Replies
	 * "[OK][id]", where id is what QueueManager.add returned.
	 */
	public String upload(final String localfile, final String remoteuri, final TransferListener listener) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				
			    log.debug("upload('" + localfile + "','" + remoteuri + "')");
			    
			    TransferController transfer = eftfactory.getUploadTransferController();
			    
			    List src = new ArrayList(1);
				src.add(localfile);
				
				List tgt = new ArrayList(1);
				tgt.add(remoteuri);
			    
				transfer.setSource(src);
				transfer.setTarget(tgt);
				transfer.addTransferListener(listener);
				transfer.setTimeOut(uploadTimeoutPeriod);
				
				QueueManager qm = QueueManager.getInstance();			
				long id = qm.add(transfer);
				return serialize(String.valueOf(id));
			}			
		});
		
		return (String) result;
	}
	
	/**
	 * Written only by init and read by calls from the page that may arrive on other threads;
	 * volatile makes init's write visible to them.
	 */
	private volatile boolean m_bInitialized = false;
	
	public String test() {
		return	"just testing| here|dont you |know";
	}
	
	/**
	 * Queues a chunked upload.
	 */
	public String uploadChunked(final String localfile, final String remoteuri) {
		// Routes through the four-argument upload with chunking on and no listener.
		return upload(localfile, remoteuri, null, true);
	}
	
	/**
	 * Queues an upload with the upload timeout and the given chunked flag.
	 */
	public String upload(final String localfile, final String remoteuri, final TransferListener listener, final boolean bChunked) {
		// Same steps as the three-argument upload plus setChunked. The cast needs the factory's
		// upload controller to be an EFTUpload; otherwise a ClassCastException leaves doPrivileged
		// before anything is queued.
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				
			    log.debug("upload('" + localfile + "','" + remoteuri + "')");
			    
			    TransferController transfer = eftfactory.getUploadTransferController();
			    
			    List src = new ArrayList(1);
				src.add(localfile);
				
				List tgt = new ArrayList(1);
				tgt.add(remoteuri);
			    
				transfer.setSource(src);
				transfer.setTarget(tgt);
				transfer.addTransferListener(listener);
				transfer.setTimeOut(uploadTimeoutPeriod);
				
				// set the chunked http flag
				((EFTUpload) transfer).setChunked(bChunked);
				
				QueueManager qm = QueueManager.getInstance();			
				long id = qm.add(transfer);
				return serialize(String.valueOf(id));
			}			
		});
		
		return (String) result;
	}

	/**
	 * Checks readiness and then delegates to the three-argument form, which checks again.
	 */
	public String download(final String remoteuri, final String localfile) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		return download(remoteuri, localfile, null);
	}

	/**
	 * Mirrors upload with source and target swapped, the remote uri in src and the local path in
	 * tgt, and uses downloadTimeoutPeriod instead of the upload timeout.
	 */
	public String download(final String remoteuri, final String localfile, final TransferListener listener) {
		if (m_bInitialized == false) {
			return "![-1][Web Transfer Client is not properly initialized.]";
		}

		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				log.debug("download('" + remoteuri + "','" + localfile + "')");
			    	
				TransferController transfer = eftfactory.getDownloadTransferController();
				
				List src = new ArrayList(1);
				src.add(remoteuri);
				
				List tgt = new ArrayList(1);
				tgt.add(localfile);
			    
				transfer.setSource(src);
				transfer.setTarget(tgt);
				transfer.addTransferListener(listener);
								
				transfer.setTimeOut(downloadTimeoutPeriod);
			    
				QueueManager qm = QueueManager.getInstance();			
				long id = qm.add(transfer);
				return serialize(String.valueOf(id));
			}			
		});
		
		return (String) result;
	}

	/**
	 * No readiness check, so the queue can be queried at any time. A non-numeric id is logged and
	 * -1 is sent to getStatus, where a ClientException becomes the error string.
	 */
	public String getItemStatus(final String itemid) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
		    	long id = -1;
				try {
					id = Long.parseLong(itemid);
				}
				catch (NumberFormatException ex) {
					log.error("Cannot parse id : " + ex.getMessage());
				}
				
				QueueManager qm = QueueManager.getInstance();
				try {
					TransferStatus status = qm.getStatus(id);
					return serialize(status.toString());
				}
				catch (ClientException ex) {
					return serializeError(ex);
				}
			}			
		});
		
		return (String) result;
	}

	
	/**
	 * Uses the same force parsing as deleteLocal, where only "true" forces; a non-numeric id is
	 * passed on as -1.
	 */
	public String cancelItem(final String itemid, final String force) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				log.debug("cancelItem('" + itemid + "')");
		    	long id = -1;
		    	boolean forced = false;
				try {
					id = Long.parseLong(itemid);
				}
				catch (NumberFormatException ex) {
					log.error("Cannot parse id : " + ex.getMessage());
				}
				
				if (force != null) {
					if (force.equalsIgnoreCase("true")) {
						forced = true;
					}
					else if (force.equalsIgnoreCase("false")) {
						forced = false;
					}
				}
				
				QueueManager qm = QueueManager.getInstance();
				try {
					qm.cancelItem(id, forced);
					return serialize("");
				}
				catch (ClientException ex) {
					return serializeError(ex);
				}
			}
		});
		
		return (String) result;
	}
	
	/**
	 * Same id parsing as cancelItem; replies "[OK]" or the serialized ClientException.
	 */
	public String removeItemFromQueueOut(final String itemid) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				log.debug("removeItem('" + itemid + "')");
		    	long id = -1;
				try {
					id = Long.parseLong(itemid);
				}
				catch (NumberFormatException ex) {
					log.error("Cannot parse id : " + ex.getMessage());
				}
				
				QueueManager qm = QueueManager.getInstance();
				try {
					qm.removeItemFromQueueOut(id);
					return serialize("");
				}
				catch (ClientException ex) {
					return serializeError(ex);
				}
			}
		});
		
		return (String) result;
	}
	
	/**
	 * The queue id is parsed as an int with -1 as the fallback. A count of 0 still comes back as
	 * "[OK][0]", because "0" is not empty.
	 */
	public String getQueueSize(final String queueid) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				log.debug("getQueueSize('" + queueid + "')");
		    	int qid = -1;
				try {
					qid = Integer.parseInt(queueid);
				}
				catch (NumberFormatException ex) {
					log.error("Cannot parse id : " + ex.getMessage());
				}
				
				QueueManager qm = QueueManager.getInstance();
				int size = qm.getQueueSize(qid);
				return serialize(String.valueOf(size));
			}
		});
		
		return (String) result;
	}


	/**
	 * The payload is the toString of the item list QueueManager returns for that queue id.
	 */
	public String getQueueItems(final String queueid) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				log.debug("getQueueItems('" + queueid + "')");
		    	int qid = -1;
				try {
					qid = Integer.parseInt(queueid);
				}
				catch (NumberFormatException ex) {
					log.error("Cannot parse id : " + ex.getMessage());
				}
				
				QueueManager qm = QueueManager.getInstance();
				List items = qm.getQueueItems(qid);
				return serialize(items.toString());
			}
		});
		
		return (String) result;
	}

	
	/**
	 * Every name and value is first stored through the inherited setProperty. "queueconcurrency"
	 * in any case is also applied to the QueueManager at once, but not to this.queueconcurrency;
	 * if its value is not an integer the property is still stored and the concurrency stays as it
	 * was.
	 */
	public String setAppletProperty(final String name, final String value) {
		Object result = AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				String result = serialize("");
				log.debug("setAppletProperty('" + name + "','" + value + "')");
				
				setProperty(name, value);
				
				if (0 == name.compareToIgnoreCase("queueconcurrency")) {
					try {
						int iqc = Integer.parseInt(value);
						log.info("Http concurrent transfers = " + iqc);
						
						QueueManager qm = QueueManager.getInstance();
						qm.setConcurrency(iqc);
						
						log.info("Http concurrent transfers = " + iqc);
					}
					catch (NumberFormatException ex) {
						log.error("Cannot parse queueconcurrency : " + ex.getMessage());
					}
				}

				
				return result;
			}
		});
		
		return (String) result;
	}

	/**
	 * Null or "" gives "[OK]"; "7" gives "[OK][7]". The page tells success from failure by the
	 * leading "[" or "!".
	 */
	public String serialize(String result) {
		if (result == null || result.equals("")) {
			result = "[OK]";
		}
		else {
			result = "[OK][" + result + "]";
		}
		
		return result;
	}
	
	/**
	 * For example, message "-1" with the not-initialized text as its extended message yields the
	 * same string the readiness guards return.
	 */
	public String serializeError(ClientException ex) {
		return "![" + ex.getMessage() + "][" + ex.getExtMessage() + "]";
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first. The & 15 masks off sign extension, so
	 * byte -85 (0xAB) gives (-6 & 15) = 10, which is 'A', then 11, which is 'B', producing "AB".
	 */
	public static final String toHex (byte[] b) {
		StringBuffer sb=new StringBuffer(b.length*2);
    
    for (int i=0;i<b.length;i++) {
    	sb.append(hex[(b[i]>>4)&15]).append(hex[b[i]&15]);
    }

    return sb.toString();
	}
	
	/**
	 * Index 0 to 15 maps to its hex digit, with letters in uppercase.
	 */
	private static final char[] hex={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	/**
	 * These public statics are not final. RETRY_DELAY_DEFAULT is read each time init runs, but the
	 * two timeout defaults are copied into the instance fields when the applet is constructed.
	 */
	public static int RETRY_DELAY_DEFAULT =	30;
	public static int DOWNLOAD_TIMEOUT_DEFAULT = 60;
	public long downloadTimeoutPeriod = DOWNLOAD_TIMEOUT_DEFAULT;
	
	public static int UPLOAD_TIMEOUT_DEFAULT = 60;
	public long uploadTimeoutPeriod = UPLOAD_TIMEOUT_DEFAULT; 
	
	
	/**
	 * Hashes the value6 parameter joined by "//" to the codebase host, using SHA-256 over the
	 * platform default charset bytes, and compares the 64-character hex digest with the
	 * hostsignature parameter, ignoring case. A missing hostsignature compares unequal, and any
	 * exception, such as no SHA-256 provider, also gives false.
	 */
	public boolean initializeApplet(URL codeurl) {
		boolean result = true;
		String errmsg = "[OK]";
		
		try {
			String hostsignature = getParameter("hostsignature");
			String strHost6 = getParameter("value6") +"//"+ codeurl.getHost();
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(strHost6.getBytes());
			
			String newsig = toHex(sha.digest());
			
			// initialization succeeds only when the host signature matches
			if (newsig.equalsIgnoreCase(hostsignature)) {
				result = true;
			}
			else {
				result = false;
			}
		}
		
		catch (Exception ex) {			
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Lets page script write its own lines into the applet log at info level.
	 */
	public void logMsg(String msg)
	{
		log.info(msg);
	}


// Cancels all pending transfers
public String cancelAllPending() {
  // No readiness check; replies "[OK]" or the serialized ClientException.
  Object result = AccessController.doPrivileged(new PrivilegedAction() { 
    public Object run() {
      log.debug("cancelAllPending");
      
      QueueManager qm = QueueManager.getInstance();
      try {
        qm.cancelAllPending();
        return serialize("");
      }
      catch (ClientException ex) {
        return serializeError(ex);
      }
    }
  });
  
  return (String) result;
}

// Cancels all transfers in progress
public String cancelAllInProgress() {
  
  // Unlike the other queue methods, the success value is whatever QueueManager.cancelAllInProgress
  // returns, passed back without serialize, and the cast below requires it to be a String or null.
  Object result = AccessController.doPrivileged(new PrivilegedAction() 
  { 
    public Object run() {
        log.debug("cancelAllPending");

        QueueManager qm = QueueManager.getInstance();
        try
        {
          return qm.cancelAllInProgress();
        }
        catch (ClientException ex) {
          return serializeError(ex);
        }
      }
  });
  
  return (String) result;
}


}
