package markup.archive;

import com.ice.tar.InvalidHeaderException;

/**
 * A tar header record: the fields of javatar's header, with the names TarEntry writes and
 * parses them by.
 */
public class TarHeader extends com.ice.tar.TarHeader {

   /**
    * Writes the name, split into the prefix field where it is longer than 100 bytes.
    */
   public static int putFullName( String name, byte[] buf ) throws InvalidHeaderException {
      return getFileNameBytes( name, buf );
   }

   public static int putOctal( long value, byte[] buf, int offset, int length ) {
      return getOctalBytes( value, buf, offset, length );
   }

   public static int putLongOctal( long value, byte[] buf, int offset, int length ) {
      return getLongOctalBytes( value, buf, offset, length );
   }

   public static int putCheckSumOctal( long value, byte[] buf, int offset, int length ) {
      return getCheckSumOctalBytes( value, buf, offset, length );
   }

   public static int putField( StringBuffer value, byte[] buf, int offset, int length ) {
      return getNameBytes( value, buf, offset, length );
   }

   public static StringBuffer parseFullName( byte[] buf ) {
      return parseFileName( buf );
   }

   public static StringBuffer parseField( byte[] buf, int offset, int length ) throws InvalidHeaderException {
      return parseName( buf, offset, length );
   }

   /**
    * The offset itself for a name that fits in the name field, else the offset past the prefix
    * field that putFullName wrote, so that it is not zeroed.
    */
   public static int longNameOffset( String name, int offset ) {
      return name.length() <= NAMELEN ? offset : PREFIXOFFSET + PREFIXLEN;
   }
}
