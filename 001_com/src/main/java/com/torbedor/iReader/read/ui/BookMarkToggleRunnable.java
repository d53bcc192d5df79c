/*
 * Runs on the activity handler after the mark panel settles and uses the pull distance saved in
 * the listener to decide whether to add or remove a bookmark on the current page. It reaches the
 * bookmark manager, layout core and highlighter through the controller and keeps the highlighter's
 * list in step with the manager. Whatever happens, it then clears the animating flag, refreshes
 * the page and schedules HideViewsRunnable 100 ms later.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

class BookMarkToggleRunnable implements Runnable {
    final BookMarkAnimEndListener listener;

    public BookMarkToggleRunnable(BookMarkAnimEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A bookmark change is tried only when all three collaborators exist; the cleanup below
        // still runs when any of them is missing.
        if (listener.controller.getBookMarkManager() != null && listener.controller.getLayoutCore() != null &&
                listener.controller.getHighLighter() != null) {
            if (listener.translationY > 0) {
                // Only a release beyond the trigger height counts; with a 60 px trigger, a release
                // at 45 px goes straight to cleanup.
                if (listener.translationY > ReadMarkController.MARK_TRIGGER_HEIGHT) {
                    BookMark result = null;
                    List<BookMark> markList = listener.controller.getHighLighter().getBookMarks();
                    // The loop keeps the last mark whose position lies on the current page; only
                    // whether any mark matched decides between adding and removing.
                    for (BookMark bookMark : markList) {
                        if (listener.controller.getLayoutCore().isPositionInCurPage(bookMark.mPositon)) {
                            result = bookMark;
                        }
                    }
                    if (result == null) {
                        // A true result from onPressAt here is reported as a duplicate, and
                        // nothing is added.
                        if (listener.controller.getBookMarkManager().onPressAt(null, 0, 0)) {
                            APP.showToast(R.string.bookmark_duplicate);
                        } else if (listener.controller.getBookMarkManager().onLongPress(null, 0, 0)) {
                            // After a successful add, the highlighter takes the manager's list so
                            // the new mark is drawn.
                            listener.controller.getHighLighter().setBookMarks(
                                    listener.controller.getBookMarkManager().getBookMarkList());
                            APP.sendEmptyMessage(309);
                            APP.showToast(R.string.bookmark_added);
                        } else {
                            APP.showToast(R.string.bookmark_duplicate);
                        }
                    } else {
                        // Every mark on the current page is gathered, so several marks on one page
                        // are removed together.
                        List<BookMark> marks = listener.controller.getHighLighter().getBookMarks();
                        ArrayList<BookMark> delMarks = new ArrayList<BookMark>();
                        for (BookMark bookMark : marks) {
                            if (listener.controller.getLayoutCore().isPositionInCurPage(bookMark.mPositon)) {
                                delMarks.add(bookMark);
                            }
                        }
                        int size = delMarks == null ? 0 : delMarks.size();
                        if (size > 0) {
                            // The highlighter list and the cloud notes change only if the
                            // manager's removal succeeds; otherwise the highlighter is resynced
                            // from the manager.
                            if (listener.controller.getBookMarkManager().removeBookMarks(delMarks)) {
                                listener.controller.getHighLighter().getBookMarks().removeAll(delMarks);
                                listener.controller.uploadBookMarks(delMarks);
                                APP.sendEmptyMessage(309);
                                APP.showToast(R.string.bookmark_deleted);
                            } else {
                                listener.controller.getHighLighter().setBookMarks(
                                        listener.controller.getBookMarkManager().getBookMarkList());
                            }
                        }
                    }
                }
            }
        }
        // Cleared even when no change was made, so the next pull can start the mark animation
        // again.
        if (listener.controller.getHighLighter() != null && listener.controller.getHighLighter().getBookMarkAniming()) {
            listener.controller.getHighLighter().setBookMarkAniming(false);
        }
        if (listener.controller.getLayoutCore() != null) {
            listener.controller.getLayoutCore().onRefreshPage(false);
        }
        listener.controller.getActivity().mHandler.postDelayed(new HideViewsRunnable(this), 100);
    }
}
