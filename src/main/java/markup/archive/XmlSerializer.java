/*
 * Writes XmlElement trees as XML text through the abstract writeRaw, and is itself the TextSink
 * for XmlEscaper. writeElement writes a tag with its attributes and content, then recurses into
 * the children. It adds an xmlns attribute for a prefix only when neither the element's own
 * attributes nor any enclosing declaration on elementStack already covers it. writeElement pushes
 * a declaration onto elementStack before the children and pops it after them; endElement and
 * endAll pop entries and write closing tags for them.
 */
package markup.archive;

import java.util.Iterator;
import java.util.Stack;

public abstract class XmlSerializer extends MarkupWriterBase implements TextSink {

   private Stack elementStack = new Stack();
   private String encoding = null;
   private int depth = 0;
   private boolean indenting = false;

   public XmlSerializer( String encoding ) {
      this.encoding = encoding;
      this.indenting = false;
      this.depth = 0;
   }

   public boolean isIndenting() {

      return indenting;
   }

   /**
    * With outermost false, the element's own tag, attributes and content are skipped and only its
    * children are written; each child is written as outermost, with its own child context.
    */
   public void writeElement( XmlElement element, NamespaceContext ctx, boolean outermost, ValueFilter filter ) {

      // Non-null children or content produce an open and a close tag; with neither, the tag is
      // self-closed.
      boolean hasContent = element.getChildren() != null || element.getContent() != null;

      NamespaceDecl decl = null;
      if( outermost ) {
         writeRaw( "<" );

         String name = element.getName();
         writeRaw( name );

         decl = new NamespaceDecl( name, element.getAttributes() );
         // Called while the start tag is still open, so any xmlns attribute appears among the
         // element's attributes.
         declareNamespace( decl );

         if( element.getAttributes() != null ) {
            for( Iterator it = element.getAttributes().iterator(); it.hasNext(); ) {
               XmlAttribute attr = (XmlAttribute)it.next();

               writeRaw( " " );
               writeRaw( attr.getName() );

               writeRaw( "=\"" );

               // Without a context, the value is formatted with a null binding.
               NamespaceBinding nsb = null;
               if( ctx != null )
                  nsb = ctx.getBinding( attr.getKey() );

               String val = filter == null ? attr.formatValue( nsb ) : filter.formatAttribute( attr, nsb );

               writeEscaped( val );

               writeRaw( "\"" );
            }
         }

         if( hasContent ) {
            writeRaw( ">" );

            // Content goes through writeText and is therefore escaped; a null result writes
            // nothing.
            writeText( filter == null ? element.formatValue( ctx ) : filter.formatElement( element, ctx ) );
         }
         else {
            writeRaw( "/>" );
         }
      }

      if( element.getChildren() != null ) {

         if( outermost && isIndenting() ) {
            writeRaw( "\n" );
         }

         // The declaration can be seen by the children's isNamespaceDeclared checks only while
         // they are written, and is removed afterwards.
         if( decl != null )
            elementStack.push( decl );

         for( Iterator i = element.getChildren().iterator(); i.hasNext(); ) {
            XmlElement child = (XmlElement)i.next();

            NamespaceContext nextCtx = ctx == null ? null : ctx.getChildContext( child.getKey() );

            writeElement( child, nextCtx, true, filter );
         }

         if( decl != null )
            elementStack.pop();
      }

      if( outermost && hasContent ) {
         writeRaw( "</" );
         writeRaw( element.getName() );
         writeRaw( ">" );
      }

      if( outermost && isIndenting() ) {
         writeRaw( "\n" );
      }

   }

   /**
    * Text before the first colon, or null when there is no colon: "a:b:c" gives "a".
    */
   static String prefixOf( String name ) {
      int offset = name.indexOf( ':' );

      if( offset == -1 ) {
         return null;
      }
      else {
         return name.substring( 0, offset );
      }
   }

   /**
    * Checks every enclosing declaration from the bottom of the stack, matching either its element
    * prefix or an xmlns attribute it carries.
    */
   private boolean isNamespaceDeclared( String pfx ) {
      for( int i = 0; i < elementStack.size(); i++ ) {
         NamespaceDecl decl = (NamespaceDecl)elementStack.get( i );

         if( decl.getPrefix() != null && decl.getPrefix().equals( pfx ) )
            return true;

         if( decl.declaresPrefix( pfx ) )
            return true;
      }

      return false;
   }

   private void declareNamespace( NamespaceDecl decl ) {

      if( decl.isImplicit() ) {
         return;
      }

      if( isNamespaceDeclared( decl.getPrefix() ) ) {
         return;
      }
      else {
         // The URI comes from lookupEntity and is written raw, without escaping.
         String nsURI = lookupEntity( decl.getPrefix() );
         writeRaw( " xmlns:" );
         writeRaw( decl.getPrefix() );
         writeRaw( "=\"" );
         writeRaw( nsURI );
         writeRaw( "\"" );
      }
   }

   protected abstract void writeRaw( String s );

   /**
    * Uses the version from the base class, which decides how ESC is written.
    */
   public void writeEscaped( String txt ) {
      XmlEscaper.escapeTo( getVersion(), txt, this );
   }

   public void write( String s ) {
      writeRaw( s );
   }

   public void writeText( String txt ) {
      writeString( txt, true );
   }

   /**
    * In indenting mode, text that is exactly one newline writes nothing, and one leading newline
    * is removed: "\n\nx" becomes "\nx".
    */
   public void writeString( String txt, boolean escape ) {
      if( txt == null ) {
         return;
      }
      else {

         if( isIndenting() ) {

            if( txt.equals( "\n" ) )
               return;

            if( txt.startsWith( "\n" ) )
               txt = txt.substring( 1 );
         }

         if( escape ) {
            writeEscaped( txt );
         }
         else {
            writeRaw( txt );
         }
      }
   }

   public void endElement() {
      this.popElement( true );
   }

   /**
    * Closes the element using the qualified name of the popped declaration; on an empty stack,
    * Stack.pop throws EmptyStackException.
    */
   private void popElement( boolean indentAllowed ) {
      NamespaceDecl decl = (NamespaceDecl)elementStack.pop();

      writeRaw( "</" );
      writeRaw( decl.getQualifiedName() );
      writeRaw( ">" );

      if( indentAllowed && isIndenting() ) {
         writeRaw( "\n" );
      }

   }

   public void endAll() {
      while( !elementStack.empty() ) {
         endElement();
      }
   }

   /**
    * Also clears the open-element stack and the depth counter, so a reset writer has no elements
    * left to close.
    */
   public void reset() {

      super.reset();

      elementStack.clear();

      depth = 0;
   }

}
