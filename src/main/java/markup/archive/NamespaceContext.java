package markup.archive;

/**
 * Says how the values under an element are formatted, handed in by the caller.
 */
public interface NamespaceContext {

   NamespaceBinding getBinding( String key );

   NamespaceContext getChildContext( String key );
}
