/*
 * Holds diagnostic flags and a lifecycle observer; code shares them through Holder.INSTANCE, whose
 * observer the instance initializer creates.
 */
package app.core;

public class DiagState {

    public AppLifecycleObserver lifecycleObserver;

    // 线程安全静态内部类（延迟加载、线程安全）
    public static final class Holder {
        public static final DiagState INSTANCE = new DiagState();
    }

    public boolean cacheEnabled = false;

    public boolean started;

    {
        lifecycleObserver = new AppLifecycleObserver();
    }
}
