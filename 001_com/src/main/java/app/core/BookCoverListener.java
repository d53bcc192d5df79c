/*
 * Receives click and long-click events for a BookImageView, each with an int argument.
 */
package app.core;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

public interface BookCoverListener {

    void onCoverClick(BookImageView bookImageView, int i);

    void onCoverLongClick(BookImageView bookImageView, int i);

}
