/*
 * Base RecyclerView holder for one download row, built on a DownloadItemLayout whose child views
 * it copies into public fields for subclasses to fill in bind. Several fields point at the same
 * child view, so writing through one of them changes what the other shows. Shared sizes are read
 * once from dimension resources when the class loads. Click handling goes through an
 * OnItemClickListener that the owner sets after construction.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.read.edu.R;

abstract class DownloadItemHolder<T extends DownloadData> extends RecyclerView.ViewHolder {
    public  Context            context;
    public TextView titleView;

    public TextView                    subtitleView;

    public ImageView                   tailIconView;

    public ImageView                   iconView;

    public TextView                    descView;

    public TextView                    statusView;

    public ThreeStateCheckBox checkBox;

    public View                        dividerView;
    public BookCoverView coverView;

    public LinearLayout                contentLayout;

    // Row parts the binders use: the more button, the count/size line, the divider, the status text and icon.
    public ImageView moreIcon;
    public TextView detailView;
    public View rootView;
    public TextView sizeView;
    public ImageView deleteIcon;

    /**
     * Resolved through PluginRely at class load, so these sizes are fixed for the life of the
     * process.
     */
    public static final int  MENU_ITEM_WIDTH = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);

    public static final  int  LINE_ITEM_HEIGHT = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);;
    public static final int  TRANSLATION_X  = PluginRely.getDimen(R.dimen.download_manage_translationX);
    public static final int  PADDING_20     = PluginRely.getDimen(R.dimen.dp_20);
    public static final int  PADDING_16     = PluginRely.getDimen(R.dimen.dp_16);
    public static final int  DIVIDER_HEIGHT = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * Caps line strokes at 2 px: if dp_1 resolves to 3 px, the stroke is 2; if it resolves to 1
     * px, the stroke is 1.
     */
    public static final int  LINE_STROKE_WIDTH = Math.min(2, DIVIDER_HEIGHT);

    /**
     * Stays null until setItemClickListener is called, so subclasses must check it before use.
     */
    public OnItemClickListener itemClickListener;

    public DownloadItemHolder(Context context, DownloadItemLayout view) {
        super(view);
        this.context = context;
        // The layout's views are copied here once, so every field below refers to a view inside
        // this one row.
        titleView = view.titleView;
        subtitleView = view.nameView;
        statusView = view.statusView;
        coverView = view.coverView;
        contentLayout = view.contentLayout;
        dividerView = view.divider;
        checkBox = view.checkBox;
        tailIconView = view.moreView;
        iconView = view.statusIcon;
        descView = view.countView;
        // moreIcon and tailIconView both hold view.moreView, and detailView and descView both hold
        // view.countView.
        moreIcon = view.moreView;
        detailView = view.countView;
        rootView = view.divider;
        // sizeView shares view.statusView with statusView, and deleteIcon shares view.statusIcon
        // with iconView.
        sizeView = view.statusView;
        deleteIcon = view.statusIcon;
    }

    /**
     * Called for each bind; isManaging tells the subclass whether the list is in management mode.
     */
    public abstract void bind(DownloadItemHolder viewHolder, T data, boolean isManaging);

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Generic over the clicked item's type and separate from the holder's own type parameter.
     */
    public interface OnItemClickListener <T>{
        // 点击item
        void onItemClick(T data);
        // 点击删除
        void onItemDelete(T data);
        // 选中状态变化
        void onItemLongClick();
    }
}
