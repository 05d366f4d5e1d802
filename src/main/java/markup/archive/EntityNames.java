/*
 * Maps four well-known XML prefixes to their standard namespace URIs.
 */
package markup.archive;

public class EntityNames {

   /**
    * The namespace URI of a well-known prefix, or null.
    */
   public static String resolve( String prefix ) {
      // An unknown prefix gives null. A null prefix makes the string switch throw
      // NullPointerException.
      switch( prefix ) {
         case "xml":
            return "http://www.w3.org/XML/1998/namespace";
         case "xs":
            return "http://www.w3.org/2001/XMLSchema";
         case "xsi":
            return "http://www.w3.org/2001/XMLSchema-instance";
         case "xlink":
            return "http://www.w3.org/1999/xlink";
         default:
            return null;
      }
   }
}
