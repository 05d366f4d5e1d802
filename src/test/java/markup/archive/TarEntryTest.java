/*
 * Checks that TarEntry headers survive a round trip through a 512-byte header block. Each test
 * builds an entry, writes its header with the helper, and parses the bytes back into a new entry.
 * The tests cover field values, names longer than one field, directories, header kinds, the
 * all-zero end record, the checksum and clone independence.
 */
package markup.archive;

import com.ice.tar.InvalidHeaderException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TarEntryTest {

   /**
    * Header blocks are 512 bytes, so writeHeader always fills a buffer of that size.
    */
   static byte[] header( TarEntry e ) throws InvalidHeaderException {
      byte[] buf = new byte[512];
      e.writeHeader( buf );
      return buf;
   }

   @Test
   void headerRoundTrips() throws Exception {
      TarEntry e = new TarEntry( "docs/readme.txt" );
      e.setSize( 1234 );
      // Header time holds whole seconds, so the 500 ms part is dropped: 1500000000500 ms is read
      // back as 1500000000.
      e.setModTime( 1500000000500L );
      e.getHeader().userName = new StringBuffer( "ann" );
      e.getHeader().groupName = new StringBuffer( "staff" );
      TarEntry back = new TarEntry( header( e ) );
      assertEquals( "docs/readme.txt", back.getName() );
      assertEquals( 1234, back.getSize() );
      // No mode was set, so the default for a plain file is expected.
      assertEquals( 0100644, back.getHeader().mode );
      assertEquals( 1500000000L, back.getHeader().modTime );
      assertEquals( "ann", back.getUserName() );
      assertEquals( "staff", back.getGroupName() );
      assertFalse( back.isDirectory() );
      assertTrue( back.toString().contains( "name=docs/readme.txt, isDir=false, size=1234" ) );
   }

   @Test
   void longNamesAndDirectories() throws Exception {
      // This name is 175 characters, longer than the 100-byte tar name field, but it must still
      // read back whole.
      String name = "a".repeat( 80 ) + "/" + "b".repeat( 90 ) + ".txt";
      assertEquals( name, new TarEntry( header( new TarEntry( name ) ) ).getName() );

      TarEntry dir = new TarEntry( header( new TarEntry( "photos/" ) ) );
      assertTrue( dir.isDirectory() );
      assertEquals( 040755, dir.getHeader().mode );
   }

   @Test
   void tellsHeaderKindsApart() throws Exception {
      byte[] buf = header( new TarEntry( "x" ) );
      // Spaces at these two header bytes make the block read as the older unix kind, whose user
      // name comes back empty.
      buf[262] = ' ';
      buf[263] = ' ';
      TarEntry unix = new TarEntry( buf );
      assertTrue( unix.unixFormat );
      assertEquals( "", unix.getUserName() );

      // An all-zero block is the end-of-archive marker.
      assertTrue( new TarEntry( new byte[512] ).isEOFRecord() );

      // Changing the first magic byte matches neither kind, and the error message lists the bytes
      // it found in decimal.
      buf[257] = 'z';
      InvalidHeaderException e = assertThrows( InvalidHeaderException.class, () -> new TarEntry( buf ) );
      assertTrue( e.getMessage().startsWith( "header magic is not 'ustar' or unix-style zeros, it is '" ) );
      assertTrue( e.getMessage().contains( "', or (dec) 122, 115, 116, 97, 114, 32, 32" ) );
   }

   @Test
   void checksumAndClone() throws Exception {
      TarEntry e = new TarEntry( "c.txt" );
      byte[] buf = header( e );
      long stored = TarHeader.parseOctal( buf, 148, 8 );
      // The tar checksum is summed with its own eight-byte field read as spaces, so the field is
      // blanked before recomputing.
      for( int i = 148; i < 156; i++ )
         buf[i] = ' ';
      assertEquals( e.computeChecksum( buf ), stored );

      // Changing the clone's size and name buffer leaves the original untouched.
      TarEntry copy = (TarEntry)e.clone();
      copy.setSize( 99 );
      copy.getHeader().name.append( "x" );
      assertEquals( 0, e.getSize() );
      assertEquals( "c.txt", e.getName() );
   }
}
