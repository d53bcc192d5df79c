/*
 * Lazily created singleton with fields for a key-to-int map and a static loaded flag. reset, put,
 * saveText, delete, setSyncEnabled and notifyListener have empty bodies, and getState returns 0
 * for every key.
 */
package app.settings;

import com.torbedor.iReader.app.PATH;

import java.util.concurrent.ConcurrentHashMap;

public class BookCornerCache {
    public static final String TAG_A = "a";
    public static final String TAG_B = "b";
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    public static boolean loaded;
    public ConcurrentHashMap<String, Integer> cornerMap;
    public static BookCornerCache instance;

    /**
     * Double-checked locking: the lock is taken only while instance is still null.
     */
    public static BookCornerCache getInstance() {
        if (instance == null) {
            synchronized (BookCornerCache.class) {
                if (instance == null) {
                    instance = new BookCornerCache();
                }
            }
        }
        return instance;
    }

    public void reset() {
    }

    public interface Callback2 {
        void onSuccess();

        void onCancel();

        void onError();
    }

    private void notifyListener(boolean success, Callback2 callback) {
    }

    public void put(final String key2, final int v) {
    }

    public void saveText(final String key2, final String data) {
    }

    /**
     * For example, key "x" gives the internal cache dir followed by the decimal hashCode of
     * "xbook_corner", which may be negative.
     */
    private String cacheFileName(String key) {
        return PATH.getCacheDirInternal() + (key + "book_corner").hashCode();
    }

    public int getState(final String key2) {
       return 0;
    }

    public void delete(final String key2) {
    }

    public void setSyncEnabled(boolean b) {
    }
}
