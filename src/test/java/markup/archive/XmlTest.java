/*
 * Tests an XML writer built from XmlElement and XmlAttribute trees. A tree passes through
 * StringXmlWriter, optionally through a NamespaceContext and ValueFilter that rewrite values, and
 * then through escaping. The tests also cover XmlEscaper's version-dependent control-character
 * handling, WriterPool reuse, and reparsing the output with XmlDoc to confirm the text comes back
 * unchanged.
 */
package markup.archive;

import arc.xml.XmlDoc;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XmlTest {

   /**
    * The outermost flag decides whether the element's own tag is written or only its children; a
    * null context and null filter leave values as they are.
    */
   static String write( XmlElement e, NamespaceContext ctx, boolean outermost, ValueFilter filter ) {
      StringXmlWriter w = new StringXmlWriter();
      w.writeElement( e, ctx, outermost, filter );
      return w.getResult();
   }

   static XmlElement sample() {
      XmlElement root = new XmlElement( "doc" );
      root.add( new XmlAttribute( "title", "a \"b\" & <c>" ) );
      root.add( new XmlElement( "p" ) ).setContent( "x < y & z" );
      XmlElement list = root.add( new XmlElement( "list" ) );
      list.add( new XmlElement( "item" ) );
      return root;
   }

   @Test
   void writesElementTrees() {
      // Quotes and ampersands are written as numeric references, while angle brackets use named
      // entities.
      String xml = "<doc title=\"a &#34;b&#34; &#38; &lt;c&gt;\"><p>x &lt; y &#38; z</p><list><item/></list></doc>";
      assertEquals( xml, write( sample(), null, true, null ) );
      // With outermost false, the root tag and its attribute are left out and only the child
      // markup remains.
      assertEquals( "<p>x &lt; y &#38; z</p><list><item/></list>", write( sample(), null, false, null ) );
   }

   @Test
   void declaresEachPrefixOnce() {
      XmlElement root = new XmlElement( "xs:schema" );
      root.add( new XmlElement( "xs:element" ) );
      XmlElement own = root.add( new XmlElement( "my:thing" ) );
      own.add( new XmlAttribute( "xmlns:my", "urn:mine" ) );
      // The xs prefix gets its declaration added on the root. The my prefix already declares
      // itself through an attribute, so it is not declared a second time.
      assertEquals( "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element/>"
            + "<my:thing xmlns:my=\"urn:mine\"/></xs:schema>", write( root, null, true, null ) );
   }

   @Test
   void filtersAndBindingsFormatValues() {
      NamespaceContext upper = new NamespaceContext() {
         public NamespaceBinding getBinding( String key ) {
            // Only the title attribute and the p element get a binding; the others get null and
            // keep their values.
            return key.equals( "title" ) || key.equals( "p" ) ? v -> v.toUpperCase() : null;
         }

         public NamespaceContext getChildContext( String key ) {
            return this;
         }
      };
      // Upper-casing runs before escaping, so entity names such as lt stay lower case while the
      // text around them changes.
      assertEquals( "<doc title=\"A &#34;B&#34; &#38; &lt;C&gt;\"><p>X &lt; Y &#38; Z</p><list><item/></list></doc>",
            write( sample(), upper, true, null ) );

      ValueFilter filter = new ValueFilter() {
         public String formatAttribute( XmlAttribute def, NamespaceBinding nsb ) {
            return "[" + def.getValue() + "]";
         }

         public String formatElement( XmlElement def, NamespaceContext ctx ) {
            // Returning null for an element with no content keeps empty elements self-closed, as
            // the item output shows.
            return def.getContent() == null ? null : "{" + def.getContent() + "}";
         }
      };
      assertEquals( "<doc title=\"[a &#34;b&#34; &#38; &lt;c&gt;]\"><p>{x &lt; y &#38; z}</p><list><item/></list></doc>",
            write( sample(), null, true, filter ) );
   }

   @Test
   void escapesAndUnescapes() {
      List<String> parts = new ArrayList<>();
      // Under version 1.0 the escape character becomes a readable token instead of a reference,
      // while the other control character becomes a decimal reference.
      XmlEscaper.escapeTo( "1.0", "a\033b\001", parts::add );
      assertEquals( "a?ESC>?b&#1;", String.join( "", parts ) );
      assertEquals( "a\033b", XmlEscaper.unescape( "a?ESC>?b" ) );
      parts.clear();
      // Version 1.1 allows a reference here, so the same character is written as a single numeric
      // reference.
      XmlEscaper.escapeTo( "1.1", "\033", parts::add );
      assertEquals( List.of( "&#27;" ), parts );
   }

   @Test
   void writerPoolHandsOutResetWriters() {
      StringXmlWriter w = WriterPool.acquire();
      w.writeElement( new XmlElement( "a" ), null, true, null );
      WriterPool.release( w );
      StringXmlWriter again = WriterPool.acquire();
      // A released writer comes back from the pool as the same instance, and the earlier output
      // has been cleared.
      assertSame( w, again );
      assertEquals( "", again.getResult() );
   }

   @Test
   void parsesWhatWasWritten() throws Exception {
      XmlDoc doc = new XmlDoc();
      doc.parse( new StringReader( write( sample(), null, true, null ) ) );
      XmlElement root = doc.root();
      // Writing the parsed tree gives the same text, so unescaping restores every character the
      // writer escaped.
      assertEquals( write( sample(), null, true, null ), write( root, null, true, null ) );
      assertEquals( "a \"b\" & <c>", ((XmlAttribute)root.getAttributes().get( 0 )).getValue() );
      assertEquals( "x < y & z", ((XmlElement)root.getChildren().get( 0 )).getContent() );

      // a character outside the basic plane is one reference, not two to its surrogate halves
      XmlElement emoji = new XmlElement( "e" );
      emoji.setContent( "a\uD83D\uDE00b" );
      XmlDoc back = new XmlDoc();
      back.parse( new StringReader( write( emoji, null, true, null ) ) );
      assertEquals( "a\uD83D\uDE00b", back.root().getContent() );

      // Mismatched tags must make the parser fail instead of returning a partial tree.
      assertThrows( org.xml.sax.SAXException.class, () -> new XmlDoc().parse( new StringReader( "<a><b></a>" ) ) );
   }
}
