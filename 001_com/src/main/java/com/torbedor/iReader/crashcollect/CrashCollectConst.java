package com.torbedor.iReader.crashcollect;

/** Names shared by the crash-log collection and its remote configuration. */
public class CrashCollectConst {

    /** typeCode of the remote "master" config entry that configures crash-log upload. */
    public static final String TYPE_CODE_CRASH_LOG = "crashLog";
}
