/*
 * Lets callers supply the text that is written for attribute values and element content.
 */
package markup.archive;

public interface ValueFilter {

   String formatAttribute( XmlAttribute def, NamespaceBinding nsb );

   String formatElement( XmlElement def, NamespaceContext ctx );
}
