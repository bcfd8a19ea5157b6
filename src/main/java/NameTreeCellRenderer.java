/*
 * Tree cell renderer that labels each node with its file name instead of its toString text,
 * keeping the default text when the name is empty, as for a filesystem root.
 */
import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class NameTreeCellRenderer extends DefaultTreeCellRenderer
{
   public Component getTreeCellRendererComponent(JTree tree,
                                                    Object value,
                                                    boolean sel,
                                                    boolean expanded,
                                                    boolean leaf,
                                                    int row,
                                                    boolean hasFocus)
   {
      // Every node value must be a File; any other type throws ClassCastException here.
      String name = ((File) value).getName();
      

      if (!name.equals(""))
         value = name;
      
      return super.getTreeCellRendererComponent(tree, value, sel, expanded,
            leaf, row, hasFocus);
   }
}
