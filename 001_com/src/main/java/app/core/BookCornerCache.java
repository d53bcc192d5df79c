/*
 * Holds one lazily created instance, reached through getInstance. cacheFilePath maps a tag to a
 * file name inside the internal cache directory, and Callback declares start, finish and error
 * notifications.
 */
package app.core;

import com.torbedor.iReader.app.PATH;

import java.util.concurrent.ConcurrentHashMap;

public class BookCornerCache {
    private static final String typeA = "a";
    private static final String typeB = "b";
    private static BookCornerCache instance;
    private ConcurrentHashMap<String, Integer> cache;
    private static boolean initialized;

    private BookCornerCache() {
    }

    /**
     * The name is the hash code of the tag joined with the fixed suffix, so it is a signed decimal
     * number. Two tags whose joined strings hash alike share one path.
     */
    private String cacheFilePath(String tag) {
        return PATH.getCacheDirInternal() + (tag + "book_corner").hashCode();
    }

    public static BookCornerCache getInstance() {
        // The second null check, inside the class lock, keeps two threads that both saw null from
        // each creating an instance.
        if (instance == null) {
            synchronized (BookCornerCache.class) {
                if (instance == null) {
                    instance = new BookCornerCache();
                }
            }
        }
        return instance;
    }

    private void dispatchResult(boolean ae, Callback q) {
    }

    public int getCount(String tag) {
        return 0;
    }

    public void remove(String tag) {

    }

    public void setEnabled(boolean enabled) {
    }

    public void clear() {

    }

    public void store(String tag, String v) {

    }

    public void setCount(String tag, int i) {

    }

    public interface Callback {
        void onStart();

        void onFinish();

        void onError();
    }

    public final static int modeOne = 1, modeTwo = 2;
}
