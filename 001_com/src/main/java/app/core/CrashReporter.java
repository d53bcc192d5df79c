/*
 * Forwards throwables and current-thread stack traces to the crash-reporting library, but only
 * when the app config's ensure flag is on. Throwables must also pass ThrowableFilter, while
 * logThrowable goes to ThrowableLogger with no gate. The constructor runs InitGuard.init() before
 * any report can be made.
 */
package app.core;

import com.apm.insight.search$judian;

import java.util.Map;

public class CrashReporter {
    public CrashReporter() {
        InitGuard.init();
    }

    public void reportThrowable(Throwable error, String tag) {
        if (!shouldReport(error)) {
            return;
        }
        search$judian.a(error, tag, true);
    }

    public boolean shouldReport(Throwable error) {
        return AppContext.getConfig().isEnsureEnable() && !(ThrowableFilter.isIgnored(error));
    }

    public void logThrowable(String tag, Throwable error) {
        ThrowableLogger.log(error, tag);
    }

    public void reportStack(String tag, String diagnosis, Map<String, String> extraParams) {
        if (!AppContext.getConfig().isEnsureEnable()) {
            return;
        }
        // The trace is captured here, so it includes this method and its caller chain.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        search$judian.f(stackTrace, 5, tag, diagnosis, extraParams);
    }

    /**
     * Reports the current stack with the fixed diagnosis "EnsureNotReachHere" and no extra
     * parameters.
     */
    public void reportNotReached(String tag) {
        reportStack(tag, "EnsureNotReachHere", null);
    }
}
