package app.core;

/** Where the local-file browser stands: the folder shown, its path below the root, and whether it is the volume list. */
public class BrowsePath {
    /** Shown (grey) before the relative path in the path bar. */
    public static final String LABEL_PREFIX = "当前路径：";

    public String relativePath = "";
    public String fullPath = "";
    public boolean atRoot;
}
