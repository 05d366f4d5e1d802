/*
 * Handed to a read task's reading as its stop test; one method, so a lambda fits.
 */
package markup.archive;

public interface StopCondition {

	boolean isStopped();
}
