package app.core;

import com.torbedor.iReader.bookshelf.ui.BookDragView;

public interface BookDragListener {
    void onBookDragEnd(ShelfBookHolder book, BookDragView dragView);
}
