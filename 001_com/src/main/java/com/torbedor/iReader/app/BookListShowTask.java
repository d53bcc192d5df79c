/*
 * Runs after a book list fetch succeeds and decides which dialog to show. With no usable lists it
 * falls back to the helper's standard book list dialog. Otherwise it builds an
 * Add2BookListDialogHelper over the fetched lists and shows its view in the activity's alert
 * dialog, with footer events sent to a BookListDialogListener that points back to this task.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;
import com.torbedor.read.edu.R;

import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;

import app.core.CacheEntry;

public class BookListShowTask implements Runnable {
    public final BookListFetchCallback owner;
    public final CacheEntry<BookListChannelItemBean[]> result;
    public BookListShowTask(BookListFetchCallback callback, CacheEntry<BookListChannelItemBean[]> result) {
        this.owner = callback;
        this.result = result;
    }

    @Override
    public void run() {
        APP.hideProgressDialog();
        // A null context, null entry, null array or empty array all take the fallback, which shows
        // a dialog only when the context is an ActivityBase; otherwise nothing appears, though the
        // progress dialog is already hidden.
        if (owner.context == null || result == null || result.value == null
                || (result.value != null && result.value.length == 0)) {
            if (owner.context instanceof ActivityBase) {
                Add2BookListDialogHelper.showBookListDialog((ActivityBase) owner.context, owner.bookIds, owner.selectable, owner.callback);
            }
            return;
        }
        final Context context = owner.context;
        // The fifth argument is true when fewer lists came back than result.retries, e.g. 3 lists
        // with retries 5 gives true.
        Add2BookListDialogHelper helper = new Add2BookListDialogHelper(context, owner.selectable, result.value, owner.bookIds, result.value != null && result.value.length < result.retries,
                owner.callback);
        AlertDialogController alertDialogController = ((ActivityBase) owner.context).getAlertDialogController();
        // The listener is set before showDialog so the footer's events reach
        // BookListDialogListener from the start.
        alertDialogController.setListenerResult(new BookListDialogListener(this));
        alertDialogController.showDialog(owner.context, helper.getContentView(),
                APP.getString(R.string.book_list_add_to_book_list_dialog__title),
                APP.getString(R.string.btn_cancel),
                APP.getString(R.string.book_list_add_to_book_list_dialog__create_new), true);
    }
}
