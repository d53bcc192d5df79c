/*
 * Application object that lets a replaceable Resources instance and class loader stand in for the
 * defaults of this app and its base context. The shared static nowResources is read by
 * getResources, getAssets, getTheme and onConfigurationChanged. When it differs from what the base
 * context holds, the private mResources (and mTheme) fields are overwritten through
 * PluginContextWrapper.setPrivateField. attachBaseContext must run before anything else, because
 * it records the singleton, the Handler and the main thread. onCreate then builds the plugin
 * context that getAppContext returns. The post/runOnMainThread helpers route runnables to the main
 * thread through that Handler.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.multidex.MultiDexApplication;

import com.umeng.commonsdk.UMConfigure;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.SharedPrefsAnrFix;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;

import app.core.AppAttacher;
import app.core.ConfigValues;
import app.core.PluginContextWrapper;

public class IreaderApplication extends MultiDexApplication {

    /**
     * Assigned in attachBaseContext, so it is null before the framework attaches the application.
     */
    public static IreaderApplication instance;

    private Thread mainThread;
    private  PluginContextWrapper pluginContext = null;
    public Handler handler;
    /**
     * Current Resources shared by every caller; the synchronized static accessors lock on the
     * class, so reads and writes of this field are serialized.
     */
    private static volatile Resources nowResources;

    public volatile Resources baseResources;

    /**
     * When non-null, getClassLoader returns this loader instead of the platform one.
     */
    public volatile ClassLoader customClassLoader = null;

    public static IreaderApplication getInstance(){
        return instance;
    }

    public synchronized static Resources getNowResources() {
        return nowResources;
    }

    public synchronized static void setNowResources(Resources nowResources) {
        IreaderApplication.nowResources = nowResources;
    }

    @Override
    public void attachBaseContext(Context base) {
        // super runs first so getBaseContext() is valid for the reflective writes. The no-argument
        // Handler binds to the calling thread's looper, and that same thread is stored as
        // mainThread for the runOnMainThread comparison.
        super.attachBaseContext(base);
        instance = this;
        handler = new Handler();
        mainThread = Thread.currentThread();
        AppAttacher.attach(this);
        PluginContextWrapper.onApplicationAttachBaseContext(this);
    }

    /**
     * Returns null until onCreate has built the PluginContextWrapper.
     */
    public Context getAppContext() {
        return pluginContext;
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from whichever Resources is current, so they stay consistent with
        // getResources.
        if (getNowResources() != null) {
            return getNowResources().getAssets();
        } else {
            return super.getAssets();
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        if (customClassLoader != null) {
            return customClassLoader;
        }
        return super.getClassLoader();
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public Resources getResources() {
        // If the base context still holds a different Resources object, its mResources field is
        // overwritten so later base-context lookups see the current one. When nowResources is
        // null, an exception is handed to CrashHandler and the default resources are returned.
        if (getNowResources() != null) {
            Resources resources = super.getResources();
            if (resources != getNowResources()) {
                PluginContextWrapper.setPrivateField(getBaseContext(), "mResources", getNowResources());
            }
            return getNowResources();
        } else {
            CrashHandler.throwCustomCrash(new Exception(
                    "mNowResources is null"));
            return super.getResources();
        }
    }

    @Override
    public Object getSystemService(String name) {
        // The inflater's mContext field is pointed at this application, so inflation resolves
        // through the overridden getResources and getTheme. Any other service name goes to the
        // platform, and a Throwable from it yields null.
        if ("layout_inflater".equals(name)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
            inflater.cloneInContext(this);
            PluginContextWrapper.setPrivateField(inflater, "mContext", this);
            return inflater;
        }
        try {
            return super.getSystemService(name);
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Resources the theme was last rebuilt for; getTheme compares against it to detect a swap.
     */
    public Resources themeResources = null;

    @Override
    public Resources.Theme getTheme() {
        // On a Resources swap, mResources is replaced and mTheme cleared on both the base context
        // and this object, so super.getTheme() builds a fresh theme from the new resources. When
        // nothing changed, the existing theme is returned.
        synchronized (this) {
            Resources cr = getResources();
            if (cr != null && themeResources != cr) {
                themeResources = cr;
                PluginContextWrapper.setPrivateField(getBaseContext(), "mResources", cr);
                PluginContextWrapper.setPrivateField(getBaseContext(), "mTheme", null);
                PluginContextWrapper.setPrivateField(this, "mResources", cr);
                PluginContextWrapper.setPrivateField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The current Resources is only updated when it is a separate object from baseResources,
        // copying the latter's configuration and display metrics; watchers are then notified with
        // event 1100 and the new configuration.
        if (getNowResources() != null && baseResources != null) {
            if (getNowResources() != baseResources) {
                getNowResources().updateConfiguration(
                        baseResources.getConfiguration(),
                        baseResources.getDisplayMetrics());
            }
        }
        Watcher.getInstance().notifyWatcher(1100, newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before the plugin wrapper exists, then the wrapper is created before
        // PluginContextWrapper.onApplicationCreated is told about it. Asset plugins are installed
        // only in the main process.
        SharedPrefsAnrFix.apply();
        APP.mCalledOnCreate = true;
        pluginContext = new PluginContextWrapper(this);
        PluginContextWrapper.onApplicationCreated(this);
        UMConfigure.preInit(this, ConfigValues.get("UMENG_APPKEY"), "107401");
        APP.initWebViewThread();
        if (APP.isMainProcess()) {
            PluginManager.installAssetPluginOnThread();
        }
    }

    public final void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /** Queues the runnable on the main thread. */
    public final void post(Runnable runnable) {
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /** Other names callers use for post. */
    public final void postRunnable(Runnable runnable) {
        post(runnable);
    }

    public final void search(Runnable runnable) {
        post(runnable);
    }

    public final void runOnMainThread(Runnable runnable) {
        // Null is ignored. Called on the recorded main thread, the runnable runs synchronously;
        // from any other thread it is queued on the handler.
        if (runnable == null)
            return;
        if (Thread.currentThread() != mainThread) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
