/*
 * Backs a list of cloud shelf items. getView and buildItemView inflate a cloud_store_item row once
 * and keep its views in an ItemViewHolder. Each bind hands that holder to the subclass's
 * bindItemData, then tags the row with the item and its position. A row click goes to
 * itemClickListener, which reads the item back from that tag and passes it to onItemClick.
 * Selection state lives on each item's mSelect flag; selectedCount and inShelfCount mirror it, and
 * the selection methods adjust both and report them through notifyCheckListener.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.core.CloudShelfItem;
import app.core.SerializableCallback;
import app.core.StringUtil;

/**
 * 类描述 云笔记ui基类
 */
public abstract class CloudBaseAdapter<T extends CloudShelfItem> extends BaseAdapter {
    public Context context;
    public SerializableCallback downloadListener;
    private View.OnLongClickListener longClickListener;
    public CheckListener checkListener;
    public List<T> items;
    /**
     * Number of items whose mSelect is true; toggleSelect, removeItem and the bulk methods keep it
     * in step, and recountSelection rebuilds it from scratch.
     */
    public int selectedCount;
    /**
     * The part of selectedCount whose mIsInBookShelf is set; each selected item that is on the
     * shelf adds one.
     */
    public int inShelfCount;
    public boolean isSelectable;
    /**
     * When true, buildItemView clears the row's long-click listener instead of installing
     * longClickListener.
     */
    public boolean isLongClickDisabled;
    /**
     * Twenty dip converted to pixels once, in the constructor.
     */
    private int pixelMargin;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public Date date = new Date();
    /**
     * Filled once by APP.getMetrics in the constructor.
     */
    public DisplayMetrics metrics = new DisplayMetrics();

    public CloudBaseAdapter(Context context) {
        this.context = context;
        pixelMargin = Util.dipToPixel2(context, 20);
        APP.getMetrics(metrics);
    }

    /**
     * Receives adapter events: the clicked view before any item lookup, whether the list became
     * empty after a removal, and the two selection counts after each change.
     */
    public interface CheckListener {
        void onItemClicked(View view);

        void onEmptyChanged(boolean isEmpty);

        void onSelectionChanged(int count, int inShelfCount);
    }

    /**
     * Called by buildItemView for each non-null item after the holder's views are found, so the
     * holder's fields are set when this runs.
     */
    public abstract void bindItemData(ItemViewHolder viewHolder, T item);

    /**
     * Keeps a row's child views so that a recycled convertView is not searched with findViewById
     * again; only buildItemView creates and fills it.
     */
    public class ItemViewHolder {

        public TextView name;
        public TextView actionButton;
        public TextView author;
        public TextView timeView;
        public TextView  discountBuy;
        public RoundedView coverView;
        public CheckBox checkBox;
        public View inShelfView;
        public View itemLayout;
        public View   albumMarkView;
        public View   arrowNext;
        public String coverPath;

        /**
         * Only whether filterString is empty matters. When it is not empty, each occurrence of
         * CloudPresenter.keyword is replaced with the formatted cloud_search_text
         * string, and the result is rendered as HTML. Both setters return early when author is
         * null.
         */
        public void setBookName(String text,String filterString) {
            if (author == null) return;
            if (TextUtils.isEmpty(text)) {
                name.setText("");
            } else {
                if (TextUtils.isEmpty(filterString)) {
                    name.setText(text);
                } else {
                    String str = String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword);
                    // String.replace is literal and case-sensitive, so only exact matches of the
                    // keyword are wrapped.
                    text = text.replace(CloudPresenter.keyword,str);
                    name.setText(Html.fromHtml(text));
                }
            }
        }

        public void setAuthor(String text,String filterString) {
            if (author == null) return;
            if (TextUtils.isEmpty(text)) {
                author.setText("");
            } else {
                if (TextUtils.isEmpty(filterString)) {
                    author.setText(text);
                } else {
                    String str = String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword);
                    text = text.replace(CloudPresenter.keyword,str);
                    author.setText(Html.fromHtml(text));
                }
            }
        }
    }

    /**
     * 正选择模式下选中的点击效果
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener hears every click, including clicks on rows whose tag holds no item.
            if (checkListener != null) {
                checkListener.onItemClicked(v);
            }
            // The tag is the item that buildItemView stored with setTag(item); a row returned
            // early for a null item is not tagged there.
            CloudShelfItem item = (CloudShelfItem) v.getTag();
            if (item == null) {
                return;
            }
            // downloadListener receives the clicked view, not the item.
            if (downloadListener != null) {
                downloadListener.onResult(v);
            }
            onItemClick((TextView) v, (T) item);
        }
    };

    /**
     * item点击事件的子类实现
     */
    public void onItemClick(TextView tvStatus, T item) {

    }

    /**
     * 删除对话框确认按钮点击事件
     */
    public void onDeleteConfirmed() {

    }

    /**
     * @param item 切换选中状态的item
     */
    public void toggleSelect(T item) {
        // Example: selecting an item that is on the shelf moves the counts from (2, 1) to (3, 2),
        // and toggling it again restores (2, 1).
        item.mSelect = !item.mSelect;
        if (item.mSelect) {
            selectedCount++;
            inShelfCount += item.mIsInBookShelf ? 1 : 0;
        } else {
            selectedCount--;
            inShelfCount -= item.mIsInBookShelf ? 1 : 0;
        }
        notifyCheckListener();
    }

    /**
     * 删除数据
     */
    public void deleteItems(String idsStr) {
        if (StringUtil.isEmpty(idsStr)) {
            return;
        }
        String[] indexArray = idsStr.split(",");
        if (indexArray == null || indexArray.length <= 0 || items == null) {
            return;
        }
        // A non-numeric or out-of-range index throws: entries removed before it stay removed,
        // onEmptyChanged is skipped, and the finally block still refreshes the list.
        try {
            int len = indexArray.length;
            // Indices are removed from the last listed to the first. For an ascending list such as
            // "1,3", index 3 goes before index 1, so the earlier removal cannot shift the later
            // target.
            for (int i = len - 1; i >= 0; i--) {
                items.remove(Integer.parseInt(indexArray[i]));//直接用下标，防止集合数据存在重复
            }
            // Selection counts are left as they are here; recountSelection can rebuild them from
            // the remaining mSelect flags.
            if (checkListener != null) {
                checkListener.onEmptyChanged(items.size() == 0);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            notifyDataSetChanged();
        }
    }

    /**
     * 移除单条数据
     */
    public void removeItem(T item) {
        if (items == null || items.size() <= 0) {
            return;
        }
        // Matches by equals and removes the first equal entry. Counts drop only when the removed
        // item was selected, and nothing is notified when the item is absent.
        boolean result = items.remove(item);
        if (result) {
            if (item.mSelect) {
                selectedCount--;
                inShelfCount -= item.mIsInBookShelf ? 1 : 0;
                notifyCheckListener();
            }
            if (checkListener != null) {
                checkListener.onEmptyChanged(items.size() == 0);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * 弹删除提示框
     */
    public void showDeleteDialog() {
        APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.file_delete), new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // Only footer event 11 reaches onDeleteConfirmed; 1 and every other value do
                // nothing here.
                switch (which) {
                    case 1:
                        break;
                    case 11:
                        onDeleteConfirmed();
                        break;
                }
            }
        }, null);
    }

    /**
     * 设置全选，全选后调用数据刷新
     */
    public void selectAll() {
        // Counts are reset before the empty check, so an empty list reports (0, 0) to the
        // listener.
        selectedCount = 0;
        inShelfCount = 0;
        if (items == null || items.size() <= 0) {
            notifyCheckListener();
            return;
        }
        int len = items.size();
        for (int i = 0; i < len; i++) {
            CloudShelfItem item = items.get(i);
            item.mSelect = true;
            selectedCount++;
            inShelfCount += (item.mIsInBookShelf ? 1 : 0);
        }
        notifyDataSetChanged();
        notifyCheckListener();
    }

    /**
     * 清除选中，清除后调用数据刷新
     */
    public void clearSelection() {
        selectedCount = 0;
        inShelfCount = 0;
        if (items == null || items.size() <= 0) {
            notifyCheckListener();
            return;
        }
        int len = items.size();
        for (int i = 0; i < len; i++) {
            // Only the flags need clearing, because the counts were already zeroed above.
            items.get(i).mSelect = false;
        }
        notifyDataSetChanged();
        notifyCheckListener();
    }

    /**
     * 重新统计选中item数量
     */
    public void recountSelection() {
        // Counts only items whose mSelect is already true; three selected items with one on the
        // shelf report (3, 1).
        selectedCount = 0;
        inShelfCount = 0;
        if (items == null || items.size() <= 0) {
            notifyCheckListener();
            return;
        }
        int len = items.size();
        for (int i = 0; i < len; i++) {
            CloudShelfItem item = items.get(i);
            if (item.mSelect) {
                selectedCount++;
                inShelfCount += (item.mIsInBookShelf ? 1 : 0);
            }
        }
        notifyDataSetChanged();
        notifyCheckListener();
    }

    /**
     * Does nothing when no listener is set; otherwise it sends the current pair of counts.
     */
    public void notifyCheckListener() {
        if (checkListener == null) {
            return;
        }
        checkListener.onSelectionChanged(selectedCount, inShelfCount);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for positions outside 0..getCount()-1 instead of throwing.
        return position >= 0 && position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads items directly, so position must be in range and items non-null.
        return buildItemView(position, items.get(position), convertView);
    }

    public View buildItemView(int position, T item, View convertView) {
        ItemViewHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise the holder comes
        // back from its keyed tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_store_item, null);
            holder = new ItemViewHolder();
            holder.itemLayout = convertView;
            holder.author = (TextView) convertView.findViewById(R.id.cloudBookAuthor);
            holder.name = (TextView) convertView.findViewById(R.id.cloudBookName);
            holder.actionButton = (TextView) convertView.findViewById(R.id.cloudBookStatus);
            holder.timeView = (TextView) convertView.findViewById(R.id.cloudBookTime);
            holder.coverView = (RoundedView) convertView.findViewById(R.id.cloudBookCover);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectBox);
            holder.inShelfView = convertView.findViewById(R.id.tvinclude);
            holder.discountBuy = (TextView) convertView.findViewById(R.id.cloud_discount_buy);
            holder.arrowNext = convertView.findViewById(R.id.cloud_arrow_next);
            holder.albumMarkView = convertView.findViewById(R.id.cover_voice_icon);
            // The holder goes under a keyed tag so the plain tag stays free for the item set
            // later.
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag(R.id.tag_key);
        }
        //封面宽高比统一为0.75
        holder.coverView.setHWRatio(0.75f);

        // The cover ratio is applied before this check, so even a row returned unbound for a null
        // item has it.
        if (item == null) {
            return convertView;
        }
        bindItemData(holder, item);

        //页面元素绑定item长按事件
        convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
        // The plain tag carries the item for itemClickListener; the position tag goes on the row,
        // cover, action button and discount view so their handlers can find the index.
        convertView.setTag(item);
        convertView.setTag(R.id.cloud_item_position, position);
        holder.coverView.setTag(R.id.cloud_item_position, position);
        holder.actionButton.setTag(R.id.cloud_item_position, position);
        holder.discountBuy.setTag(R.id.cloud_item_position, position);
        // Set on both branches because a recycled row may still hold the listener from an earlier
        // bind.
        if (!isLongClickDisabled) {
            convertView.setOnLongClickListener(longClickListener);
        } else {
            convertView.setOnLongClickListener(null);
        }
        return convertView;
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @SuppressWarnings("rawtypes")
    public void setData(List list) {
        // The list is held by reference, not copied, so removals here also change the caller's
        // list and the caller's later changes show up here.
        items = list;
        notifyDataSetChanged();
    }

    public void setICloudDownBook(SerializableCallback download) {
        downloadListener = download;
    }

    /**
     * 设置item长按事件
     */
    public void setLongClickListener(View.OnLongClickListener listener) {
        // Only rows bound after this call get the new listener, because buildItemView assigns it
        // during binding.
        this.longClickListener = listener;
    }

    public void onCloudEvent(CloudFragment.LoadStateListener stateListener){

    }

}
