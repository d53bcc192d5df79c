// Stand-in for the APM crash SDK out-of-memory callback (com.apm.insight.IOOMCallback).
package com.apm.insight;

public interface IOOMCallback {
    void onCrash(CrashType crashType, Throwable throwable, Thread thread, long timestamp);
}
