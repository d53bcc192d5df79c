// Stand-in for the APM crash SDK global state (com.apm.insight.search, a shrunk name): the context given to MonitorCrash.init.
package com.apm.insight;

import android.content.Context;

public final class search {
    private static volatile Context context;

    private search() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context judian() {
        return context;
    }
}
