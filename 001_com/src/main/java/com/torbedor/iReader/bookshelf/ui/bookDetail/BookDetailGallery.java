/*
 * Builds the swipeable book-detail gallery. It copies the edit manager's linked list of shelf
 * books, fills in any missing shelf order from the database, sorts the copy with
 * EventOrderComparator and hands it to a BookDetailPagerAdapter on a ZYViewPager. A PagerTextView
 * shows a 1-based "current / total" counter, which the page-change listener keeps up to date
 * through a shared two-element String array. All of this runs once in the constructor. Callers
 * then take the inflated root from getContentView and register a dismiss listener, which fires
 * when a detail view is clicked.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import app.core.ShelfBookHolder;
import app.core.EventOrderComparator;

public class BookDetailGallery {

    /**
     * First slot of the counter array, used until init overwrites it with the real 1-based start
     * position.
     */
    private static final String INITIAL_INDEX = "1";

    private ViewGroup contentView;

    private BookDetailPagerAdapter.DismissListener dismissListener;

    private boolean pageSwitched;

    /**
     * Passes the adapter's dismiss callback on to the listener set through setDissmissListener.
     * That listener is called without a null check, so it must be set before any detail view is
     * clicked.
     */
    private BookDetailPagerAdapter.DismissListener adapterDismissListener = new BookDetailPagerAdapter.DismissListener() {

        @Override
        public void onDismiss() {
            dismissListener.onDismiss();
        }
    };

    public BookDetailGallery(Context context) {
        init(context);
    }

    /**
     * Returns the list index of the book last selected in the edit manager. With no selection (-1)
     * or no matching bookId it falls back to the last index, so an empty list gives -1 and the
     * counter then reads 0.
     */
    private int findInitialPosition(ArrayList<ShelfBookHolder> list) {
        long mCurSelectBookId = BookshelfEditManager.getInstance().getLastSelectId();
        if (list == null) {
            return 0;
        }
        if (mCurSelectBookId == -1) {
            return list.size() - 1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).bookId == mCurSelectBookId) {
                return i;
            }
        }
        return list.size() - 1;
    }

    private void init(Context context) {
        // Shared with the page listener and PagerTextView: slot 0 holds the current page and slot
        // 1 the total.
        final String[] texts = new String[]{
                INITIAL_INDEX, null
        };
        LinkedList<ShelfBookHolder> linkedList = BookshelfEditManager.getInstance().getLinkList();
        // Sorting a copy leaves the order of the edit manager's linked list unchanged, although
        // the holders inside are the same objects.
        final ArrayList<ShelfBookHolder> list = new ArrayList<ShelfBookHolder>();
        list.addAll(linkedList);
        ArrayMap<String, Long> localPathLatestOrderMap = new ArrayMap<String, Long>();
        for (ShelfBookHolder book : list) {
            // Books whose minValue is -1 or 100000000 take their shelf order from the database.
            // Results are cached per localUrl, so each path is queried only once. This changes the
            // ShelfBookHolder objects themselves, which the edit manager's linked list also holds.
            if (book != null && (book.minValue == -1L || book.minValue == 100000000L)) {
                if (!localPathLatestOrderMap.containsKey(book.localUrl)) {
                    book.minValue = DBAdapter.getInstance().queryShelfOrderByClass(book.localUrl);
                    localPathLatestOrderMap.put(book.localUrl, book.minValue);
                } else {
                    book.minValue = localPathLatestOrderMap.get(book.localUrl);
                }
            }
        }
        Collections.sort(list, new EventOrderComparator());
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup v = (LinearLayout) inflater.inflate(R.layout.book_detail_gallary_view, null);
        final ZYViewPager viewPager = (ZYViewPager) v.findViewById(R.id.book_detail_view_pager);
        final PagerTextView pagerTextView = (PagerTextView) v.findViewById(R.id.pagerTextView);
        viewPager.setBackgroundColor(APP.getResources().getColor(R.color.colorPrimary));
        pagerTextView.setBackgroundColor(APP.getResources().getColor(R.color.colorPrimary));
        contentView = v;
        final int initialPosition = findInitialPosition(list);
        // 滑动监听
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // The raw position can run up to Integer.MAX_VALUE, so it is reduced modulo the
                // list size to get the book index. For example, position 1073741822 with 5 books
                // is book 2, shown as 3.
                int index = i % list.size();
                texts[0] = "" + (index + 1);
                pagerTextView.setPagerText(texts);
                // setPagerText only recomputes the drawing positions, so the redraw is requested
                // separately here.
                pagerTextView.postInvalidate();
                if (i != initialPosition && !pageSwitched) {
                    pageSwitched = true;
                }
            }
        });

        BookDetailPagerAdapter adapter = new BookDetailPagerAdapter(context, list);
        adapter.setIDismissListener(adapterDismissListener);
        viewPager.setAdapter(adapter);
        texts[0] = "" + (initialPosition + 1);
        texts[1] = "" + list.size();
        pagerTextView.setPagerText(texts);
        if (list.size() > 0) {
            // Start near the middle of the endless pager so it can scroll both ways
            viewPager.setCurrentItem(initialPosition + (1073741823 - initialPosition) / list.size() * list.size());
        } else {
            // With no books the adapter reports no pages, and initialPosition is -1 here.
            viewPager.setCurrentItem(initialPosition);
        }
    }

    /**
     * Returns the root inflated in init, which the constructor always sets.
     */
    public ViewGroup getContentView() {
        if (contentView == null) {
            return null;
        }
        return contentView;
    }

    public void setDissmissListener(BookDetailPagerAdapter.DismissListener listener) {
        this.dismissListener = listener;
    }

}
