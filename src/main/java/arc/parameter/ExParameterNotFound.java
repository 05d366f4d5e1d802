/*
 * Checked exception carrying only a message, declared by ArchiveFormat.createArchive.
 */
package arc.parameter;

public class ExParameterNotFound extends Exception {

	public ExParameterNotFound(String message) {
		super(message);
	}
}
