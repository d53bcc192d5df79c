/*
 * Opens a one-entry popup beside a chapter file row's more icon, built the same way as the book
 * menu. The menu view is inflated afresh on each click, the background follows the day or night
 * setting in the general config, and the text colour state list comes from the adjusted content
 * colour. The ListMenuItemClickListener attached last closes the window and reports the chapter
 * item.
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

import app.core.ChapterDownloadItem;
import app.core.ColorUtils;

class ListMenuClickListener implements View.OnClickListener {
    public final ChapterItemHolder holder;
    public final ChapterDownloadItem item;
    public final DownloadItemHolder itemHolder;

    public ListMenuClickListener(ChapterItemHolder holder, DownloadItemHolder itemHolder, ChapterDownloadItem item) {
        this.holder = holder;
        this.itemHolder = itemHolder;
        this.item = item;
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
        // The base colour is colorContent passed through adjustColor at 0.65; the 0.50 and 0.30
        // variants derive from that base.
        int deepColor = ColorUtils.adjustColor(colorContent, 0.65f);
        colorContent = deepColor;
        ColorStateList colorStateList = Util.createColorStateList(colorContent, ColorUtils.adjustColor(colorContent, 0.50f), ColorUtils.adjustColor(colorContent, 0.30f));
        viewById.setTextColor(colorStateList);
        // The popup is focusable, and the empty background drawable lets outside touches close it
        // on older platform versions.
        PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        // Both offsets use MENU_ITEM_WIDTH, so the menu is shifted left and up by the same amount.
        window.showAsDropDown(itemHolder.moreIcon, -DownloadItemHolder.MENU_ITEM_WIDTH, -DownloadItemHolder.MENU_ITEM_WIDTH);

        // The listener keeps the window so its click can dismiss it.
        viewById.setOnClickListener(new ListMenuItemClickListener(this, window));
    }


}
