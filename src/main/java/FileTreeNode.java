/*
 * A File whose toString gives only its last name component, so wherever it is displayed as text, a
 * short name appears.
 */
import java.io.File;

public class FileTreeNode extends java.io.File
{
    public FileTreeNode(String path)
    {
        super(path);
    }
    
    public FileTreeNode(File parent,
                        String child)
    {
        super(parent, child);
    }   
    
        
    public String toString()
    {                
        return super.getName();
    }    
}
