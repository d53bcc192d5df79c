/*
 * Supplies one BookDetailView per page from the sorted book list it is given, keeping that list by
 * reference. With two or more books it reports Integer.MAX_VALUE pages and maps each position back
 * to a book modulo the list size, so the gallery can scroll endlessly. Clicks on any detail view
 * reach the registered DismissListener through dismissCallback.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import app.core.ShelfBookHolder;

public class BookDetailPagerAdapter extends PagerAdapter {

    public interface DismissListener {

        void onDismiss();
    }

    private ArrayList<ShelfBookHolder> items;

    private Context context;

    private DismissListener dismissListener;

    /**
     * Given to every detail view; it does nothing until setIDismissListener has been called.
     */
    private BookDetailView.ItemClickCallback dismissCallback = new BookDetailView.ItemClickCallback() {

        @Override
        public void onItemClick() {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    };

    public BookDetailPagerAdapter(Context context, ArrayList<ShelfBookHolder> books) {
        items = books;
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view itself, so removing it from the container is enough.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        // More than one book pages endlessly
        return items.size() <= 1 ? items.size() : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, position 7 with 3 books shows book 1. Each call builds a new view, which
        // queries the database for that book.
        position = position % items.size();
        ShelfBookHolder book = items.get(position);
        final BookDetailView bookDetailView = new BookDetailView(context, Long.valueOf(book.bookId));
        bookDetailView.setClickListener(dismissCallback);
        container.addView(bookDetailView);
        return bookDetailView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setIDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager recreate every page whenever notifyDataSetChanged is
        // called.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
