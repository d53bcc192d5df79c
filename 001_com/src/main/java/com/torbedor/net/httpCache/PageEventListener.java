/*
 * Internal callback through which a task's result reaches the manager.
 */
package com.torbedor.net.httpCache;

interface PageEventListener {
    void onPageResult(PageTask task, ResultType type, Object result, UIPageHttpEventListener.Source src);
}
