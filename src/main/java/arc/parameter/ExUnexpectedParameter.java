/*
 * Checked exception carrying only a message, raised when an option name is not recognized.
 */
package arc.parameter;

public class ExUnexpectedParameter extends Exception {

	public ExUnexpectedParameter(String message) {
		super(message);
	}
}
