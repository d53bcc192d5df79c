// Stand-in for the APM crash SDK callback registry (com.apm.insight.runtime.c, a shrunk name).
package com.apm.insight.runtime;

import com.apm.insight.CrashInfoCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class c {
    private static final c INSTANCE = new c();
    private final List<CrashInfoCallback> callbacks = new CopyOnWriteArrayList<>();

    private c() {
    }

    public static c search() {
        return INSTANCE;
    }

    public List<CrashInfoCallback> h() {
        return callbacks;
    }
}
