/*
 * Serializer that collects its output in a StringBuffer and closes any still-open elements when
 * the result is read. reset reuses the buffer unless it has grown past its starting capacity, so a
 * pooled writer does not keep a large buffer.
 */
package markup.archive;

public class StringXmlWriter extends XmlSerializer {

   private StringBuffer buffer;

   private int bufferSize;

   private boolean discarding = false;

   public StringXmlWriter() {
      this( "UTF-8" );
   }

   public StringXmlWriter( int bufferSize ) {
      this( "UTF-8", bufferSize );
   }

   public StringXmlWriter( String encoding ) {
      this( encoding, 0 );
   }

   public StringXmlWriter( String encoding, int bufferSize ) {
      super( encoding );

      // A size of 0 selects a starting capacity of 1024 chars; any other value is used as given.
      if( bufferSize == 0 )
         bufferSize = 1024;

      this.bufferSize = bufferSize;
      this.buffer = new StringBuffer( bufferSize );
   }

   public String getResult() {

      // endAll writes a closing tag for each element still on the stack, so the returned text
      // includes them and the stack ends empty.
      endAll();

      return buffer.toString();
   }

   public void reset() {
      super.reset();

      if( buffer.capacity() <= bufferSize ) {
         buffer.setLength( 0 );
      }
      else {
         buffer = new StringBuffer( bufferSize );
      }
   }

   public boolean isReleased() {
      if( buffer == null )
         return true;
      else
         return false;
   }

   public void recycle() {
   }

   protected void finalize() throws Throwable {
      recycle();

      super.finalize();
   }

   protected void writeRaw( String s ) {
      if( discarding )
         return;

      buffer.append( s );
   }

}
