package markup.archive;

/**
 * Formats a value for writing, handed in by the caller.
 */
public interface NamespaceBinding {

   String format( String value );
}
