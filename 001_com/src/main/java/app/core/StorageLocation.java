package app.core;

public class StorageLocation {

    /**
     * 手机内部存储的空间路径
     */
    public final static String INSIDE = "inside";

    /**
     * SD卡，手机外部存储空间
     */
    public final static String OUTSIDE = "outside";
    /**
     * Plain public fields, set by callers without any checks.
     */
    public String path;
    public String name;

}
