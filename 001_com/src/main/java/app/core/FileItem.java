/*
 * Holds one list entry's name, path, directory flag and index, plus a shared entry whose name and
 * path are both "..".
 */
package app.core;

/**
 * Represents a file in the list of files.
 */
public final class FileItem {

    /**
     * isParent tests only the path, so any item whose path is ".." counts as the parent, not just
     * this instance.
     */
    public static final FileItem PARENT = new FileItem("..", "..", false);
    public boolean directory;
    public String name;
    public String path;
    public int index;

    public FileItem() {
    }

    public FileItem(String name, String path, boolean directory) {
        this.name = name;
        this.path = path;
        this.directory = directory;
    }

    /**
     * Leaves directory false, just as the other two-value constructor leaves index at 0.
     */
    public FileItem(String name, String path, int index) {
        this.name = name;
        this.path = path;
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final String getName() {
        return name;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isParent() {
        return path != null && path.equals("..");
    }

    public final boolean isDirectory() {
        return directory;
    }

    @Override
    public final String toString() {
        return name;
    }
}
