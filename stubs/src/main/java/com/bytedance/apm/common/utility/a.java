// Stand-in for the APM main-looper printer hook (com.bytedance.apm.common.utility.a, a shrunk name): hands the printer to the main Looper.
package com.bytedance.apm.common.utility;

import android.os.Looper;
import android.util.Printer;

public final class a {
    private static volatile boolean prepared;

    private a() {
    }

    /** Makes sure the main looper exists before a printer is set. */
    public static void a() {
        prepared = Looper.getMainLooper() != null;
    }

    public static void cihai(Printer printer) {
        if (prepared) {
            Looper.getMainLooper().setMessageLogging(printer);
        }
    }
}
