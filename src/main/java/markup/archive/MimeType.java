/*
 * A MIME type known only by the name getName returns.
 */
package markup.archive;

public interface MimeType {

	String getName();
}
