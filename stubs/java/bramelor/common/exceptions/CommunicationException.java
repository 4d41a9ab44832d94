// Stand-in for the framework's exception of the same name (outside code that can't be had).
package bramelor.common.exceptions;

public class CommunicationException extends Exception {
	public CommunicationException(String message) {
		super(message);
	}
}
