/*
 * Runs the APM delegate's startup and, if it throws, switches analytics off. Any throwable from
 * delegate.d() is caught. In debug builds it is printed and reported as APM_START_ERROR with its
 * message and a stack trace string. Then the shared Analytics instance is disabled and both of its
 * callbacks are removed from the callback host.
 */
package app.core;

import com.bytedance.apm.internal.ApmDelegate;

public class ApmStartTask implements Runnable {
    public final ApmDelegate delegate;

    public ApmStartTask(ApmDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        try {
            delegate.d();
        } catch (Throwable t) {
            if (ApiConfig.isDebug()) {
                t.printStackTrace();
                ReportCenter.sInstance.reporter.report("APM_START_ERROR", t.getMessage() + "\n" + AlogStats.getStackTraceString(t, 30));
            }
            // Failures while disabling analytics are swallowed, so a broken cleanup step does not
            // escape this catch block.
            try {
                Analytics analytics = Analytics.Holder.INSTANCE;
                analytics.enabled = false;
                // Removal is skipped when no callback host is set; the enabled flag is still
                // cleared above.
                if (analytics.callbackHost != null) {
                    analytics.callbackHost.remove(analytics.primaryCallback);
                    analytics.callbackHost.remove(analytics.secondaryCallback);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
