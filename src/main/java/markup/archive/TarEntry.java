/*
 * Represents one tar archive entry as a TarHeader plus format flags, and converts it to and from a
 * raw header block. parseHeader reads the magic bytes at offsets 257–263 to pick the all-zero,
 * POSIX 'ustar' or unix form, then decodes fixed-width octal and name fields in order. writeHeader
 * lays out the same fields, blanks the checksum, sums the bytes and writes the checksum back.
 */
package markup.archive;

import com.ice.tar.InvalidHeaderException;

import java.io.File;
import java.util.Date;

public class TarEntry implements Cloneable {

   protected File file;

   protected TarHeader header;

   /**
    * Set when the magic bytes are all zero; writeHeader then writes a zeroed magic field for this
    * entry.
    */
   protected boolean eofRecord;

   protected boolean posixFormat;

   protected boolean unixFormat;

   /**
    * Leaves header null, so a subclass must set it before any accessor that reads header fields is
    * called.
    */
   protected TarEntry() {
   }

   public TarEntry( String name ) {
      this.initialize();
      this.initFromName( header, name );
   }

   public TarEntry( byte header[] ) throws InvalidHeaderException {
      this.initialize();
      this.parseHeader( this.header, header );
   }

   private void initialize() {
      this.file = null;
      this.header = new TarHeader();
      this.unixFormat = false;
      this.posixFormat = true;
      this.eofRecord = false;
   }

   /**
    * Replaces the copy's header with header.clone() and builds a new File from the absolute path,
    * so the copy does not share these references with the original.
    */
   public Object clone() {
      TarEntry entry = null;
      try {
         entry = (TarEntry)super.clone();

         if( this.header != null ) {
            entry.header = (TarHeader)this.header.clone();
         }

         if( this.file != null ) {
            entry.file = new File( this.file.getAbsolutePath() );
         }
      }
      catch( CloneNotSupportedException ex ) {
         ex.printStackTrace( System.err );
      }

      return entry;
   }

   /**
    * Sets only the flags; writeHeader looks at eofRecord alone, so after this call it copies the
    * magic string instead of zeroing it.
    */
   public void useUnixFormat() {
      this.unixFormat = true;
      this.posixFormat = false;
      this.eofRecord = false;
   }

   public boolean isEOFRecord() {
      return this.eofRecord;
   }

   public TarHeader getHeader() {
      return this.header;
   }

   public String getName() {
      return header.name.toString();
   }

   public int getUserId() {
      return header.userId;
   }

   public int getGroupId() {
      return header.groupId;
   }

   public String getUserName() {
      return header.userName.toString();
   }

   public String getGroupName() {
      return header.groupName.toString();
   }

   /**
    * Takes milliseconds and stores whole seconds, dropping the remainder: 5999 becomes 5.
    */
   public void setModTime( long time ) {
      header.modTime = time / 1000;
   }

   public long getSize() {
      return header.size;
   }

   public void setSize( long size ) {
      header.size = size;
   }


   /**
    * A backing File takes precedence over the header; otherwise a directory link flag or a name
    * ending in '/' counts, and with neither a file nor a header the result is false.
    */
   public boolean isDirectory() {
      if( file != null ) {
         return file.isDirectory();
      }
      else if( header != null ) {
         if( header.linkFlag == TarHeader.LF_DIR )
            return true;

         String name = header.name.toString();
         if( name.endsWith( "/" ) )
            return true;
      }
      return false;
   }

   /**
    * Adds each byte as an unsigned value (the 0xFF mask turns -1 into 255), so the sum covers the
    * whole buffer, padding included.
    */
   public long computeChecksum( byte[] buf ) {
      long sum = 0;

      for( int i = 0; i < buf.length; ++i ) {
         sum += 0xFF & buf[i];
      }

      return sum;
   }

   /**
    * Fills outbuf from the start with the header fields in tar order; each helper returns the
    * offset just past the bytes it wrote.
    */
   public void writeHeader( byte[] outbuf ) throws InvalidHeaderException {
      if( this.isEOFRecord() && header.name.length() > TarHeader.NAMELEN )
         throw new InvalidHeaderException(
               "file path is greater than 100 characters, " + header.name );

      int offset = 0;

      offset = TarHeader.getFileNameBytes( header.name.toString(), outbuf );

      offset = TarHeader.getOctalBytes( header.mode, outbuf, offset, TarHeader.MODELEN );
      offset = TarHeader.getOctalBytes( header.userId, outbuf, offset, TarHeader.UIDLEN );
      offset = TarHeader.getOctalBytes( header.groupId, outbuf, offset, TarHeader.GIDLEN );

      offset = TarHeader.getLongOctalBytes( header.size, outbuf, offset, TarHeader.SIZELEN );
      offset = TarHeader.getLongOctalBytes( header.modTime, outbuf, offset, TarHeader.MODTIMELEN );

      // Kept so that the checksum can be written into this field once the sum has been taken.
      int csOffset = offset;

      // the checksum field counts as blanks while the checksum is computed
      for( int c = 0; c < TarHeader.CHKSUMLEN; ++c ) {
         outbuf[offset++] = (byte)' ';
      }

      outbuf[offset++] = header.linkFlag;

      offset = TarHeader.getNameBytes( header.linkName, outbuf, offset, TarHeader.NAMELEN );

      // An EOF-record entry keeps an all-zero magic field, the same form parseHeader treats as
      // that case.
      if( this.eofRecord ) {
         for( int c = 0; c < TarHeader.MAGICLEN; ++c ) {
            outbuf[offset++] = 0;
         }
      }
      else {
         offset = TarHeader.getNameBytes( header.magic, outbuf, offset, TarHeader.MAGICLEN );
      }

      offset = TarHeader.getNameBytes( header.userName, outbuf, offset, TarHeader.UNAMELEN );
      offset = TarHeader.getNameBytes( header.groupName, outbuf, offset, TarHeader.GNAMELEN );
      offset = TarHeader.getOctalBytes( header.devMajor, outbuf, offset, TarHeader.DEVLEN );
      offset = TarHeader.getOctalBytes( header.devMinor, outbuf, offset, TarHeader.DEVLEN );

      // When longNameOffset returns the offset unchanged, the rest of the buffer is zero-filled,
      // so leftover bytes do not enter the checksum.
      if( TarHeader.longNameOffset( header.name.toString(), offset ) == offset ) {
         while( offset < outbuf.length ) {
            outbuf[offset++] = 0;
         }
      }

      // The sum runs over all of outbuf with the checksum field still blank, and the octal result
      // then overwrites those blanks.
      long checkSum = this.computeChecksum( outbuf );
      TarHeader.getCheckSumOctalBytes( checkSum, outbuf, csOffset, TarHeader.CHKSUMLEN );
   }

   /**
    * The format flags are set from the magic bytes before any field is read, because posixFormat
    * decides whether the magic, user, group and device fields are read.
    */
   public void parseHeader( TarHeader hdr, byte[] buf ) throws InvalidHeaderException {
      int offset = 0;


      // Five zero bytes at 257–261 mean the all-zero form; this is tested first, so such a block
      // never reaches the 'ustar' checks.
      if( buf[257] == 0 && buf[258] == 0 && buf[259] == 0 && buf[260] == 0 && buf[261] == 0 ) {
         this.eofRecord = true;
         this.posixFormat = false;
         this.unixFormat = false;

      }
      else if( buf[257] == 'u' && buf[258] == 's' && buf[259] == 't' && buf[260] == 'a' && buf[261] == 'r'
            && buf[262] == 0 ) {

         this.posixFormat = true;
         this.unixFormat = false;
         this.eofRecord = false;
      }
      else if( buf[257] == 'u' && buf[258] == 's' && buf[259] == 't' && buf[260] == 'a' && buf[261] == 'r'
            && buf[262] != 0 && buf[263] != 0 ) {

         // Reached for 'ustar' with non-NUL bytes at both 262 and 263; 'ustar' with only 262
         // non-NUL matches no branch and throws.
         this.unixFormat = true;
         this.eofRecord = false;
         this.posixFormat = false;
      }
      else {
         // The error text shows the seven magic bytes both as characters and as signed decimal
         // values, so non-printable bytes remain visible.
         StringBuffer info = new StringBuffer( 128 );

         info.append( "header magic is not 'ustar' or unix-style zeros, it is '" );

         info.append( (char)buf[257] );
         info.append( (char)buf[258] );
         info.append( (char)buf[259] );
         info.append( (char)buf[260] );
         info.append( (char)buf[261] );
         info.append( (char)buf[262] );
         info.append( (char)buf[263] );

         info.append( "', or (dec) " );
         info.append( buf[257] );
         info.append( ", " );
         info.append( buf[258] );
         info.append( ", " );
         info.append( buf[259] );
         info.append( ", " );
         info.append( buf[260] );
         info.append( ", " );
         info.append( buf[261] );
         info.append( ", " );
         info.append( buf[262] );
         info.append( ", " );
         info.append( buf[263] );

         throw new InvalidHeaderException( info.toString() );
      }

      // Each field is read at the running offset, which then advances by that field's width.
      hdr.name = TarHeader.parseFileName( buf );

      offset = TarHeader.NAMELEN;
      hdr.mode = (int)TarHeader.parseOctal( buf, offset, TarHeader.MODELEN );
      offset += TarHeader.MODELEN;
      hdr.userId = (int)TarHeader.parseOctal( buf, offset, TarHeader.UIDLEN );
      offset += TarHeader.UIDLEN;
      hdr.groupId = (int)TarHeader.parseOctal( buf, offset, TarHeader.GIDLEN );
      offset += TarHeader.GIDLEN;
      hdr.size = TarHeader.parseOctal( buf, offset, TarHeader.SIZELEN );
      offset += TarHeader.SIZELEN;
      hdr.modTime = TarHeader.parseOctal( buf, offset, TarHeader.MODTIMELEN );
      offset += TarHeader.MODTIMELEN;
      hdr.checkSum = (int)TarHeader.parseOctal( buf, offset, TarHeader.CHKSUMLEN );
      offset += TarHeader.CHKSUMLEN;

      hdr.linkFlag = buf[offset++];

      hdr.linkName = TarHeader.parseName( buf, offset, TarHeader.NAMELEN );
      offset += TarHeader.NAMELEN;

      // Non-POSIX headers, meaning the EOF and unix forms, get empty names and zero device numbers
      // instead of the bytes in the block.
      if( this.posixFormat ) {
         hdr.magic = TarHeader.parseName( buf, offset, TarHeader.MAGICLEN );
         offset += TarHeader.MAGICLEN;
         hdr.userName = TarHeader.parseName( buf, offset, TarHeader.UNAMELEN );
         offset += TarHeader.UNAMELEN;
         hdr.groupName = TarHeader.parseName( buf, offset, TarHeader.GNAMELEN );
         offset += TarHeader.GNAMELEN;
         hdr.devMajor = (int)TarHeader.parseOctal( buf, offset, TarHeader.DEVLEN );
         offset += TarHeader.DEVLEN;
         hdr.devMinor = (int)TarHeader.parseOctal( buf, offset, TarHeader.DEVLEN );
      }
      else {
         hdr.devMajor = 0;
         hdr.devMinor = 0;
         hdr.magic = new StringBuffer( "" );
         hdr.userName = new StringBuffer( "" );
         hdr.groupName = new StringBuffer( "" );
      }
   }

   /**
    * Resets the flags to POSIX and fills hdr with defaults. A name with a trailing '/' gets mode
    * 040755 and LF_DIR, and any other name gets 0100644 and LF_NORMAL. Ids, size and device
    * numbers are zero, and the modification time is the current time in seconds.
    */
   public void initFromName( TarHeader hdr, String name ) {

      boolean isDir = name.endsWith( "/" );

      this.unixFormat = false;
      this.posixFormat = true;
      this.eofRecord = false;

      hdr.checkSum = 0;

      hdr.devMajor = 0;
      hdr.devMinor = 0;

      hdr.name = new StringBuffer( name );

      hdr.mode = isDir ? 040755 : 0100644;

      hdr.userId = 0;
      hdr.groupId = 0;

      hdr.size = 0;
      hdr.checkSum = 0;

      hdr.modTime = (new Date()).getTime() / 1000;
      hdr.linkFlag = isDir ? TarHeader.LF_DIR : TarHeader.LF_NORMAL;
      hdr.linkName = new StringBuffer( "" );

      hdr.userName = new StringBuffer( "" );
      hdr.groupName = new StringBuffer( "" );
      hdr.devMajor = 0;
      hdr.devMinor = 0;
   }

   public String toString() {
      StringBuffer info = new StringBuffer( 128 );

      info.append( "[TarEntry" );
      info.append( " name=" );
      info.append( this.getName() );
      info.append( ", isDir=" );
      info.append( this.isDirectory() );
      info.append( ", size=" );
      info.append( this.getSize() );
      info.append( ", userId=" );
      info.append( this.getUserId() );
      info.append( ", user=" );
      info.append( this.getUserName() );
      info.append( ", groupId=" );
      info.append( this.getGroupId() );
      info.append( ", group=" );
      info.append( this.getGroupName() );
      info.append( "]" );

      return info.toString();
   }


}
