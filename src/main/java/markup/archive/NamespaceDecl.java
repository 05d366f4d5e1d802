/*
 * Holds an element's qualified name, its prefix (the text before the first colon, or null) and its
 * attributes, kept either as a flat String[] or as a List of XmlAttribute. The serializer uses it
 * to decide whether a prefix still needs an xmlns attribute.
 */
package markup.archive;

import java.util.List;

class NamespaceDecl {
   private String prefix;
   private String qualifiedName;

   private Object declaredAttrs;

   public NamespaceDecl( String qualifiedName, Object attrList ) {
      this.prefix = XmlSerializer.prefixOf( qualifiedName );
      this.qualifiedName = qualifiedName;
      this.declaredAttrs = attrList;
   }

   public String getPrefix() {
      return prefix;
   }

   public String getQualifiedName() {
      return qualifiedName;
   }

   /**
    * True when there is no prefix, or when the element's own attributes already declare it, so
    * declareNamespace writes nothing.
    */
   public boolean isImplicit() {

      if( prefix == null )
         return true;
      else
         return declaresPrefix( prefix );
   }

   public boolean declaresPrefix( String prefix ) {

      if( declaredAttrs == null )
         return false;

      // In the array form, names sit at even indexes with values between them, so the step is two:
      // {"xmlns:a","u","id","1"} checks only "xmlns:a" and "id".
      if( declaredAttrs instanceof String[] ) {
         String[] attrs = (String[])declaredAttrs;
         String xname;

         for( int i = 0; i < attrs.length; i += 2 )
            if( (xname = attrs[i]).startsWith( "xmlns:" ) && xname.equals( "xmlns:" + prefix ) )
               return true;
      }
      else {
         List attrList = (List)declaredAttrs;
         String xname;

         for( int i = 0; i < attrList.size(); i++ )
            if( (xname = ((XmlAttribute)attrList.get( i )).getName()).startsWith( "xmlns:" )
                && xname.equals( "xmlns:" + prefix ) )
               return true;
      }

      return false;
   }

}
