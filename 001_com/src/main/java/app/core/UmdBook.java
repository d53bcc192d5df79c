package app.core;

/**
 * A .umd book opened from a path; its book type is 2, as BookFile.getTypeFromExtension gives.
 */
public class UmdBook extends com.torbedor.iReader.read.Book.BookReadManager {
    public UmdBook(String path) {
        super(path);
    }

    @Override
    public int getDefaultBookType() {
        return 2;
    }
}
