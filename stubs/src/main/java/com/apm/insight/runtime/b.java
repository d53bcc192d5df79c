// Stand-in for the APM crash SDK switch (com.apm.insight.runtime.b, a shrunk name): on once MonitorCrash has a context.
package com.apm.insight.runtime;

public final class b {
    private static final b INSTANCE = new b();

    private b() {
    }

    public static b search() {
        return INSTANCE;
    }

    public boolean b() {
        return com.apm.insight.search.judian() != null;
    }
}
