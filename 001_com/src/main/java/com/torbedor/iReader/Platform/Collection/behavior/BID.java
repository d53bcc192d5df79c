package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Behaviour ids: why reading/listening stopped, and the topic of the real-time upload.
 */
public class BID {

    /** Topic of the real-time read-time events; the test environment sets its own. */
    public static String TOPIC_REALTIME = "android.ireader.user.readtime";

    public enum ExitReason {
        audioFoucs, dlg, menu, notRecord, reachEnd, statusbar, timeout
    }

    public enum TtsExitReason {
        audioFoucs, dlg, notRecord, statusbar, timeout
    }

    public enum StopReason {
        back, fee, notRecord
    }

    public enum RecordMode {
        notRecord
    }
}
