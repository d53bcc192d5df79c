package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.BookDeleteTask;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.read.edu.R;

import app.core.CloudShelfBook;
import app.core.BookShelfImportThread;
import app.core.BookShelfManager;
import app.core.FileDownloadInfo;

/**
 * Adapter for the cloud list of purchased books. It adds selected books to the shelf, deletes them
 * from the cloud, and binds each row in either select mode or normal mode.
 */
public class CloudDownloadAdapter extends CloudBaseAdapter<CloudShelfBook> {
    private CloudPresenter presenter;
    private BookDeleteTask deleteTask;
    private BookShelfImportThread addTask;

    /**
     * The dialog is always hidden first. Result 0 shows a network error and 5 is success. Any
     * other result only closes the dialog and leaves the list as it is.
     */
    private BookDeleteTask.DeleteListener deleteListener = new BookDeleteTask.DeleteListener() {
        @Override
        public void onResult(int result, String ids, String posIds) {
            APP.hideProgressDialog();
            if (result == 0) {
                // 网络错误
                APP.showToast(R.string.tip_net_error);
            } else if (result == 5) {
                // 云删除成功
                APP.showToast(R.string.cloud_book_delete_success);
                // ids is the comma-joined bookId string built in onDeleteConfirmed. posIds holds
                // the matching list positions, in the same order.
                BookShelfManager.getInstance().markDeleted(ids);
                // Row removal is posted to the application handler, so the list changes on that
                // handler's thread whichever thread delivers the result.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deleteItems(posIds);
                    }
                });
            }
        }
    };

    public CloudDownloadAdapter(Context context) {
        super(context);
    }

    /**
     * These static accessors return null until setPresenter has run or the matching task has been
     * created.
     */
    public static CloudPresenter getPresenter(CloudDownloadAdapter adapter) {
        return adapter.presenter;
    }

    public static BookShelfImportThread getAddTask(CloudDownloadAdapter adapter) {
        return adapter.addTask;
    }

    public static BookDeleteTask getDeleteTask(CloudDownloadAdapter adapter) {
        return adapter.deleteTask;
    }

    @Override
    public void onCloudEvent(CloudFragment.LoadStateListener listener) {
        // Cancelling the dialog cancels whatever addTask holds at that moment. Each call replaces
        // addTask with a new thread.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object msg) {
                if (addTask != null) {
                    addTask.cancel();
                }
            }
        }, null);
        addTask = new BookShelfImportThread(listener, items);
        addTask.start();
    }

    /**
     * Builds comma-joined bookIds and positions of the selected rows and sends one delete request.
     * For example, selected rows 1 and 3 with bookIds 101 and 205 give ids "101,205" and posIds
     * "1,3". The positions are list indexes at this moment, and deleteItems uses them later.
     */
    @Override
    public void onDeleteConfirmed() {
        // -1：无网络
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        StringBuilder builder = new StringBuilder();
        StringBuilder builderPos = new StringBuilder();
        boolean tips = false;
        if (null != items && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                CloudShelfBook book = items.get(i);
                if (book.mSelect) {
                    // A book with a running download or chapter-pack task is left out of the
                    // request. The tip shown afterwards says why.
                    if (null != Ebk3DownloadManager.getInstance().getDownloadInfo(book.getFilePath()) || SerializedEpubHelper.hasChapPackTask(book.bookId)) {
                        // 有进行中的任务，不让删除
                        tips = true;
                        continue;
                    }
                    builder.append(String.valueOf(book.bookId)).append(",");
                    builderPos.append(String.valueOf(i)).append(",");
                }
            }
            // Both builders always grow together, so checking one is enough to trim the trailing
            // comma from each.
            if (builder.length() > 0) {
                builder = builder.deleteCharAt(builder.length() - 1);
                builderPos = builderPos.deleteCharAt(builderPos.length() - 1);
            }
        }
        String ids = builder.toString();
        String posIds = builderPos.toString();
        // If nothing is eligible, no dialog or request is made, though the tip toast may still
        // appear.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressDialogListener() {

                @Override
                public void onCancel(Object obj) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            deleteTask = new BookDeleteTask(ids, posIds);
            deleteTask.delete(deleteListener);
        }
        // This toast can show alongside a successful delete of the other selected books.
        if (tips) {
            APP.showToast(R.string.cloud_book_delete_tips);
        }
    }

    /**
     * Counts rows not yet on the shelf. A null list gives 0.
     */
    public int getCanSelectCount() {
        if (items == null) return 0;
        int size = items.size();
        int count = 0;
        for (int i = 0; i != size; i++) {
            if (items.get(i).mIsInBookShelf) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Returns the first row whose file path equals filePath, or null. Each row's path must be
     * non-null because equals is called on it.
     */
    public CloudShelfBook findItemByPath(String filePath) {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            CloudShelfBook item = getItem(i);
            if (item.getFilePath().equals(filePath)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A status of 0 is resolved here and written back to the book. An existing local file gives 4.
     * Otherwise the download manager's status is used if a download exists. If neither applies it
     * stays 0 and is checked again on the next bind.
     */
    @Override
    public void onItemClick(TextView button, CloudShelfBook book) {
        if (book.downloading == 0) {
            String filePath = book.getFilePath();
            if (FILE.isExist(filePath)) {
                book.downloading = 4;
            } else {
                FileDownloadInfo downloadInfo = Ebk3DownloadManager.getInstance().getDownloadInfo(filePath);
                if (downloadInfo != null) {
                    book.downloading = downloadInfo.downloadStatus;
                }
            }
        }
        String text;
        int textColor;
        int bgResId = R.drawable.shape_cloud_button_blue_selector;
        boolean twoType = CartoonUtil.isOpenTypeTwo(book.format);
        // For this format family the download state is ignored, and only shelf membership picks
        // the label.
        if (twoType) {
            if (book.mIsInBookShelf) {
                // 0、书籍处于书架状态
                text = APP.getString(R.string.plugin_open);
                textColor = context.getResources().getColor(R.color.colorOther4);
            } else {
                // 1、书籍不是书架状态
                text = APP.getString(R.string.add_to_bookshelf);
                bgResId = R.drawable.shape_cloud_button_red_selector;
                textColor = context.getResources().getColor(R.color.color_common_text_accent);
            }
        } else {
            // 1、3：显示下载中
            if (book.downloading == 1
                    || book.downloading == 3) {
                text = context.getString(R.string.cloud_down_ing);
                textColor = context.getResources().getColor(R.color.color_common_text_accent);
                bgResId = R.color.transparent;
            } else if (book.downloading == 4) { // 4 = 下载完成
                if (book.mIsInBookShelf) {
                    // 0、书籍处于书架状态
                    text = APP.getString(R.string.plugin_open);
                    textColor = context.getResources().getColor(R.color.colorOther4);
                } else {
                    // 1、书籍不是书架状态
                    text = context.getString(R.string.add_to_bookshelf);
                    bgResId = R.drawable.shape_cloud_button_red_selector;
                    textColor = context.getResources().getColor(R.color.color_common_text_accent);
                }
            } else {
                // Not yet downloaded: a shelf book offers download, and any other book offers
                // adding to the shelf.
                if (book.mIsInBookShelf) {
                    // 0、书籍处于书架状态
                    text = APP.getString(R.string.plugin_down);
                    textColor = context.getResources().getColor(R.color.colorOther4);
                } else {
                    // 1、书籍不是书架状态
                    text = context.getString(R.string.add_to_bookshelf);
                    bgResId = R.drawable.shape_cloud_button_red_selector;
                    textColor = context.getResources().getColor(R.color.color_common_text_accent);
                }
            }
        }
        button.setBackgroundResource(bgResId);
        button.setText(text);
        button.setTextColor(textColor);
    }

    /**
     * Shelf status is re-queried only while it is false; once true it is never re-checked. A shelf
     * record whose file name contains a '.' replaces this item's path, so the existence and cover
     * checks below use the local file.
     */
    @Override
    public void bindItemData(CloudBaseAdapter<CloudShelfBook>.ItemViewHolder viewHolder, CloudShelfBook book) {
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.bookId);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                if (bookItem.mFile != null && bookItem.mFile.contains(".")) {
                    book.setFilePath(bookItem.mFile);
                }
            } else {
                book.mIsInBookShelf = false;
            }
        }
        viewHolder.setAuthor(book.author, CloudPresenter.keyword);
        viewHolder.setBookName(PATH.getBookNameNoQuotation(book.getBookName()), CloudPresenter.keyword);
        // date and dateFormat are shared fields reused on every bind.
        date.setTime(book.updateTime);
        String time = dateFormat.format(date);
        // Select mode: the checkbox is shown, the action button is gone, and a row click toggles
        // selection.
        if (isLongClickDisabled) {
            viewHolder.timeView.setText(time);
            if (book.mIsInBookShelf) {
                viewHolder.inShelfView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.inShelfView.setVisibility(View.INVISIBLE);
            }
            viewHolder.checkBox.setChecked(book.mSelect);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(book);
                }
            });
            viewHolder.actionButton.setVisibility(View.GONE);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(book);
                    // A row click does not pass through the checkbox, so its checked state is
                    // synced by hand.
                    viewHolder.checkBox.setChecked(book.mSelect);
                }
            });
        } else {
            String buyTime = String.format(context.getResources().getString(R.string.cloud_buyBookTime), time);
            // Screens under 720 px wide show the bare date. Wider ones show the full buy-time
            // label.
            if (metrics.widthPixels < 720) {
                viewHolder.timeView.setText(time);
            } else {
                viewHolder.timeView.setText(buyTime);
            }
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            onItemClick(viewHolder.actionButton, book);
            viewHolder.inShelfView.setVisibility(View.INVISIBLE);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            // Clears the check left on a recycled view from select mode.
            viewHolder.checkBox.setChecked(false);
            // The tag lets the shared itemClickListener find which book was tapped.
            viewHolder.actionButton.setTag(book);
            viewHolder.actionButton.setOnClickListener(itemClickListener);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (checkListener != null) checkListener.onItemClicked(v);
                    // Only positive bookIds open the detail page.
                    if (getPresenter(CloudDownloadAdapter.this) != null && book.bookId > 0) {
                        getPresenter(CloudDownloadAdapter.this).openBookDetail(book.bookId);
                    }
                }
            });
        }
        if (FILE.isExist(book.getFilePath())) {
            viewHolder.coverPath = PATH.getBookCoverPath(book.getFilePath());
        } else {
            viewHolder.coverPath = CloudSyncManager.buildCoverUrl(9, book.bookId);
        }
        // The tag is reset to "" and set to coverPath only when a load starts. onResponse accepts
        // a bitmap only if its cache key still equals the tag, so a late reply for a recycled row
        // is dropped.
        viewHolder.coverView.setTag("");
        viewHolder.coverView.clearCoverBitmap();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(viewHolder.coverPath);
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            viewHolder.coverView.setTag(viewHolder.coverPath);
            // The bitmap is fetched by bookId from the cover download URL but cached under
            // coverPath.
            VolleyLoader.getInstance().get(URL.appendURLParam(URL.URL_COVER_DOWNLOAD + String.valueOf(book.bookId)), viewHolder.coverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String key = (String) viewHolder.coverView.getTag();
                    if (key != null && !BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(key)) {
                        if (viewHolder.coverView.setCoverBitmap(response.mBitmap)) {
                            viewHolder.coverView.startAnimation();
                        }
                    }
                }
            });
        } else {
            viewHolder.coverView.setCoverBitmap(bitmap);
            viewHolder.coverView.invalidate();
        }
    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }
}
