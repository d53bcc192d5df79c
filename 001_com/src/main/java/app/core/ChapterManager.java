package app.core;

/**
 * Catalogue chapter data of the fee flow. No purchase state is kept on the device: the server's
 * fee answer decides, so no book counts as free or bought on the device alone, and there is
 * nothing to load, refresh or release. Downloaded chapters are read from their files
 * (PATH.getChapPathName) by OnlineBookReader and ChapterCacheManager.
 */
public class ChapterManager {
    private static final ChapterManager INSTANCE = new ChapterManager();

    public static ChapterManager getInstance() {
        return INSTANCE;
    }

    public void loadChapters() {
        // nothing kept on the device (see above)
    }

    public void refreshBook(int bookId) {
        // nothing kept on the device (see above)
    }

    public void release() {
        // nothing kept on the device (see above)
    }

    public boolean isFreeBook(int bookId) {
        return false;
    }

    public boolean isLegalBook(int bookId) {
        return false;
    }
}
