// Stand-in for the APM crash SDK "ensure" reporter (com.apm.insight.search$judian, a shrunk name): records what would be reported.
package com.apm.insight;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public final class search$judian {
    private static final String TAG = "ApmEnsure";

    private search$judian() {
    }

    public static void a(Throwable error, String tag, boolean withStack) {
        Log.w(TAG, "ensure " + tag, withStack ? error : null);
    }

    public static void f(StackTraceElement[] stack, int skip, String tag, String diagnosis, Map<String, String> extra) {
        StackTraceElement[] shown = stack == null || stack.length <= skip ? new StackTraceElement[0] : Arrays.copyOfRange(stack, skip, stack.length);
        Log.w(TAG, "ensure " + tag + " " + diagnosis + " " + extra + " at " + Arrays.toString(shown));
    }
}
