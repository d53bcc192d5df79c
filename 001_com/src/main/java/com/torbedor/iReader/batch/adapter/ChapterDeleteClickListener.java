/*
 * Closes the chapter popup menu and then passes the chapter to the binder's item click listener,
 * if one is set. The menu listener supplies both the chapter and the binder.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.widget.PopupWindow;

class ChapterDeleteClickListener implements View.OnClickListener{
    public final ChapterMoreMenuListener menuListener;
    public final PopupWindow popupWindow;

    public ChapterDeleteClickListener(ChapterMoreMenuListener menuListener, PopupWindow popupWindow){
        this.menuListener = menuListener;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        if (menuListener.binder.itemClickListener != null) {
            menuListener.binder.itemClickListener.onItemClick(this.menuListener.item);
        }
    }
}
