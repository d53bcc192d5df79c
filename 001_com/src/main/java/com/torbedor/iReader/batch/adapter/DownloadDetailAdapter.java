/*
 * Lists the downloaded chapters of one item in a RecyclerView and lets the user select chapters
 * for deletion while in edit mode. The adapter owns the item list and reads and writes each item's
 * check status, where 0 means unchecked and 1 means checked. After each selection change it
 * recounts the list and sends the DownloadDetailPresenter two values: the checked count and a flag
 * that is true when every item is checked. Rows are either ChapterBean or ChapterDownloadItem, and
 * each kind gets its own holder and listener. setData carries the selections over when the list is
 * replaced.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.core.ChapterDownloadItem;
import app.core.CartoonDownloadTracker;
import app.core.StringUtil;

public class DownloadDetailAdapter<T extends DownloadData>
        extends RecyclerView.Adapter<DownloadItemHolder> {

    /**
     * getItemViewType returns TYPE_BOOK only for ChapterDownloadItem rows, which get a
     * ChapterItemHolder. Every other row gets TYPE_CHAPTER and a ChapterItemBinder.
     */
    private static final int TYPE_BOOK = 2;
    private static final int TYPE_CHAPTER = 1;

    private Context context;
    private List<T> dataList;
    private DownloadDetailPresenter presenter;
    private boolean editMode = false;
    /**
     * selectAll sets this count, and resetSelectCount and setEditMode clear it. The counts sent
     * after row callbacks come from getDelCount instead, which rescans the list.
     */
    private int selectCount;

    public DownloadDetailAdapter(Context context,
            DownloadDetailPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * Stops at the first item whose status is 0. A null or empty list passes true. A status other
     * than 0 or 1 does not break the all-checked test, but getDelCount does not count it either.
     */
    private void updateSelectAll() {
        boolean isSelectAll = true;
        if (dataList != null) {
            for (DownloadData data : dataList) {
                if (data.getCheckedStatus() == 0) {
                    isSelectAll = false;
                    break;
                }
            }
        }
        presenter.showLoadingState(isSelectAll);
    }

    private void notifyDelCount() {
        presenter.showProgress(getDelCount());
    }

    public void resetSelectCount() {
        this.selectCount = 0;
    }

    /**
     * If no list has been set, the call returns before the flag is stored, so editMode keeps its
     * old value. Leaving edit mode sets every status to 0 and reports 0. Entering edit mode keeps
     * the current statuses. Both paths rebind all rows so the holders pick up the new mode.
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
            presenter.showProgress(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadItemHolder holder, int position) {
        // The holder is cast according to the item's class, so the type chosen by getItemViewType
        // for this position must have produced the matching holder class.
        final DownloadData bean = dataList.get(position);
        if (bean instanceof ChapterBean) {
            ChapterItemBinder itemBinder = (ChapterItemBinder) holder;
            itemBinder.bind(holder, (ChapterBean) bean, editMode);
            holder.setItemClickListener(new DownloadItemHolder.OnItemClickListener<ChapterBean>() {
                @Override
                public void onItemClick(@NonNull ChapterBean data) {
                    // The value is declared @NonNull, so this check only guards callers that
                    // ignore the annotation.
                    if (data == null) {
                        return;
                    }
                    presenter.showChapterData(data);
                }

                @Override
                public void onItemDelete(@NonNull ChapterBean data) {
                    // Outside edit mode this callback starts playback. Inside edit mode it only
                    // refreshes the checked count and the all-checked flag from the items' current
                    // statuses.
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        // Collects the ids of all rows in list order. For example, rows with ids
                        // 3, 5 and 9 produce "[3,5,9]", which is passed along with the id of the
                        // clicked row. Every item in the list must be a ChapterBean here, or the
                        // cast throws ClassCastException.
                        JSONArray array = new JSONArray();
                        for (DownloadData downloadData : dataList) {
                            Integer id = ((ChapterBean) downloadData).mChapterId;
                            array.add(id);
                        }
                        String jsonString = array.toString();
                        presenter.startPlay(data.mChapterId, jsonString);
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
        } else if (bean instanceof ChapterDownloadItem) {
            ChapterItemHolder downloadHolder = (ChapterItemHolder) holder;
            downloadHolder.bind(holder, (ChapterDownloadItem) bean, editMode);
            holder.setItemClickListener(new DownloadItemHolder.OnItemClickListener<ChapterDownloadItem>() {
                @Override
                public void onItemClick(@NonNull ChapterDownloadItem data) {
                    if (data != null) {
                        // The row's data goes to the presenter first. The tracker call then
                        // reports the row's book id.
                        presenter.showChapterData(data);
                        CartoonDownloadTracker.reportChapterDeleteClick(data.getBookId());
                    }
                }

                @Override
                public void onItemDelete(@NonNull ChapterDownloadItem data) {
                    if (!editMode) {
                        if (data == null) {
                            return;
                        } else {
                            // Rows whose bookId is blank do nothing. Any other bookId must be
                            // numeric text, because Integer.parseInt throws on anything else.
                            if (!StringUtil.isBlank(data.bookId)) {
                                presenter.updatePlayState(Integer.parseInt(data.bookId),
                                        data.chapterId, 1);
                                CartoonDownloadTracker.reportChapterContentClick(data.bookId,
                                        data.chapterId);
                            }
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
            case TYPE_CHAPTER:
                return new ChapterItemBinder(context, itemLayout);
            case TYPE_BOOK:
                return new ChapterItemHolder(context, itemLayout);
            default:
                return new ChapterItemBinder(context, itemLayout);
        }
    }

    /**
     * Sets every status to 1 or to 0 and reports the resulting count. With 4 items, true reports 4
     * and false reports 0, and a null list reports 0. The RecyclerView is not notified here.
     */
    public void selectAll(boolean selectedAll) {
        selectCount = 0;
        if (dataList != null) {
            for (DownloadData data : dataList) {
                data.setCheckStatus(selectedAll ? 1 : 0);
                if (selectedAll) {
                    selectCount = selectCount + 1;
                }
            }
        }
        presenter.showProgress(selectCount);
    }

    /**
     * If the current list is null or empty, the new list is adopted as it is and its statuses are
     * left alone. Otherwise, true marks every new item checked. With false, each new item copies
     * the status of the first old item that checkEquals matches, and unmatched items keep their
     * own status. The matching is a nested scan of new × old items, and the RecyclerView is not
     * notified.
     */
    public void setData(List<T> dataList, boolean selectedAll) {
        if (this.dataList == null || this.dataList.isEmpty()) {
            this.dataList = dataList;
            return;
        }
        if (selectedAll) {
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
        int selectAllCount = 0;
        if (dataList != null) {
            for (DownloadData checkData : dataList) {
                if (checkData.getCheckedStatus() == 1) {
                    selectAllCount++;
                }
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
        // dataList must be non-null here. RecyclerView asks only for positions below getItemCount,
        // which is 0 for a null list.
        if (dataList.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_CHAPTER;
        } else if (dataList.get(position) instanceof ChapterDownloadItem) {
            return TYPE_BOOK;
        }
        return TYPE_CHAPTER;
    }

    /**
     * Returns a new list on every call. The items in it are the same objects the adapter holds, so
     * changing their status changes the adapter's state.
     */
    public List<DownloadData> getSelectedList() {
        List<DownloadData> resultList = new ArrayList<>();
        if (dataList != null) {
            for (DownloadData data : dataList) {
                if (data.getCheckedStatus() != 1) {
                    continue;
                }
                resultList.add(data);
            }
        }
        return resultList;
    }
}
