/*
 * Closes the album popup menu and then passes the album to the binder's item click listener, if
 * one is set. The menu listener supplies both the album and the binder this reaches through.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.widget.PopupWindow;

class AlbumDeleteClickListener implements View.OnClickListener {

    public final AlbumMoreMenuListener menuListener;
    public final PopupWindow popupWindow;

    public AlbumDeleteClickListener(AlbumMoreMenuListener menuListener, PopupWindow popupWindow) {
        this.menuListener = menuListener;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        if (menuListener.binder.itemClickListener != null) {
            menuListener.binder.itemClickListener.onItemClick(this.menuListener.album);
        }
    }
}
