/*
 * Handles the popup's single menu_delete entry for a chapter file: the window is dismissed before
 * the item goes to onItemClick, which runs only when a listener is set.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.widget.PopupWindow;

class ListMenuItemClickListener implements View.OnClickListener {
    public final PopupWindow window;
    public final ListMenuClickListener menuListener;

    public ListMenuItemClickListener(ListMenuClickListener menuListener, PopupWindow window) {
        this.menuListener = menuListener;
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
        if (menuListener.holder.itemClickListener != null) {
            menuListener.holder.itemClickListener.onItemClick(menuListener.item);
        }
    }
}
