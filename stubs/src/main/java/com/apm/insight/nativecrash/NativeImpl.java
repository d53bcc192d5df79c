// Stand-in for the APM crash SDK native part (com.apm.insight.nativecrash.NativeImpl): no native library here, the call is recorded.
package com.apm.insight.nativecrash;

import android.util.Log;

public final class NativeImpl {
    private NativeImpl() {
    }

    public static void y() {
        Log.i("ApmNative", "native crash monitoring requested; no native library in this build");
    }
}
