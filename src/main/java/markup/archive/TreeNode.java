/*
 * Mutable node with a span, a depth, a label and a parent link; toString returns the label.
 */
package markup.archive;

public class TreeNode {
   public int start;

   public int end;

   public int depth;

   public String label;

   public TreeNode parent;

   public String toString() {
      return label;
   }
}
