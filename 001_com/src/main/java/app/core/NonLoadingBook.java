/*
 * Book read manager that always reports it is not loading and whose default book type is fixed at
 * 23.
 */
package app.core;

import com.torbedor.iReader.read.Book.BookReadManager;

public class NonLoadingBook extends BookReadManager {
    public NonLoadingBook(String path) {
        super(path);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDefaultBookType() {
        return 23;
    }
}
