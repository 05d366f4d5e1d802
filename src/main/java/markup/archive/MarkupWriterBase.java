/*
 * Base for markup writers: keeps an XML version string, sends writeText to writeString with
 * escaping on, and resolves entity names to URIs.
 */
package markup.archive;

import java.util.Map;

public abstract class MarkupWriterBase {

   private String version = "1.0";

   private Map entityMap = null;

   public String getVersion() {
      return version;
   }

   public void writeText( String txt ) {
      writeString( txt, true );
   }

   public abstract void writeString( String txt, boolean escape );

   public void reset() {
      entityMap = null;
   }

   /**
    * Checks the optional entity map first; a null map or a missing key falls back to
    * EntityNames.resolve.
    */
   protected String lookupEntity( String name ) {
      String url = null;
      if( entityMap != null ) {
         url = (String)entityMap.get( name );
      }

      if( url == null ) {
         url = EntityNames.resolve( name );
      }

      return url;
   }

}
