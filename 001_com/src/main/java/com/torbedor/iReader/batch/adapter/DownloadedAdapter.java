/*
 * Lists downloaded voice albums (VoiceAlbumInfo) and books (BookDownloadTask) in a RecyclerView,
 * with an edit mode for selecting items to delete. The adapter owns the list and each item's check
 * status, where 0 means unchecked and 1 means checked. After each selection change it recounts the
 * list and sends the DownloadPresenter two values: the checked count through setProgress and a
 * flag that is true when every item is checked through setBatchMode. Outside edit mode, a row's
 * onItemClick asks the presenter to confirm deleting that item, and onItemDelete opens the item's
 * detail. setData carries the selections over when the list is replaced.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;

import java.util.ArrayList;
import java.util.List;

import app.core.BookDownloadTask;
import app.core.StringUtil;
import app.core.CartoonDownloadTracker;

public class DownloadedAdapter<T extends DownloadData>
        extends RecyclerView.Adapter<DownloadItemHolder> {

    /**
     * getItemViewType returns TYPE_BOOK for BookDownloadTask rows, which get a BookDownloadHolder.
     * Every other row gets TYPE_ALBUM and an AlbumItemBinder.
     */
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_BOOK = 2;

    private Context context;
    private List<T> dataList;
    private DownloadPresenter presenter;
    private boolean editMode = false;
    /**
     * selectAll sets this count, and resetSelectCount and setEditMode clear it. The counts sent
     * after row callbacks come from getDelCount instead, which rescans the list.
     */
    private int selectCount;

    public DownloadedAdapter(Context context, DownloadPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * A null list returns before the presenter is told anything. An empty list passes true. Only a
     * status of 0 counts as unchecked here.
     */
    private void updateSelectAll() {
        if (dataList == null) {
            return;
        }
        boolean isSelectAll = true;
        for (DownloadData data : dataList) {
            if (data.getCheckedStatus() == 0) {
                isSelectAll = false;
                break;
            }
        }
        if (presenter != null) {
            presenter.setBatchMode(isSelectAll);
        }
    }

    private void notifyDelCount() {
        if (presenter != null) {
            presenter.setProgress(getDelCount());
        }
    }

    public void resetSelectCount() {
        this.selectCount = 0;
    }

    /**
     * If no list has been set, the call returns before the flag is stored. Leaving edit mode sets
     * every status to 0 and reports 0. Both paths rebind all rows so the holders pick up the new
     * mode.
     */
    public void setEditMode(boolean editMode) {
        if (dataList == null) {
            return;
        }
        this.editMode = editMode;
        if (!editMode) {
            for (DownloadData iDdbaseData : dataList) {
                iDdbaseData.setCheckStatus(0);
            }
            selectCount = 0;
            presenter.setProgress(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadItemHolder holder, int position) {

        final DownloadData bean = dataList.get(position);
        if (bean instanceof VoiceAlbumInfo) {
            // The holder is cast according to the item's class, so getItemViewType must have
            // produced an AlbumItemBinder for this position.
            AlbumItemBinder itemBinder = (AlbumItemBinder) holder;
            itemBinder.bind(holder, (VoiceAlbumInfo) bean, editMode);
            holder.setItemClickListener(new DownloadItemHolder.OnItemClickListener<VoiceAlbumInfo>() {
                @Override
                public void onItemClick(@NonNull VoiceAlbumInfo data) {
                    if (data == null) {
                        return;
                    }
                    if (presenter != null) {
                        presenter.confirmDeleteItem(data);
                    }
                }

                @Override
                public void onItemDelete(@NonNull VoiceAlbumInfo data) {
                    // Outside edit mode this callback opens the album's detail. Inside edit mode
                    // it only refreshes the checked count and the all-checked flag.
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        final String type = data.mAlbumType;
                        // Albums with an empty type do nothing.
                        if (StringUtil.isEmpty(type)) {
                            return;
                        }
                        try {
                            // A non-numeric album type throws NumberFormatException. The empty
                            // catch then ends the callback without any action.
                            final int ttsType = Integer.parseInt(data.mAlbumType);
                            if (presenter != null) {
                                // The album id is passed as text. The last argument is always
                                // false on this path.
                                presenter.openDetail(
                                        String.valueOf(data.mVoiceAlbumId), data.mAlbumName, ttsType, false);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        notifyDelCount();
                        updateSelectAll();
                    }
                }

                @Override
                public void onItemLongClick() {
                    // A long press refreshes the totals the same way an edit-mode callback does.
                    notifyDelCount();
                    updateSelectAll();
                }
            });
        } else if (bean instanceof BookDownloadTask) {
            BookDownloadHolder downloadHolder = (BookDownloadHolder) holder;
            downloadHolder.bind(holder, (BookDownloadTask) bean, editMode);
            holder.setItemClickListener(new DownloadItemHolder.OnItemClickListener<BookDownloadTask>() {
                @Override
                public void onItemClick(@NonNull BookDownloadTask data) {
                    if (data == null) {
                        return;
                    }
                    if (presenter != null) {
                        // The tracker call follows the presenter call and still runs when
                        // presenter is null.
                        presenter.confirmDeleteItem(data);
                    }
                    CartoonDownloadTracker.reportDownloadedDeleteClick();
                }

                @Override
                public void onItemDelete(@NonNull BookDownloadTask data) {
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        // The open is reported before the detail is requested. Book rows pass the
                        // fixed type value 28 instead of one read from the item.
                        CartoonDownloadTracker.reportDownloadedBookClick(data.bookId,
                                data.bookName);
                        if (presenter != null) {
                            presenter.openDetail(data.bookId, data.bookName,
                                    28, false);
                        }
                    } else {
                        notifyDelCount();
                        updateSelectAll();
                    }
                }

                @Override
                public void onItemLongClick() {
                    notifyDelCount();
                    updateSelectAll();
                }
            });
        }
    }

    @NonNull
    @Override
    public DownloadItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DownloadItemLayout itemLayout = new DownloadItemLayout(context);
        switch (viewType) {
            case TYPE_ALBUM:
                return new AlbumItemBinder(context, itemLayout);
            case TYPE_BOOK:
                return new BookDownloadHolder(context, itemLayout);
            default:
                return new AlbumItemBinder(context, itemLayout);
        }
    }

    /**
     * Sets every status to 1 or to 0 and reports the count. With 3 items, true reports 3 and false
     * reports 0. A null list returns without reporting, and the RecyclerView is not notified.
     */
    public void selectAll(boolean selectedAll) {
        selectCount = 0;
        if (dataList == null) {
            return;
        }
        for (DownloadData data : dataList) {
            data.setCheckStatus(selectedAll ? 1 : 0);
            if (selectedAll) {
                selectCount = selectCount + 1;
            }
        }
        presenter.setProgress(selectCount);
    }

    /**
     * If the current list is null or empty, the new list is adopted as it is. Otherwise each new
     * item either becomes checked or takes the status of the first old item that checkEquals
     * matches. Unmatched items keep their own status, and the RecyclerView is not notified.
     */
    public void setData(List<T> dataList, boolean selectedAll) {
        if (this.dataList == null || this.dataList.isEmpty()) {
            this.dataList = dataList;
            return;
        }
        if (selectedAll) {
            // 选中所有项
            for (DownloadData data : dataList) {
                data.setCheckStatus(1);
            }
        } else {
            // 新数据沿用原有数据中相同项的选中状态
            for (DownloadData newData : dataList) {
                for (DownloadData oldData : this.dataList) {
                    if (newData.checkEquals(oldData)) {
                        newData.setCheckStatus(oldData.getCheckedStatus());
                        break;
                    }
                }
            }
        }
        this.dataList = dataList;
    }

    /**
     * Counts only statuses exactly equal to 1. A null list gives 0.
     */
    public int getDelCount() {
        if (dataList == null) {
            return 0;
        }
        int selectAllCount = 0;
        for (DownloadData checkData : dataList) {
            if (checkData.getCheckedStatus() == 1) {
                selectAllCount = selectAllCount + 1;
            }
        }
        return selectAllCount;
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // dataList must be non-null here. RecyclerView asks only for positions below getItemCount.
        if (dataList.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_ALBUM;
        } else if (dataList.get(position) instanceof BookDownloadTask) {
            return TYPE_BOOK;
        }
        return TYPE_ALBUM;
    }

    /**
     * Returns the adapter's own list object, so changes made through it change what the adapter
     * shows.
     */
    public List<T> getList() {
        return dataList;
    }

    /**
     * Returns a new list on every call, typed like the adapter's items. The items in it are the
     * same objects the adapter holds.
     */
    public List<T> getSelectedList() {
        List<T> resultList = new ArrayList<>();
        if (dataList == null) {
            return resultList;
        }
        for (T data : dataList) {
            if (data.getCheckedStatus() != 1) {
                continue;
            }
            resultList.add(data);
        }
        return resultList;
    }
}
