// Stand-in for the APM core (com.bytedance.apm.internal.ApmDelegate): holds the started flag and the switch configuration.
package com.bytedance.apm.internal;

import com.bytedance.apm.config.SlardarConfigManagerImpl;

public class ApmDelegate {
    /** True once started. */
    public volatile boolean b;
    public volatile SlardarConfigManagerImpl a_4;

    /** Sets up the configuration holder. */
    public synchronized void c() {
        if (a_4 == null) {
            a_4 = new SlardarConfigManagerImpl();
        }
    }

    /** Starts monitoring. */
    public void d() {
        c();
        b = true;
    }

    /** Whether a log type is switched on; off until started, then as the configuration says. */
    public boolean a(String logType) {
        return b && a_4 != null && a_4.getServiceSwitch(logType);
    }

    public static final class d {
        public static final ApmDelegate search = new ApmDelegate();

        private d() {
        }
    }
}
