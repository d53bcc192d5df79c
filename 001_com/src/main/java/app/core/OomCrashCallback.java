/*
 * Out-of-memory crash callback that records the crash timestamp in DumpRecordStore unless
 * AppStateMonitor reports it disabled. Any error raised while recording is printed and swallowed
 * rather than thrown from the callback.
 */
package app.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apm.insight.CrashType;
import com.apm.insight.IOOMCallback;

public class OomCrashCallback implements IOOMCallback {
    public OomCrashCallback() {
    }

    @Override
    public void onCrash(@NonNull CrashType crashType, @Nullable Throwable throwable,
                        @Nullable Thread thread, long timestamp) {
        try {
            if (!AppStateMonitor.getInstance().isDisabled()) {
                DumpRecordStore.getInstance().record(timestamp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
