/*
 * Presenter for the book list detail fragment; it only passes the fragment on to
 * FragmentPresenter.
 */
package app.core;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * 书单详情的Presenter
 *
 */

public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment> {
    public BookListDetailPresenter(BookListDetailFragment mFragment) {
        super(mFragment);
    }
}
