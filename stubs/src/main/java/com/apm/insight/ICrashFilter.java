// Stand-in for the APM crash SDK crash filter (com.apm.insight.ICrashFilter).
package com.apm.insight;

public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);
}
