/*
 * List adapter that draws a flat list of FileBrowserItem rows as a tree. Each row is indented by
 * its level and shows an open, closed or hidden arrow depending on whether the item is a parent
 * and whether it is expanded. collapseAll only clears the expanded flags, so the list changes only
 * once the views are drawn again. Arrow icons are tinted while night mode is enabled.
 */
package com.torbedor.iReader.read.ui.chap;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.FileBrowserItem;
import app.core.ListBaseAdapter;

public class ChapterTreeAdapter extends ListBaseAdapter {
    private ChapterItem chapter;

    public ChapterTreeAdapter(ArrayList list, ChapterItem chapter) {
        super(list, 0);
        this.chapter = chapter;
    }

    /**
     * Walks every item and clears its expanded flag, but does not notify the list.
     */
    public void collapseAll() {
        int n = getCount();

        for (int i = 0; i < n; i++) {
            FileBrowserItem item = (FileBrowserItem) getItem(i);
            if (item.isExpanded()) {
                item.setExpanded(false);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    public class TreeHolder {
        public TextView title;
        public ImageView icon;
        public ImageView divider;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View view, ViewGroup parent) {
        final TreeHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.tree_line, null);
            holder = new TreeHolder();
            holder.title = (TextView) view.findViewById(R.id.group_title_id);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.divider = (ImageView) view.findViewById(R.id.item_div);
            // 255 * 0.1 truncates to 25, so the divider colour is 0x19585858: grey 0x585858 at
            // about 10% opacity.
            int alpha = (int) ((255 * (0.1F)));
            holder.divider.setBackgroundColor((alpha << 24) + 0x585858);
            view.setTag(holder);
        } else {
            holder = (TreeHolder) view.getTag();
        }

        FileBrowserItem item = (FileBrowserItem) getItem(position);
        int level = item.mLevel;

        // The indent unit is the width of the tree_less bitmap, so a level-2 row gets twice that
        // width of left padding before the icon.
        int _ident = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less).getWidth();
        holder.icon.setPadding(_ident * level, holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());

        holder.title.setText(item.mName);

        if (item.isParent() && (item.isExpanded() == false)) {
            holder.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
            holder.icon.setVisibility(View.VISIBLE);
        } else if (item.isParent() && item.isExpanded()) {
            holder.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_open));
            holder.icon.setVisibility(View.VISIBLE);
        } else if (item.isParent() == false) {
            holder.icon.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less));
            holder.icon.setVisibility(View.INVISIBLE);
        } else
            holder.icon.setVisibility(View.VISIBLE);
        /** 夜模式  */
        if (holder.icon.getVisibility() == View.VISIBLE) {
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                holder.icon.setColorFilter(Util.getNightShadowColor());
            } else {
                holder.icon.clearColorFilter();
            }
        }


        return view;
    }
}
