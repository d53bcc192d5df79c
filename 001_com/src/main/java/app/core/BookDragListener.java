package app.core;

import com.torbedor.iReader.bookshelf.ui.BookDragView;

public interface BookDragListener {
    void onBookDragEnd(BookInfo3 book, BookDragView dragView);
}
