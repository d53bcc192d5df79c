package app.core;

import android.content.Context;

import com.torbedor.iReader.push.AppHostImpl;
import com.torbedor.nocket.core.PrefStore;

import java.util.List;
import java.util.Set;

/**
 * The push (nocket) core's view of the app: the application context, the user, the push switch
 * and the listeners the app attaches. Socket threads report to this object, which passes the
 * events on to the attached push listener. Whatever the app has not set is asked of the
 * {@link AppHost}.
 */
public class NocketContext implements PushConnectionListener {
    private static volatile NocketContext instance;

    /** Set from the service/receiver intents; null until then, when the host is asked. */
    public volatile String userName;
    /** Set from the service/receiver intents; null until then, when the host is asked. */
    public volatile Boolean nocketSwitch;

    private volatile Context context;
    private volatile AppHost host = new AppHostImpl();
    private volatile PushConnectionListener nocketListener;
    private volatile Object fetchDataListener;
    private volatile NocketStateListener statusListener;
    private volatile int nocketState;

    public static NocketContext getInstance() {
        if (instance == null) {
            synchronized (NocketContext.class) {
                if (instance == null) {
                    instance = new NocketContext();
                }
            }
        }
        return instance;
    }

    public void setHost(AppHost host) {
        if (host != null) {
            this.host = host;
        }
    }

    public AppHost getHost() {
        return host;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        Context c = context;
        return c != null ? c : host.getContext();
    }

    public String getUserName() {
        String name = userName;
        return name != null ? name : host.getUserName();
    }

    public boolean getNocketSwitch() {
        Boolean on = nocketSwitch;
        return on != null ? on : host.getNocketSwitch();
    }

    public int getNetType() {
        return host.getNetType();
    }

    public String getChannelId() {
        return host.getChannelId();
    }

    public String getVersionId() {
        return host.getVersionId();
    }

    public String getDeviceIdPath() {
        return host.getDeviceIdPath();
    }

    public long getCachedLong(String key, long defValue) {
        return PrefStore.getInstance().getCachedLong(key, defValue);
    }

    /** Binds the push client id to the user (the host reports it as the push alias). */
    public void saveCid(String appKey, String cid, int type, String userName) {
        host.reportEvent(appKey, cid, type, userName);
    }

    /** Hands a push thread to the host (which keeps its crashes out of the crash report). */
    public void addThread(Thread thread) {
        host.reportThread(thread);
    }

    public void setNocketListener(PushConnectionListener listener) {
        this.nocketListener = listener;
    }

    public PushConnectionListener getNocketListener() {
        return nocketListener;
    }

    /** The app's data-fetch listener; kept for the app, the push core does not call it. */
    public void setFetchDataListener(Object listener) {
        this.fetchDataListener = listener;
    }

    public Object getFetchDataListener() {
        return fetchDataListener;
    }

    public void setStatusListener(NocketStateListener listener) {
        this.statusListener = listener;
    }

    /** Stores the push state (1 started, 2 stopped) and tells the status listener. */
    public void setNocketState(int state) {
        this.nocketState = state;
        NocketStateListener l = statusListener;
        if (l != null) {
            l.onStateChanged(state);
        }
    }

    @Override
    public void onStart() {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onStart();
        }
    }

    @Override
    public void onStop() {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onStop();
        }
    }

    @Override
    public void onActive() {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onActive();
        }
    }

    @Override
    public void onItemUpdated(MessageInfo message) {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onItemUpdated(message);
        }
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onMessages(messages);
        }
    }

    @Override
    public void onTagsChanged(Set<String> tags) {
        PushConnectionListener l = nocketListener;
        if (l != null) {
            l.onTagsChanged(tags);
        }
    }
}
