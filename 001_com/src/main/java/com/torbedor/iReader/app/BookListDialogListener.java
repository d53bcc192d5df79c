/*
 * Handles footer events from the book list dialog shown by BookListShowTask, reading the original
 * request data back through the task's owner.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;

public class BookListDialogListener implements IDefaultFooterListener {
    public final BookListShowTask task;

    public BookListDialogListener(BookListShowTask task) {
        this.task = task;
    }

    @Override
    public void onEvent(int which, Object obj) {
        switch (which) {
            case 1:
                break;
            // Event 11 reopens the book list dialog with the original book ids and callback, but
            // passes false instead of the owner's selectable flag; the context must be an
            // ActivityBase for the cast to succeed.
            case 11:
                BookListFetchCallback owner= task.owner;
                Add2BookListDialogHelper.showBookListDialog((ActivityBase) owner.context, owner.bookIds, false, owner.callback);
                break;
        }
    }
}
