package app.core;

import android.util.SparseArray;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.util.LinkedList;
import java.util.List;

/**
 * Notices waiting to be shown in the notification bar, grouped by type (2: book updates).
 */
public class NoticeManager {

    private static final String KEY_NEXT_LOGIN_TIME = "NOTICE_NEXT_LOGIN_TIME";

    private static volatile NoticeManager sInstance;

    private final SparseArray<LinkedList<HostEntry>> notices = new SparseArray<>();

    public static NoticeManager getInstance() {
        if (sInstance == null) {
            synchronized (NoticeManager.class) {
                if (sInstance == null) {
                    sInstance = new NoticeManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void addNotice(int type, HostEntry entry) {
        if (entry == null) {
            return;
        }
        LinkedList<HostEntry> list = notices.get(type);
        if (list == null) {
            list = new LinkedList<>();
            notices.put(type, list);
        }
        list.add(entry);
    }

    public synchronized void addNotices(int type, List<HostEntry> entries) {
        for (HostEntry entry : entries) {
            addNotice(type, entry);
        }
    }

    /** Drops all notices before a new fetch fills them again. */
    public void resetNotices() {
        clearNotices();
    }

    /** Days the server asks the client to wait before fetching notices again (0: no wait). */
    public void setNextLoginTime(int days) {
        SPHelperTemp.getInstance().setInt(KEY_NEXT_LOGIN_TIME, days);
    }

    public int getDisableNext() {
        return SPHelperTemp.getInstance().getInt(KEY_NEXT_LOGIN_TIME, 0);
    }

    public synchronized void removeNotice(int type) {
        notices.remove(type);
    }

    /** Drops one notice of a type once it was shown. */
    public synchronized void removeNotice(int type, HostEntry entry) {
        LinkedList<HostEntry> list = notices.get(type);
        if (list != null) {
            list.remove(entry);
        }
    }

    public synchronized void clearNotices() {
        notices.clear();
    }

    /** Drops the given notices of a type once they were shown. */
    public synchronized void clearNotices(int type, List<?> shown) {
        LinkedList<HostEntry> list = notices.get(type);
        if (list != null && shown != null) {
            list.removeAll(shown);
        }
    }

    /** A copy of the notices of a type, oldest first; null when there are none. */
    public synchronized LinkedList<HostEntry> getNotices(int type) {
        LinkedList<HostEntry> list = notices.get(type);
        return list == null || list.isEmpty() ? null : new LinkedList<>(list);
    }

    public synchronized HostEntry getLatestNotice(int type) {
        LinkedList<HostEntry> list = notices.get(type);
        return list == null || list.isEmpty() ? null : list.getLast();
    }

    /** Notices are waiting to be shown, so no new fetch is needed. */
    public synchronized boolean isEnabled() {
        for (int i = 0; i < notices.size(); i++) {
            if (!notices.valueAt(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
