/*
 * Records in preferences whether this process's activity is paused: on resume it writes the pid
 * with "false", and on pause it writes the pid with "true", under the key from
 * AppConfig.getProcessStateKey(). The other lifecycle callbacks do nothing, so the stored value
 * follows the latest resume or pause.
 */
package app.core;

import android.app.Activity;

/**
 * 进程状态追踪器
 * 负责监听Activity生命周期，并在SharedPreferences中记录当前进程状态
 */
public class ProcessStateTracker implements ForegroundLifecycleListener {
    public final Searcher2 searcher;

    public ProcessStateTracker(Searcher2 searcher2) {
        this.searcher = searcher2;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // 当前无需响应
    }


    @Override
    public void onActivityStarted(Activity activity) {
        // 当前无需响应
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The value has the form "<pid>,<flag>"; apply() saves asynchronously, so it may reach
        // disk after this returns.
        searcher.preferences.edit()
                .putString(AppConfig.getProcessStateKey(), android.os.Process.myPid() + ",false")
                .apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        searcher.preferences.edit()
                .putString(AppConfig.getProcessStateKey(), android.os.Process.myPid() + ",true")
                .apply();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 当前无需响应
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 当前无需响应
    }

    @Override
    public void onAppForeground(Activity activity) {
        // 当前无需响应
    }

    @Override
    public void onAppBackground(Activity activity) {
        // 当前无需响应
    }
}
