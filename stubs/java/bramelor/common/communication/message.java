// Stand-in for the framework's server answer (outside code that can't be had).
package bramelor.common.communication;

public class message {

	private boolean success;

	public message(boolean success) {
		this.success = success;
	}

	public boolean getSuccess() {
		return success;
	}
}
