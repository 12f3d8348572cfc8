/*
 * Stand-in for the JFileUpload library's ClientException (commercial, served by no registry):
 * only the members this project calls.
 */
package jfileupload.transfer.client.core;

public class ClientException extends Exception {
	private String extMessage = null;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, String extMessage) {
		super(message);
		this.extMessage = extMessage;
	}

	public ClientException(Throwable cause) {
		super(cause.toString(), cause);
		this.extMessage = cause.getMessage();
	}

	public String getExtMessage() {
		return extMessage;
	}
}
