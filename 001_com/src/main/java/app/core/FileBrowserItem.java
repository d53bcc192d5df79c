/*
 * An entry in a file-browser list built on ChapterItem, holding a name, a path, a directory flag
 * and an index. Length and offset are fixed at 0 and -1. PARENT is the shared "..", and isParent
 * checks only the path. Folder and child checks both use the directory flag.
 */
package app.core;

import com.torbedor.iReader.JNI.parser.ChapterItem;

public final class FileBrowserItem extends ChapterItem
{

    public boolean expanded;
    public boolean directory;
    public String path;
    public int index;
    /**
     * One shared instance; it is not a directory, and any item whose path is ".." also counts as a
     * parent.
     */
    public static final FileBrowserItem PARENT = new FileBrowserItem("..", "..", false);

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public FileBrowserItem()
    {
        super("");
    }

    public FileBrowserItem(String name, String path, boolean directory)
    {
        super(name);
        this.mName = name;
        this.path = path;
        this.directory = directory;
    }
    
    /**
     * This form sets an index and leaves directory false.
     */
    public FileBrowserItem(String name, String path, int index)
    {
        super(name);
        this.mName = name;
        this.path = path;
        this.index = index;
    }

    public long getLength()
    {
        return 0;
    }

    public long getOffset()
    {
        return -1;
    }
    
    public final boolean isParent() {
        return path != null && path.equals("..");
    }
    public final String toString() {
        return mName;
    }
    public final int getIndex()
    {
        return index;
    }

    public final String getPath()
    {
        return path;
    }
    public final boolean isDirectory()
    {
        return directory;
    }

    public final boolean hasChildren()
    {
        return isDirectory();
    }

    public final boolean isFolder()
    {
        return isDirectory();
    }
    public final String displayName(String currentPath) {
        return mName;
    }
}
