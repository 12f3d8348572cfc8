/*
 * Stand-in for the JFileUpload library's Conf: the applet's live settings, which every later
 * transfer reads.
 */
package jfileupload.upload.client;

import java.net.URL;
import java.util.Properties;

public class Conf {
	private final Properties properties = new Properties();
	private URL codebase = null;
	private URL documentbase = null;

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}

	public URL getCodebase() {
		return codebase;
	}

	public void setDocumentbase(URL documentbase) {
		this.documentbase = documentbase;
	}

	public URL getDocumentbase() {
		return documentbase;
	}

	/**
	 * The library's own loggers follow the verbosemode setting (none, debug or trace).
	 */
	public void initVerboseMode() {
		String mode = getProperty("verbosemode");
		if (mode != null) {
			String level = mode.equalsIgnoreCase("none") ? "fatal" : mode.toLowerCase();
			System.setProperty("org.apache.commons.logging.simplelog.log.jfileupload", level);
		}
	}
}
