/*
 * Runnable that performs delayed library setup, posted through TaskScheduler by schedule or start.
 * run first calls a step whose failure is ignored. It then takes one of two setup calls depending
 * on whether the process is the main one. Whether or not that call throws, it next passes the
 * common parameters and the configuration to a runtime call. If the scheduler has a handler and a
 * further library value is non-null, it finally sends pending reports.
 */
package app.core;

import android.content.Context;

import com.apm.insight.b.a;
import com.apm.insight.nativecrash.NativeImpl;

public final class InsightInitTask implements Runnable {

    private Context context;

    private InsightInitTask(Context context) {
        this.context = context;
    }

    /**
     * True when a library check passes or when the process is not the main one.
     */
    public static boolean shouldSkipReport() {
        return com.apm.insight.n.judian.search().p() || !ProcessUtils.isMainProcess(AppContext.getContext());
    }

    public static void schedule(Context context, int delay) {
        TaskScheduler.getInstance().postDelayed(new InsightInitTask(context), delay);
    }

    public static void start(Context context) {
        schedule(context, 0);
    }

    @Override
    public void run() {
        try {
            a.d();
        } catch (Throwable e) {// do nothing
        }
        try {
            if (ProcessUtils.isMainProcess(context)) {
                com.apm.insight.n.judian.search().h(com.bytedance.apm.common.utility.b.i(context));
            } else {
                NativeImpl.y();
            }
        } catch (Throwable t) {
            try {
                // The failure is logged, and the finally block runs the same follow-up steps as
                // the normal path before returning.
                ErrorLogger.e(t);
            } finally {
                com.apm.insight.runtime.f.judian().c(AppContext.getCommonParams().getParams(), ConfigManager.getConfig());
                if (TaskScheduler.getInstance().getHandler() != null && com.apm.insight.search.judian() != null) {
                    PendingReportSender.create(TaskScheduler.getInstance().getHandler(), context).send();
                }
            }
            return;
        }
        com.apm.insight.runtime.f.judian().c(AppContext.getCommonParams().getParams(), ConfigManager.getConfig());
        if (TaskScheduler.getInstance().getHandler() != null && com.apm.insight.search.judian() != null) {
            PendingReportSender.create(TaskScheduler.getInstance().getHandler(), context).send();
        }
    }

}
