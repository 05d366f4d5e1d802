package markup.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with its attributes, children and text; lists are null while empty.
 */
public class XmlElement {
   private String name;
   private List attributes;
   private List children;
   private String content;

   public XmlElement( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * The name without its prefix.
    */
   public String getKey() {
      return name.substring( name.indexOf( ':' ) + 1 );
   }

   public List getAttributes() {
      return attributes;
   }

   public List getChildren() {
      return children;
   }

   public String getContent() {
      return content;
   }

   public void setContent( String content ) {
      this.content = content;
   }

   public XmlElement add( XmlElement child ) {
      if( children == null )
         children = new ArrayList();
      children.add( child );
      return child;
   }

   public void add( XmlAttribute attr ) {
      if( attributes == null )
         attributes = new ArrayList();
      attributes.add( attr );
   }

   /**
    * The text, formatted by the context's binding for this element, where there is one.
    */
   public String formatValue( NamespaceContext ctx ) {
      NamespaceBinding nsb = ctx == null ? null : ctx.getBinding( getKey() );

      return nsb == null || content == null ? content : nsb.format( content );
   }
}
