/*
 * Holds the package and activity names of an external document app plus the string names of
 * options used with it. No logic here beyond one accessor.
 */
package app.core;

public class WpsConstants {
    public static final String wpsPackageName = "cn.wps.moffice_eng";
    public static final String wpsPreStartActivity = "cn.wps.moffice.documentmanager.PreStartActivity2";
    public static final String openModeKey = "OpenMode";
    public static final String thirdPackageKey = "ThirdPackage";
    public static final String clearBufferKey = "ClearBuffer";
    public static final String clearTraceKey = "ClearTrace";
    public static final String sendCloseBroadKey = "SendCloseBroad";
    public static final String clearFileKey ="ClearFile";
    public static final String viewProgressKey = "ViewProgress";
    public static final String autoJumpKey = "AutoJump";
    public static final String savePathKey = "SavePath";
    public static final String viewScaleKey = "ViewScale";
    public static final String viewScrollXKey = "ViewScrollX";
    public static final String viewScrollYKey = "ViewScrollY";
    public static final String sendSaveBroadKey = "SendSaveBroad";
    public static final String closeFileKey="CloseFile";

    /**
     * Returns the same constant as the public field, so callers may use either.
     */
    public static String getWpsPackageName(){
        return wpsPackageName;
    }
}
