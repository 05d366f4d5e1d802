/*
 * Static, synchronized stack of StringXmlWriters. acquire pops a writer, or creates one with a
 * starting capacity of 32 * 1024 chars when the stack is empty. release resets a writer and pushes
 * it back.
 */
package markup.archive;

import java.util.Stack;

public class WriterPool {

   private static Stack pool;
   private static boolean pooling = false;

   static {
      pool = new Stack();
   }

   public synchronized static StringXmlWriter acquire() {

      if( pool.empty() ) {
         StringXmlWriter newWriter = new StringXmlWriter( 32 * 1024 );
         pooling = true;
         return newWriter;
      }
      else {
         return (StringXmlWriter)pool.pop();
      }
   }

   public synchronized static void release( StringXmlWriter writer ) {

      if( writer == null )
         return;
      if( writer.isReleased() )
         return;

      // pooling becomes true the first time acquire creates a writer, so writers released before
      // that are not kept. A reset that fails drops the writer instead of pooling it.
      if( pooling ) {
         try {
            writer.reset();
            pool.push( writer );
         }
         catch( Throwable t ) {
         }
      }

   }

}
