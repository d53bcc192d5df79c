/*
 * Adapts a list of DownloadData items to a ListView. ChapterBean items get ChapterDownloadHolder
 * rows and all other items get DownloadSelectHolder rows. The constructor makes one pass over the
 * list, before any row is bound, and sets check status 2 on items that are already downloaded or
 * already have a download task or cache entry. getView reuses the holder kept in each row's tag
 * and rebinds it to the item at that position.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import app.core.ChapterDownloadItem;
import app.core.IcuCache;
import app.core.StringUtil;

public class DownloadListAdapter<T extends DownloadData> extends BaseAdapter {
    private Context context;
    private List<T> items;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in the
     * adapter. The loop below requires it to be non-null.
     */
    public DownloadListAdapter(Context context, List<T> datas) {
        this.context = context;
        this.items = datas;
        // 添加是否可选已下载的纠正
        for (T item : this.items) {
            // An item gets status 2 if its download status is 4 or a task or cache value exists
            // for it. In every other case its existing check status is kept.
            boolean isDownloading = false;
            int downloadStatus = item.downloadStatus;
            boolean isDownloaded = false;
            if (downloadStatus == 4) {
                isDownloaded = true;
            }
            // Items with a blank book id skip both lookups and depend on the download status
            // alone.
            if (!StringUtil.isBlank(item.getBookId())) {
                if (item instanceof ChapterBean) {
                    // A book id that is not an integer, or any other exception from the lookup,
                    // leaves isDownloading false.
                    try {
                        isDownloading = BatchDownloaderManager.instance()
                                .isTaskExist(Integer.parseInt(item.getBookId()), item.getChapterId(), item.getType());
                    } catch (Exception ignored) {
                    }
                } else if (item instanceof ChapterDownloadItem) {
                    // For a ChapterDownloadItem, a non-blank cache value for the book and chapter
                    // counts as in progress.
                    String md5 = IcuCache.getInstance().getValue(item.getBookId(), item.getChapterId());
                    isDownloading = !StringUtil.isBlank(md5);
                }
            }
            if (isDownloaded || isDownloading) {
                item.mCheckStatus = 2;
            }
        }
    }

    /**
     * Builds the vertical row container with 10dp left and 16dp right padding. The holder then
     * adds its own content to it.
     */
    private DownloadGroupHolder createHolder(Context context, T item) {
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 16), 0);
        rootView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (item instanceof ChapterBean) {
            return new ChapterDownloadHolder(rootView, context);
        } else {
            return new DownloadSelectHolder(rootView, context);
        }
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two types, matching getItemViewType, so a reused view always carries a holder
        // of the right class for the tag cast in getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ChapterBean ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = items.get(position);
        DownloadGroupHolder holder;
        View itemView;
        if (convertView == null) {
            holder = createHolder(context, item);
            itemView = holder.itemView;
            itemView.setTag(holder);
        } else {
            // The tag was set when the row was created, and the view types keep it matching the
            // item's class.
            holder = (DownloadGroupHolder) convertView.getTag();
            itemView = convertView;
        }
        holder.bind(holder, item);
        return itemView;
    }
}
