/*
 * Opens a one-entry popup menu beside a book row's more icon. Each click inflates a new menu view,
 * picks a day or night background from the general config and builds a text colour state list from
 * the content colour. It then shows the window and hands it to a ChapterMenuItemClickListener,
 * which dismisses it and reports the book.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BookDownloadTask;
import app.core.ColorUtils;

class ChapterMenuClickListener implements View.OnClickListener {
    /**
     * The holder's itemClickListener receives the menu action, and itemHolder supplies the anchor
     * view.
     */
    public final BookDownloadHolder holder;
    public final BookDownloadTask book;
    public final DownloadItemHolder itemHolder;

    public ChapterMenuClickListener(BookDownloadHolder holder, DownloadItemHolder itemHolder, BookDownloadTask book) {
        this.holder = holder;
        this.itemHolder = itemHolder;
        this.book = book;
    }

    @Override
    public void onClick(View v) {
        LayoutInflater layoutInflater = (LayoutInflater) holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.download_op_menu, null);
        TextView viewById = (TextView) contentView.findViewById(R.id.menu_delete);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            viewById.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            viewById.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }
        int colorContent = holder.context.getResources().getColor(R.color.colorContent);
        // The content colour passes through adjustColor at 0.65 and that result becomes the base;
        // the 0.50 and 0.30 variants come from the adjusted value, not from the original.
        int deepColor = ColorUtils.adjustColor(colorContent, 0.65f);
        colorContent = deepColor;
        ColorStateList colorStateList = Util.createColorStateList(colorContent, ColorUtils.adjustColor(colorContent, 0.50f), ColorUtils.adjustColor(colorContent, 0.30f));
        viewById.setTextColor(colorStateList);
        // The final true makes the popup focusable; the empty BitmapDrawable background lets
        // outside touches dismiss it on older platform versions.
        PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        // The menu is shifted left by MENU_ITEM_WIDTH and up by LINE_ITEM_HEIGHT from its default
        // spot below the icon.
        window.showAsDropDown(itemHolder.moreIcon, -DownloadItemHolder.MENU_ITEM_WIDTH, -DownloadItemHolder.LINE_ITEM_HEIGHT);

        // The listener is attached after showing and keeps the window so it can dismiss it.
        viewById.setOnClickListener(new ChapterMenuItemClickListener(this, window));
    }


}
