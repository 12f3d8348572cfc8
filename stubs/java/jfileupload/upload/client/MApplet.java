/*
 * Stand-in for the JFileUpload library's MApplet: the applet base class that holds the page's
 * settings in a Conf.
 */
package jfileupload.upload.client;

import java.applet.Applet;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MApplet extends Applet {
	private static final Log log = LogFactory.getLog(MApplet.class);

	/**
	 * Page parameters that the transfers read from the configuration.
	 */
	private static final String[] PARAMETERS = { "url", "username", "password", "resume", "ziponfly",
			"encoding", "preemptiveauth", "verbosemode", "sm" };
	/**
	 * Highest N looked up for the paramN/valueN pairs.
	 */
	private static final int MAXEXTRAPARAMETERS = 99;

	protected Conf conf = new Conf();

	/**
	 * Copies the page's parameters, and each paramN/valueN pair, into the properties.
	 */
	public void loadParameters(Properties props) {
		for (String name : PARAMETERS) {
			String value = getParameter(name);
			if (value != null) {
				props.setProperty(name, value);
			}
		}
		for (int i = 1; i <= MAXEXTRAPARAMETERS; i++) {
			String name = getParameter("param" + i);
			String value = getParameter("value" + i);
			if (name != null && value != null) {
				props.setProperty("param" + i, name);
				props.setProperty("value" + i, value);
			}
		}
	}

	/**
	 * The stand-in ships no resource bundle of its own.
	 */
	public void loadResources() {
	}

	/**
	 * The sm parameter names a security manager policy; JDK 17 runs without one.
	 */
	public void setSM(String sm) {
		if (sm != null) {
			log.info("Security manager setting ignored: " + sm);
		}
	}

	public void setProperty(String name, String value) {
		conf.getProperties().setProperty(name, value);
	}
}
