/*
 * A book opened by path whose default book type is 8.
 */
package app.core;

public class LocalBook extends com.torbedor.iReader.read.Book.BookReadManager {
    public LocalBook(String path) {
        super(path);
    }

    @Override
    public int getDefaultBookType() {
        return 8;
    }
}
