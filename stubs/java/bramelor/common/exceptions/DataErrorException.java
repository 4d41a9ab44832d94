// Stand-in for the framework's exception of the same name (outside code that can't be had).
// It is an IOException: ImportImages.getFilesNames throws it where only IOException is declared.
package bramelor.common.exceptions;

import java.io.IOException;

public class DataErrorException extends IOException {
	public DataErrorException(String message) {
		super(message);
	}
}
