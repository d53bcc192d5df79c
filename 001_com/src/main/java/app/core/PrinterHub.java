/*
 * Installs a single Printer that sorts incoming lines by their first character into begin and end
 * events. It passes these events to a primary listener and to a set of ActivityLifecycleBase
 * listeners. Begin reaches the primary listener before the set, and end reaches it after the set,
 * so the primary listener's pair encloses the others.
 */
package app.core;

import android.text.TextUtils;
import android.util.Printer;

import com.bytedance.apm.common.utility.a;

import java.util.concurrent.CopyOnWriteArraySet;

public class PrinterHub {
    public final static CopyOnWriteArraySet<ActivityLifecycleBase> listeners = new CopyOnWriteArraySet<>();
    public static volatile boolean installed = false;
    public static Printer printer = null;

    public static void install() {
        if (installed) {
            return;
        }
        installed = true;
        printer = new Printer() {
            @Override
            public void println(String x) {
                // TextUtils.isEmpty also covers null, and lines that start with anything other
                // than '>' or '<' are ignored.
                if (TextUtils.isEmpty(x)) {
                    return;
                }
                if (x.charAt(0) == '>') {
                    dispatch(true, x);
                } else if (x.charAt(0) == '<') {
                    dispatch(false, x);
                }
            }
        };
        a.a();
        a.cihai(printer);
    }

    public static void dispatch(boolean isBegin, String msg) {
        if (isBegin) {
            //首先嚯嚯一下primaryListener，如果可以，优先分发自己的监听器
            if (primaryListener != null && primaryListener.isReady()) {
                primaryListener.dispatchBegin(msg);
            }
        }
        // Begin goes only to ready listeners that have not started, and end goes only to started
        // ones. The copy-on-write set is iterated as a snapshot, so listeners can be added or
        // removed during dispatch.
        for (ActivityLifecycleBase listener : listeners) {
            if (listener.isReady()) {
                if (isBegin) {
                    if (!listener.started) {
                        listener.dispatchBegin(msg);
                    }
                } else {
                    if (listener.started) {
                        listener.dispatchEnd();
                    }
                }
                continue;
            }
            // A listener that is no longer ready but has started still gets its end.
            if (!isBegin) {
                if (listener.started) {
                    listener.dispatchEnd();
                }
            }
        }
        if (!isBegin) {
            if (primaryListener != null && primaryListener.isReady()) {
                primaryListener.dispatchEnd();
            }
        }
    }

    public static ActivityLifecycleBase primaryListener;
}
