/*
 * Content observer that watches two URIs taken from ReportConfig. A data-collection change is
 * forwarded to the analytics API, and a session-time change pushes the stored session interval
 * into it. Callbacks are posted through a main-looper handler, so they run on the main thread, and
 * any exception goes to the crash logger instead of propagating.
 */
package app.core;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.analytics.data.AnalyticsDataStore;

public class SessionObserver extends ContentObserver {

    public SessionObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            if (ReportConfig.getInstance().getDataCollectUri().equals(uri)) {
                com.torbedor.analytics.AnalyticsApi.getInstance().onDataCollectChanged();
            } else if (ReportConfig.getInstance().getSessionTimeUri().equals(uri)) {
                com.torbedor.analytics.AnalyticsApi.getInstance().setSessionIntervalTime(AnalyticsDataStore.getInstance().getSessionIntervalTime());
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
}
