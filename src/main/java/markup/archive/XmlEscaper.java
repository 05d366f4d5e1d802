/*
 * Escapes text for XML and writes it to a TextSink in pieces: runs of ordinary characters pass
 * through unchanged and each special character is replaced. findSpecial finds the next special
 * character and escapeTo chooses its replacement. Below XML 1.1, ESC is written as a placeholder
 * that unescape turns back into the raw character.
 */
package markup.archive;

public class XmlEscaper {

   private static final String escapeChar = "\033";

   /**
    * Builds a decimal character reference, e.g. char 8 gives "&#8;".
    */
   private static String charRef( int c ) {

      StringBuffer buf = new StringBuffer( 7 );
      buf.append( "&#" );
      buf.append( c );
      buf.append( ";" );

      return buf.toString();
   }

   /**
    * A null string writes nothing; a string with no special characters is written in a single
    * call.
    */
   public static void escapeTo( String xmlVersion, String s, TextSink sink ) {
      if( s == null )
         return;

      int start = 0;
      int charPos = findSpecial( s, start );

      if( charPos == -1 ) {
         sink.write( s );
         return;
      }

      // Each pass writes the ordinary run before charPos, then the replacement, then searches
      // again after it: "a<b" writes "a" and "&lt;", and the tail "b" is written after the loop.
      while( charPos != -1 ) {
         if( charPos != start ) {

            sink.write( s.substring( start, charPos ) );
         }

         char foundChar = s.charAt( charPos );

         switch( foundChar ) {
            case '<':
               sink.write( "&lt;" );
               break;
            case '>':
               sink.write( "&gt;" );
               break;
            case '&':
               sink.write( "&#38;" );
               break;
            case '"':
               sink.write( "&#34;" );
               break;
            case '\013':
               sink.write( "&#11;" );
               break;
            case '\f':
               sink.write( "&#12;" );
               break;
            case '\r':
               sink.write( "&#13;" );
               break;
            case '\033':
               // before XML 1.1 ESC cannot be referenced, so a placeholder is written that unescape() restores
               if( xmlVersion == null || xmlVersion.compareTo( "1.1" ) < 0 )
                  sink.write( "?ESC>?" );
               else
                  sink.write( "&#27;" );
               break;
            default: {

               // Control characters up to 8 and from 14 to 31 become numeric references, so char 1
               // gives "&#1;".
               if( !((foundChar > 8) && ((foundChar < 14) || (foundChar > 31))) ) {
                  sink.write( charRef( foundChar ) );
               }
               else if( !Character.isDefined( foundChar ) ) {
                  sink.write( charRef( foundChar ) );
               }
               else if( foundChar >= Character.MIN_SURROGATE && foundChar <= Character.MAX_SURROGATE ) {
                  // a surrogate pair is one character, referenced by its code point
                  int codePoint = s.codePointAt( charPos );
                  sink.write( charRef( codePoint ) );
                  // A valid surrogate pair uses up both chars, so the low surrogate is skipped
                  // here and the next search starts after it. A lone surrogate is referenced by
                  // its own value, and only that char is skipped.
                  if( Character.isSupplementaryCodePoint( codePoint ) )
                     charPos++;
               }
               else {
                  sink.write( String.valueOf( foundChar ) );
               }
               break;
            }
         }

         start = charPos + 1;
         charPos = findSpecial( s, start );
      }
      // Writes whatever follows the last special character.
      if( start < s.length() ) {
         sink.write( s.substring( start ) );
      }
   }

   /**
    * Returns the index of the first char at or after start that escapeTo must replace, or -1 if
    * there is none. Tab, newline and defined non-surrogate characters above 31 are passed over.
    */
   private static int findSpecial( String s, int start ) {

      int len = s.length();
      for( int i = start; i < len; i++ ) {
         char c = s.charAt( i );

         switch( c ) {

            case '<':
            case '>':
            case '&':
            case '"':
            case '\013':
            case '\f':
            case '\r':
               return i;

            default: {

               if( c <= '\b' || (c >= '\016' && c <= '\037') ) {
                  return i;
               }
               if( !Character.isDefined( c ) ) {
                  return i;
               }
               if( c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE ) {
                  return i;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Restores the ESC character wherever escapeTo wrote its placeholder; null and placeholder-free
    * strings are returned as given.
    */
   public static String unescape( String s ) {

      if( s == null ) {
         return s;
      }
      else if( s.contains( "?ESC>?" ) ) {
         return s.replaceAll( "\\?ESC>\\?", escapeChar );
      }
      else {
         return s;
      }
   }

}
