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
    /** Where a scanned link opens: INSIDE (in the app) or OUTSIDE (the browser). */
    public String type;
    public String url;

}
