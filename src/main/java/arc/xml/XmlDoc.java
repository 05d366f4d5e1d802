/*
 * Builds an XmlElement tree from XML text with the JDK SAX parser. A handler keeps a stack of open
 * elements and a parallel stack of text buffers. Each new element is attached to the element on
 * top of the stack, and a closing element takes its content from its buffer. parse must run before
 * root() returns anything. A read failure or a document with no element raises ExParseError, while
 * parser errors pass through as SAXException.
 */
package arc.xml;

import markup.archive.XmlAttribute;
import markup.archive.XmlElement;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML text into a tree of {@link XmlElement}.
 */
public class XmlDoc {

   private XmlElement root;

   public static class ExParseError extends Exception {
      public ExParseError( String message, Throwable cause ) {
         super( message, cause );
      }
   }

   public void parse( Reader in ) throws ExParseError, ParserConfigurationException, SAXException {
      Stack open = new Stack();
      Stack text = new Stack();
      root = null;

      DefaultHandler handler = new DefaultHandler() {
         // The first element started on an empty stack becomes the root. Names are taken from
         // qName as written, prefix included.
         public void startElement( String uri, String localName, String qName, Attributes attrs ) {
            XmlElement element = new XmlElement( qName );
            for( int i = 0; i < attrs.getLength(); i++ )
               element.add( new XmlAttribute( attrs.getQName( i ), attrs.getValue( i ) ) );

            if( open.empty() )
               root = element;
            else
               ((XmlElement)open.peek()).add( element );
            open.push( element );
            text.push( new StringBuilder() );
         }

         // All text directly inside an element is joined into one content string, including text
         // on both sides of its children.
         public void characters( char[] ch, int start, int length ) {
            if( !text.empty() )
               ((StringBuilder)text.peek()).append( ch, start, length );
         }

         public void endElement( String uri, String localName, String qName ) {
            StringBuilder content = (StringBuilder)text.pop();
            // Text made only of whitespace still counts as content. An element with no text gets
            // no setContent call.
            if( content.length() > 0 )
               ((XmlElement)open.peek()).setContent( content.toString() );
            open.pop();
         }
      };

      try {
         SAXParserFactory.newInstance().newSAXParser().parse( new InputSource( in ), handler );
      }
      catch( IOException e ) {
         // A read failure is wrapped so callers see one checked type for unreadable input.
         throw new ExParseError( "Cannot read the document", e );
      }

      if( root == null )
         throw new ExParseError( "The document has no root element", null );
   }

   public XmlElement root() {
      return root;
   }
}
