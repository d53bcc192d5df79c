/*
 * RecyclerView adapter for the downloading tab, keeping its own copy of the download items and
 * creating one DownloadingHolder per row. Status updates arrive through updateItemStatus: the
 * matching item either leaves the list or gets its new status. In the second case the visible row
 * is rebound at once through refreshHolder and also notified as changed. refreshHolder finds rows
 * by reaching the presenter's downloading tab RecyclerView and reading each child's tag. This is
 * why every inflated row stores its holder as its tag.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.DownloadListener;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadingHolder> {

    public static final String TAG              = "DownloadingAdapter";

    private DownloadPresenter presenter;

    private List<T>            items = new ArrayList<>();
    /** 监听 */
    private DownloadListener listener;

    public DownloadingAdapter(DownloadPresenter presenter) {
        this.presenter = presenter;
    }

    /** 创建视图布局 */
    private DownloadingHolder createHolder(Context context) {
        // Inflated with a null parent, so the row's layout params come from RecyclerView when it
        // is added.
        View inflate = View
                .inflate(context, R.layout.item_downloading,
                        null);
        DownloadingHolder holder = new DownloadingHolder(inflate);
        // refreshHolder finds the holder through this tag, so every row must carry it.
        inflate.setTag(holder);
        // The listener is copied into the holder when it is created, so setListener must run
        // before rows are created; holders made earlier keep the listener they had.
        holder.setListener(listener);
        return holder;
    }

    /** 渲染每个视图 */
    private void bindItem(DownloadingHolder holder, int position) {
        // Items are matched to rows purely by position in the adapter's own list.
        T itemData = items.get(position);

        holder.bind(itemData,holder);

    }

    @Override
    public void onBindViewHolder(@NonNull DownloadingHolder holder, int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public DownloadingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent.getContext());
    }

    /**
     * 移除下载items
     *
     * @param data
     */
    public void removeItem(DownloadData data) {
        // A null item is ignored; otherwise only the first item whose checkEquals matches is
        // removed.
        if (data == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checkEquals(data)) {
                this.items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /** 更新列表 单个条目 状态*/
    public void updateItemStatus(String bookId, int chapterId, int downloadStatus,int position){
        // An empty list has nothing to update, so no notification is sent.
        if (items.isEmpty()) {
            return;
        }
        // 状态4时从列表中移除
        if (4 == downloadStatus){
            // Status 4 removes the first item matching the book and chapter ids; if none matches,
            // nothing changes.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).checkEquals(bookId, chapterId)){
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
            return;
        }

        // Any other status is written into the first matching item, then that row is redrawn.
        for (int i = 0; i < items.size(); i++) {
            T data = items.get(i);
            if (items.get(i).checkEquals(bookId, chapterId)) {
                data.downloadStatus = downloadStatus;
                // Rebinds the visible holder at once, and notifyItemChanged below also schedules a
                // normal rebind for the position.
                refreshHolder(data);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setItems(List<T> data) {
        // A null or empty list is ignored and the old items stay, so clearItems is the only way to
        // empty the adapter.
        if (data == null || data.isEmpty()) {
            return;
        }

        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list do not reach the adapter.
        this.items.clear();
        for (int i = 0; i < data.size(); i++) {
            this.items.add(data.get(i));
        }
        notifyDataSetChanged();
    }
    public void refreshHolder(T itemData){
        // Depends on the presenter's downloading tab, so this adapter must be the one shown in
        // that tab's RecyclerView.
        RecyclerView recyclerView = presenter.getDownloadingTab().getRecyclerView();
        // Only rows currently attached as children are checked; an item scrolled off screen is
        // simply skipped.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View itemView = recyclerView.getChildAt(i); // 根据位置获取itemView
            if (null != itemView && itemView.getTag() instanceof DownloadingHolder){
                // The first holder whose current data matches by checkEquals is rebound, and the
                // search stops there.
                DownloadingHolder currentHolder = (DownloadingHolder) itemView.getTag(); // 根据itemView获取ViewHolder
                // 刷新item的view
                if (currentHolder.currentData.checkEquals(itemData)){
                    currentHolder.bind(itemData,currentHolder);
                    return;
                 }

            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the list and redraws every row, unlike setItems, which skips empty input.
     */
    public void clearItems(){
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
