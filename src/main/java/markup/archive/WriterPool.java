package markup.archive;

import java.util.Stack;

public class WriterPool {

   private static Stack pool;
   private static boolean pooling = false;

   static {
      pool = new Stack();
   }

   /**
    * New writers start with a 32768-char buffer. Pooling turns on only after the first creation,
    * so a release before any acquire keeps nothing.
    */
   public synchronized static StringXmlWriter acquire() {

      if( pool.empty() ) {
         StringXmlWriter newWriter = new StringXmlWriter( 32 * 1024 );
         pooling = true;
         return newWriter;
      }
      else {
         StringXmlWriter recycledWriter = ((StringXmlWriter)pool.pop());
         return recycledWriter;
      }
   }

   /**
    * A writer is reset before being pooled. If reset throws, the writer is dropped.
    */
   public synchronized static void release( StringXmlWriter mwTemp ) {

      if( mwTemp == null )
         return;
      if( mwTemp.isReleased() )
         return;

      if( pooling ) {
         try {
            mwTemp.reset();
            pool.push( mwTemp );
         }
         catch( Throwable t ) {
         }
      }

   }

}
