/*
 * Handles the popup's single menu_delete entry for a book: it closes the window first and then,
 * only if a listener is set, passes the book to onItemClick.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.widget.PopupWindow;

class ChapterMenuItemClickListener implements View.OnClickListener {
    public final PopupWindow window;
    public final ChapterMenuClickListener menuListener;

    public ChapterMenuItemClickListener(ChapterMenuClickListener menuListener, PopupWindow window) {
        this.menuListener = menuListener;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        if (menuListener.holder.itemClickListener != null) {
            menuListener.holder.itemClickListener.onItemClick(menuListener.book);
        }
    }
}
