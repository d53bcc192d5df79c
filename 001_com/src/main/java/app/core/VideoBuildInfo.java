/*
 * Build constants: application id, empty flavor, release build with DEBUG off, version code 1
 * named "1.0".
 */
package app.core;

public final class VideoBuildInfo {
    public static final String APPLICATION_ID = "com.torbedor.video";
    public static final String FLAVOR = "";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
