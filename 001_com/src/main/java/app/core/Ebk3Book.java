package app.core;

/**
 * An .ebk3 book opened from a path; its book type is 9, as BookFile.getTypeFromExtension gives.
 */
public class Ebk3Book extends com.torbedor.iReader.read.Book.BookReadManager {
    public Ebk3Book(String path) {
        super(path);
    }

    @Override
    public int getDefaultBookType() {
        return 9;
    }
}
