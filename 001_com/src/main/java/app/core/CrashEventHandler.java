/*
 * Crash callback: handle receives full crash details; shouldIgnore says whether to skip a
 * throwable.
 */
package app.core;

import java.io.File;

/**
 * 异常处理
 */
public interface CrashEventHandler {
    void handle(final long time, final Thread t, final Throwable e, final String from, final File file, String tr, boolean isNative);
    public boolean shouldIgnore(Throwable e);
}
