import java.io.File;
import java.util.Arrays;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree over the file system below a root folder. Every node is a plain File, so its toString()
 * is the full path; NameTreeCellRenderer gives the short label.
 */
public class FileTreeModel implements TreeModel
{
    protected File root;

    public FileTreeModel(File root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        // A path that is missing is not a directory either, so it shows as a leaf.
        return !((File) node).isDirectory();
    }

    public int getChildCount(Object parent)
    {
        return children(parent).length;
    }

    public Object getChild(Object parent, int index)
    {
        // Each call lists the folder anew; nothing is cached.
        return children(parent)[index];
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        // File.equals compares paths, so a child matches by path; a non-child gives -1.
        return Arrays.asList(children(parent)).indexOf(child);
    }

    // A folder's entries sorted by name; a missing or unreadable folder has none.
    protected File [] children(Object parent)
    {
        String [] names = ((File) parent).list();

        if (names == null) return new File[0];

        // File.list promises no order; sorting keeps indexes steady between calls.
        Arrays.sort(names);

        File [] files = new File[names.length];

        for (int i=0; i<names.length; i++)
        {
            files[i] = new File((File) parent, names[i]);
        }

        return files;
    }

    // Nothing edits these trees, so there is nothing to change or to tell listeners.
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public void addTreeModelListener(TreeModelListener l)
    {
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
    }
}
