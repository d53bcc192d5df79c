// Stand-in for the APM crash SDK session and parameters (com.apm.insight.runtime.f, a shrunk name).
package com.apm.insight.runtime;

import java.util.UUID;

public final class f {
    private static final f INSTANCE = new f();
    private volatile String sessionId;
    private volatile Object commonParams;
    private volatile Object config;

    private f() {
    }

    public static f judian() {
        return INSTANCE;
    }

    /** Keeps the common parameters and configuration that reports carry. */
    public void c(Object params, Object config) {
        this.commonParams = params;
        this.config = config;
    }

    public void f(String id) {
        sessionId = id;
    }

    /** The session id, made on first use when none was set. */
    public synchronized String d() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }
}
