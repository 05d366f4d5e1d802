package markup.archive;

/**
 * A tar header record: the fields and static helpers of javatar's header, with the offset
 * TarEntry zero-fills from.
 */
public class TarHeader extends com.ice.tar.TarHeader {

   /**
    * The offset itself for a name that fits in the name field, else the offset past the prefix
    * field that getFileNameBytes wrote, so that it is not zeroed.
    */
   public static int longNameOffset( String name, int offset ) {
      return name.length() <= NAMELEN ? offset : PREFIXOFFSET + PREFIXLEN;
   }
}
