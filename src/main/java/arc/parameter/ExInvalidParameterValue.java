/*
 * Checked exception carrying only a message, raised when an option has an unacceptable value.
 */
package arc.parameter;

public class ExInvalidParameterValue extends Exception {

	public ExInvalidParameterValue(String message) {
		super(message);
	}
}
