/*
 * Provides the shared list adapter for cloud book rows. It holds the item list, inflates and
 * recycles the cloud_store_item row through CloudBookViewHolder, and hands per-item binding to
 * subclasses through bindViewHolder. Multi-select state lives in each item's mSelect flag.
 * selectedCount and selectedInShelfCount mirror those flags and are reported to the
 * SelectionListener after each change. toggleSelect and removeItem adjust the counters one step at
 * a time, while selectAll, clearSelection and recountSelection rebuild them from the list.
 * showRemoveDialog calls the onDeleteConfirmed hook that subclasses override, and
 * deleteByPositions and removeItem shrink the list and report when it becomes empty.
 */
package cloud.rallazo;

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
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.read.edu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.torbedor.iReader.ui.presenter.CloudPresenter;
import app.core.StringUtil;
import cloud.model.BookItem2;
import cloud.model.DownloadManager;

public abstract class BaseCloudAdapter<T extends BookItem2> extends BaseAdapter {
    /**
     * getItemView reads this to drop the long-click listener, and subclasses read it while binding
     * to switch rows between selection and normal behaviour.
     */
    public boolean selectMode;
    public boolean hasMore;
    public Context context;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public Date date = new Date();
    public int itemPadding;
    /**
     * Number of items whose mSelect is true. toggleSelect and removeItem keep it in step, and
     * recountSelection rebuilds it from the flags.
     */
    public int selectedCount;
    /**
     * The part of selectedCount whose items also have mIsInBookShelf set.
     */
    public int selectedInShelfCount;
    /**
     * May be null, which getCount reports as zero. setData stores the caller's list reference
     * itself, so removals made here change that same list.
     */
    public List<T> items;
    public View.OnLongClickListener longClickListener;
    public SelectionListener selectionListener;
    public DownloadManager itemCallback;
    /**
     * Filled with the screen metrics in the constructor; subclasses compare widthPixels when
     * choosing what text to show.
     */
    public DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Notifies the selection listener first, for every click. The download callback and
     * onItemClick run only if the view carries an item tag, and the view must be a TextView for
     * the cast in the onItemClick call.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectionListener != null) {
                selectionListener.onItemClicked(v);
            }
            T item = (T) v.getTag();
            if (item == null) {
                return;
            }
            if (itemCallback != null) {
                itemCallback.onItemViewClick(v);
            }
            onItemClick((TextView) v, item);
        }
    };

    public BaseCloudAdapter(Context context) {
        this.context = context;
        // 20dp converted to pixels for the current screen density.
        this.itemPadding = Util.dipToPixel2(context, 20);
        APP.getMetrics(metrics);
    }

    /**
     * getItemView calls this for each non-null item after the holder's views have been looked up.
     * Subclasses fill in the texts, cover and listeners here.
     */
    public abstract void bindViewHolder(CloudBookViewHolder holder, T item);

    /**
     * Caches a row's child views so a recycled row skips findViewById. It is stored under
     * R.id.tag_key because the row's plain tag holds the item.
     */
    public class CloudBookViewHolder {
        public TextView nameView, authorView, statusView, timeView;
        public RoundedView coverView;
        public String coverPath;
        public View itemView;
        public View includeView;
        public TextView discountView;
        public CheckBox selectBox;
        public View arrowView;
        public View coverIconView;

        /**
         * With an empty source the text is cleared. With an empty keyWord the text is shown as is.
         * Otherwise every occurrence of CloudPresenter.keyword is wrapped with the
         * cloud_search_text format and the result is rendered as HTML.
         */
        public void setAuthorText(String source, String keyWord) {
            if (authorView == null) {
                return;
            }
            if (TextUtils.isEmpty(source)) {
                authorView.setText("");
            } else if (TextUtils.isEmpty(keyWord)) {
                authorView.setText(source);
            } else {
                source = source.replace(CloudPresenter.keyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword));
                authorView.setText(Html.fromHtml(source));
            }
        }

        public void setNameText(String source, String keyWord) {
            if (authorView == null) {
                return;
            }
            if (TextUtils.isEmpty(source)) {
                nameView.setText("");
            } else if (TextUtils.isEmpty(keyWord)) {
                nameView.setText(source);
            } else {
                source = source.replace(CloudPresenter.keyword, String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword));
                nameView.setText(Html.fromHtml(source));
            }
        }
    }

    public void setFragmentListener(CloudFragment.BookshelfCallback listener) {

    }

    /**
     * Reuses convertView when one is given, otherwise inflates a new row and caches its holder. It
     * then binds the item and tags the row and its cover, status and discount views with the
     * position, so click handlers can read the position back.
     */
    public View getItemView(int position, T item, View convertView) {
        CloudBookViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_store_item, null);
            holder = new CloudBookViewHolder();
            holder.itemView = convertView;
            holder.authorView = (TextView) convertView.findViewById(R.id.cloudBookAuthor);
            holder.nameView = (TextView) convertView.findViewById(R.id.cloudBookName);
            holder.statusView = (TextView) convertView.findViewById(R.id.cloudBookStatus);
            holder.timeView = (TextView) convertView.findViewById(R.id.cloudBookTime);
            holder.coverView = (RoundedView) convertView.findViewById(R.id.cloudBookCover);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.selectBox);
            holder.includeView = convertView.findViewById(R.id.tvinclude);
            holder.discountView = (TextView) convertView.findViewById(R.id.cloud_discount_buy);
            holder.arrowView = convertView.findViewById(R.id.cloud_arrow_next);
            holder.coverIconView =  convertView.findViewById(R.id.cover_voice_icon);
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (CloudBookViewHolder) convertView.getTag(R.id.tag_key);
        }
        holder.coverView.setAspectRatio(0.75f);
        // A null item leaves the row's previous content and tags untouched.
        if (item != null) {
            bindViewHolder(holder, item);
            convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            // The plain tag holds the item, which itemClickListener reads back with getTag().
            convertView.setTag(item);
            convertView.setTag(R.id.cloud_item_position, position);
            holder.coverView.setTag(R.id.cloud_item_position, position);
            holder.statusView.setTag(R.id.cloud_item_position, position);
            holder.discountView.setTag(R.id.cloud_item_position, position);
            // Long-press is offered only outside select mode.
            if (!selectMode) {
                convertView.setOnLongClickListener(longClickListener);
            } else {
                convertView.setOnLongClickListener(null);
            }
        }
        return convertView;
    }

    /**
     * Pushes the current counters to the listener; does nothing when there is no listener.
     */
    public void notifySelectionChanged() {
        if (selectionListener == null)
            return;
        selectionListener.onSelectionChanged(selectedCount, selectedInShelfCount);
    }

    /**
     * Zeros both counters and clears every flag. The listener is notified even when the list is
     * null or empty.
     */
    public void clearSelection() {
        selectedCount = 0;
        selectedInShelfCount = 0;
        if (items != null && items.size() > 0) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                T item = items.get(i);
                item.mSelect = false;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    /**
     * Flips one item's flag and moves both counters by one. For example, selecting an item that is
     * in the bookshelf turns (2,1) into (3,2).
     */
    public void toggleSelect(T item) {
        item.mSelect = !item.mSelect;
        if (item.mSelect) {
            selectedCount++;
            selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
        } else {
            selectedCount--;
            selectedInShelfCount -= item.mIsInBookShelf ? 1 : 0;
        }
        notifySelectionChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions return null instead of throwing, and so does every position when
        // items is null.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Unlike getItem, this reads the list directly, so it relies on only being asked for
        // positions below getCount.
        return getItemView(position, items.get(position), convertView);
    }

    /**
     * Only the event value 11 calls onDeleteConfirmed. The value 1, and any other value, does
     * nothing.
     */
    public void showRemoveDialog() {
        APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.file_delete), new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                switch (which) {
                    case 11: {
                        onDeleteConfirmed();
                    }
                    break;
                    case 1: {
                    }
                    break;
                }
            }
        }, null);

    }

    /**
     * Empty by default. itemClickListener calls it only after the tag check passes.
     */
    public void onItemClick(TextView v, T item) {
    }

    /**
     * Empty by default; showRemoveDialog calls it for event 11.
     */
    public void onDeleteConfirmed() {
    }

    /**
     * Takes comma-separated indices such as "1,4" and removes them from last to first, so 4 goes
     * before 1. With ascending input, each removal leaves the earlier indices pointing at the same
     * items. A parse or index error is logged and stops the loop, and removals already made stay
     * in place. The list is redrawn either way.
     */
    public void deleteByPositions(String str) {
        if (!StringUtil.isEmpty(str)) {
            String[] indexs = str.split(",");

            if (indexs != null && indexs.length > 0 && items != null) {
                try {
                    for (int i = indexs.length - 1; i >= 0; i--) {
                        int itemIndex = Integer.parseInt(indexs[i]);
                        items.remove(itemIndex);
                    }
                    if (selectionListener != null) {
                        selectionListener.onEmptyChanged(items.size() == 0);
                    }

                } catch (Throwable e) {
                    LOG.e(e);
                } finally {
                    notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Removes the item by equality. If it was selected, both counters drop to match. The
     * empty-state report and the redraw happen only when something was actually removed.
     */
    public void removeItem(T item) {
        if (items != null && items.size() > 0) {
            if (items.remove(item)) {
                if (item.mSelect) {
                    selectedCount--;
                    selectedInShelfCount -= item.mIsInBookShelf ? 1 : 0;
                    notifySelectionChanged();
                }
                if (selectionListener != null) {
                    selectionListener.onEmptyChanged(items.size() == 0);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks every item and rebuilds the counters from zero, so afterwards selectedCount equals
     * items.size(). For example, 5 items with 2 in the bookshelf give (5,2).
     */
    public void selectAll() {
        selectedCount = 0;
        selectedInShelfCount = 0;
        if (items != null && items.size() > 0) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                T item = items.get(i);
                item.mSelect = true;
                selectedCount++;
                selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Keeps the given list without copying it and redraws. The counters are left untouched.
     */
    public void setData(List data) {
        this.items = data;
        notifyDataSetChanged();
    }

    public void setItemCallback(DownloadManager callback) {
        this.itemCallback = callback;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Rebuilds both counters from the mSelect flags, for example after setData supplies items that
     * already carry flags.
     */
    public void recountSelection() {
        selectedCount = 0;
        selectedInShelfCount = 0;
        if (items != null && items.size() > 0) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                T item = items.get(i);
                if (item.mSelect) {
                    selectedCount++;
                    selectedInShelfCount += item.mIsInBookShelf ? 1 : 0;
                }
            }
            notifyDataSetChanged();
        }
        notifySelectionChanged();
    }

    /**
     * Receives counter changes, row clicks and the empty or non-empty state after removals.
     */
    public interface SelectionListener {

        void onSelectionChanged(int selectedCount, int selectedInShelfCount);

        void onItemClicked(View view);

        void onEmptyChanged(boolean empty);
    }
}
