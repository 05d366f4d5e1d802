/*
 * Receives text in pieces; XmlEscaper streams its escaped output into one.
 */
package markup.archive;

public interface TextSink {
   public void write( String s );
}
