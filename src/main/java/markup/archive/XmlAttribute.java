/*
 * An attribute's qualified name and raw value, which a binding can format for writing.
 */
package markup.archive;

public class XmlAttribute {
   private String name;
   private String value;

   public XmlAttribute( String name, String value ) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   /**
    * The name without its prefix.
    */
   public String getKey() {
      // Without a colon indexOf gives -1, so "a" stays whole; "x:a" gives "a".
      return name.substring( name.indexOf( ':' ) + 1 );
   }

   public String getValue() {
      return value;
   }

   public String formatValue( NamespaceBinding nsb ) {
      return nsb == null ? value : nsb.format( value );
   }
}
