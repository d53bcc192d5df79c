/*
 * Opens the more-options popup for a chapter row in the same way as the album menu. It inflates
 * the operation menu, themes the delete entry for night or day, and shows the popup by the row's
 * more icon. Unlike the album menu, the offset is -LINE_ITEM_HEIGHT on both axes whatever the
 * item. The delete entry gets a ChapterDeleteClickListener that holds this listener and the popup.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;

class ChapterMoreMenuListener implements View.OnClickListener {
    public final ChapterItemBinder binder;
    public final DownloadItemHolder holder;
    public final ChapterBean item;

    public ChapterMoreMenuListener(ChapterItemBinder binder, DownloadItemHolder holder, ChapterBean item) {
        this.binder = binder;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        LayoutInflater inflater = (LayoutInflater) binder.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.download_op_menu, null);
        TextView deleteMenu = (TextView) view.findViewById(R.id.menu_delete);

        // 日夜间切换
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            deleteMenu
                    .setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);

        } else {
            deleteMenu
                    .setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }

        // The pressed and disabled colours are taken from the 0.65-alpha colour, not from the raw
        // resource colour.
        int color = binder.context.getResources().getColor(R.color.colorContent);
        color = ColorUtils.withAlpha(color, 0.65f);
        int pressedColor = ColorUtils.withAlpha(color, 0.5f);
        int disabledColor = ColorUtils.withAlpha(color, 0.3f);
        deleteMenu.setTextColor(Util.createColorStateList(color, pressedColor, disabledColor));

        // A focusable popup sized to its content; a new one is created on each click.
        final PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);


        popupWindow.setOutsideTouchable(true);
        // The empty background goes with outside-touchable so that a tap outside can dismiss the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(holder.moreIcon, -DownloadItemHolder.LINE_ITEM_HEIGHT, -DownloadItemHolder.LINE_ITEM_HEIGHT);
        deleteMenu.setOnClickListener(new ChapterDeleteClickListener(this, popupWindow));
    }
}
