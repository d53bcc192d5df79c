// Stand-in for the APM crash SDK ANR watcher set-up (com.apm.insight.b.a, a shrunk name): no ANR watcher here, the call is recorded.
package com.apm.insight.b;

import android.util.Log;

public final class a {
    private static volatile boolean started;

    private a() {
    }

    public static void d() {
        if (!started) {
            started = true;
            Log.i("ApmAnr", "ANR watching requested; not available in this build");
        }
    }
}
