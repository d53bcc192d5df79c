package app.core;

import com.torbedor.iReader.app.APP;

/**
 * Opens office documents (Word, Excel, PowerPoint ...) of the shelf in the office app, through
 * one WpsFileOpener kept until release.
 */
public class BookOpener {
    private static BookOpener instance;
    private WpsFileOpener opener;

    public static synchronized BookOpener getInstance() {
        if (instance == null) {
            instance = new BookOpener();
        }
        return instance;
    }

    public synchronized void release() {
        opener = null;
    }

    private synchronized WpsFileOpener getOpener() {
        if (opener == null) {
            opener = new WpsFileOpener(APP.getAppContext());
        }
        return opener;
    }

    /** openMode as WpsFileOpener.setOpenMode takes it (1 read only, 2 reading, 3 save only, else normal). */
    public static boolean open(String path, int openMode) {
        WpsFileOpener fileOpener = getInstance().getOpener();
        fileOpener.setOpenMode(openMode);
        return fileOpener.openFile(path);
    }

    public static boolean openDocument(String path, int openMode) {
        return open(path, openMode);
    }

    public static boolean openOfficeBook(String path, int openMode) {
        return open(path, openMode);
    }
}
