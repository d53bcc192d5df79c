/*
 * Binds cloud audio-album rows in a list and runs the two list-wide actions, syncing albums into
 * the shelf and deleting selected albums from the cloud. bindItemData draws each row in one of two
 * modes chosen by isLongClickDisabled: selection mode, where taps toggle mSelect, and normal mode,
 * where taps play the album or add it to the shelf. onDeleteConfirmed sends the selected albums to
 * a BookCloudRequest. deleteListener then marks them deleted in CloudAlbumManager and removes
 * their rows. onCloudEvent starts an AlbumSyncThread over the items. Both actions show a progress
 * dialog whose cancel reaches the running task through the deleteTask and addTask fields.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.BookCloudRequest;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.voice.fetcher.VoiceFetcher;
import com.torbedor.read.edu.R;

import java.util.HashMap;

import app.core.AlbumSyncThread;
import app.core.CloudAlbumManager;

public class CloudAlbumAdapter extends CloudBaseAdapter<CloudAlbum> {
    /**
     * Latest delete request, replaced on each confirmed delete; the progress dialog's cancel
     * listener reads it to stop the request.
     */
    private BookCloudRequest deleteTask;
    private CloudPresenter presenter;
    /**
     * Sync thread from the latest onCloudEvent; kept so the progress dialog can cancel it.
     */
    private AlbumSyncThread addTask;

    /**
     * Result 0 shows a network error and 5 means success; any other code only hides the dialog.
     * posIds carries back the comma-joined row positions built in onDeleteConfirmed.
     */
    private BookCloudRequest.Callback deleteListener = new BookCloudRequest.Callback() {
        @Override
        public void onResult(int result, String ids, String posIds) {
            APP.hideProgressDialog();
            if (result == 0) {
                // 网络错误
                APP.showToast(R.string.tip_net_error);
            } else if (result == 5) {
                // 云删除成功
                APP.showToast(R.string.cloud_book_delete_success);
                CloudAlbumManager.getInstance().markDeleted(ids);
                // Row removal goes through the application handler instead of running inside the
                // callback, so the list changes on the handler's thread whichever thread delivers
                // the result.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deleteItems(posIds);
                    }
                });
            }
        }
    };

    public CloudAlbumAdapter(Context context) {
        super(context);
    }

    @Override
    public void onCloudEvent(CloudFragment.LoadStateListener listener) {
        // The dialog is shown before addTask is assigned, so a cancel in that gap finds either
        // null or the previous thread; hence the null check.
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object msg) {
                if (addTask != null) {
                    addTask.cancel();
                }
            }
        }, null);
        // The whole item list is passed; the thread itself works through the albums it receives.
        addTask = new AlbumSyncThread(listener, items);
        addTask.start();
    }

    @Override
    public void onDeleteConfirmed() {
        // -1：无网络
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // Three parallel lists, one entry per selected album in list order; e.g. with rows 1 and 3
        // selected, posIds becomes "1,3" and ids and type hold those two albums' values in the
        // same order.
        StringBuilder builder = new StringBuilder();
        StringBuilder builderPos = new StringBuilder();
        StringBuilder builderType = new StringBuilder();
        if (null != items && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                CloudAlbum album = items.get(i);
                if (album.mSelect) {
                    builder.append(album.id).append(",");
                    builderPos.append(i).append(",");
                    builderType.append(album.type).append(",");
                }
            }
            // The trailing comma is trimmed only when something was appended, and all three
            // builders are trimmed together because they grow in lockstep.
            if (builder.length() > 0) {
                builder = builder.deleteCharAt(builder.length() - 1);
                builderPos = builderPos.deleteCharAt(builderPos.length() - 1);
                builderType = builderType.deleteCharAt(builderType.length() - 1);
            }
        }
        String ids = builder.toString();
        String posIds = builderPos.toString();
        String type = builderType.toString();
        // With nothing selected ids is empty, so no dialog appears and no request is sent.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object obj) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            deleteTask = new BookCloudRequest(ids, posIds, type);
            deleteTask.fetch(deleteListener);
        }
    }

    /**
     * Static accessors let the anonymous click listeners below reach the fields through
     * getPresenter(CloudAlbumAdapter.this).
     */
    public static CloudPresenter getPresenter(CloudAlbumAdapter cloudListAdapter) {
        return cloudListAdapter.presenter;
    }

    public static AlbumSyncThread getAddTask(CloudAlbumAdapter cloudListAdapter) {
        return cloudListAdapter.addTask;
    }

    public static BookCloudRequest getDeleteTask(CloudAlbumAdapter cloudListAdapter) {
        return cloudListAdapter.deleteTask;
    }

    @Override
    public void bindItemData(CloudBaseAdapter<CloudAlbum>.ItemViewHolder holder, CloudAlbum album) {
        if (!album.mIsInBookShelf) {
            // The shelf database is queried only while the album is not yet flagged; once
            // mIsInBookShelf is true, later binds skip the query.
            if (DBAdapter.getInstance().queryBookID(album.id, album.type) != null) {
                album.mIsInBookShelf = true;
                holder.actionButton.setText(APP.getString(R.string.plugin_open));
                holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                holder.actionButton.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
            } else {
                album.mIsInBookShelf = false;
                holder.actionButton.setText(APP.getString(R.string.add_to_bookshelf));
                holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
                holder.actionButton.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            }
        } else {
            holder.actionButton.setText(APP.getString(R.string.plugin_open));
            holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
            holder.actionButton.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
        }

        holder.setAuthor(album.author, CloudPresenter.keyword);
        holder.setBookName(PATH.getBookNameNoQuotation(album.name), CloudPresenter.keyword);
        holder.albumMarkView.setVisibility(View.VISIBLE);
        // Hashed local path of the cover URL; it serves as the image cache key and as the tag that
        // ties a pending load to this row.
        holder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(album.type, album.id));
        // Clearing the tag and bitmap first keeps a reused holder from showing the previous
        // album's cover.
        holder.coverView.setTag("");
        holder.coverView.clearCoverBitmap();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            // The tag is set only when a network load starts, so a late response can tell whether
            // the holder has since been rebound.
            holder.coverView.setTag(holder.coverPath);
            VolleyLoader.getInstance().get(CloudSyncManager.buildCoverUrl(album.type, album.id), holder.coverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String key = (String) holder.coverView.getTag();
                    // The bitmap is applied only if the holder still carries a tag, the bitmap is
                    // valid and its cache key equals that tag; a response for an album the row no
                    // longer shows is dropped.
                    if (key != null && !BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(key)) {
                        if (holder.coverView.setCoverBitmap(response.mBitmap)) {
                            holder.coverView.startAnimation();
                        }
                    }
                }
            });
        } else {
            // A cached cover is shown at once without the fade animation.
            holder.coverView.setCoverBitmap(bitmap);
            holder.coverView.invalidate();
        }
        // The shared date object is reused for each row and overwritten before formatting.
        date.setTime(album.downloadTime);
        String time = dateFormat.format(date);
        // Selection mode: shows the checkbox and shelf marker and hides the action button.
        if (isLongClickDisabled) {
            holder.timeView.setText(time);
            if (album.mIsInBookShelf) {
                holder.inShelfView.setVisibility(View.VISIBLE);
            } else {
                holder.inShelfView.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setChecked(album.mSelect);
            holder.checkBox.setVisibility(View.VISIBLE);
            // A CheckBox toggles its own checked state on click, so this listener only updates the
            // model.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(album);
                }
            });
            holder.actionButton.setVisibility(View.GONE);
            // A row tap does not reach the checkbox, so its checked state is set from the model
            // after toggling.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(album);
                    holder.checkBox.setChecked(album.mSelect);
                }
            });
        } else {
            String downloadTime = String.format("下载时间：%s", time);
            // Screens narrower than 720 pixels show only the formatted date; wider ones add the
            // download-time label.
            if (metrics.widthPixels < 720) {
                holder.timeView.setText(time);
            } else {
                holder.timeView.setText(downloadTime);
            }
            holder.inShelfView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            // Unchecked so a reused holder does not carry a check mark into normal mode.
            holder.checkBox.setChecked(false);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setTag(album);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null) checkListener.onItemClicked(v);
                    // Already in the shelf: the album is stored as the fragment's pendingBook
                    // before playAlbum, then a "read" click event is logged.
                    if (album.mIsInBookShelf) {
                        if (getPresenter(CloudAlbumAdapter.this).getView()!=null){
                            CloudFragment fragment=(CloudFragment)getPresenter(CloudAlbumAdapter.this).getView();
                            fragment.pendingBook=album;
                        }
                        getPresenter(CloudAlbumAdapter.this).playAlbum(album.type, album.id);

                        ArrayMap<String,String> elementMap = new ArrayMap<>();
                        elementMap.put("page_type", "my_book");
                        elementMap.put("page_name","我的书籍");
                        elementMap.put("page_key","");
                        elementMap.put("cli_res_type","read");
                        elementMap.put("cli_res_name",album.getBookName());
                        elementMap.put("cli_res_id",album.getBookId());
                        // The row position comes from a view tag stored under cloud_item_position;
                        // String.valueOf yields "null" if that tag is absent.
                        elementMap.put("cli_res_pos",String.valueOf( holder.itemLayout.getTag(R.id.cloud_item_position)));
                        elementMap.put("block_type","tab");
                        elementMap.put("block_name","听书");
                        elementMap.put("block_id","");
                        elementMap.put("block_pos","2");
                        BEvent.clickEvent(elementMap,true,null);


                    } else {
                        // Not in the shelf: when the fragment's albumSortType is 3 the row leaves
                        // this list once it is added.
                        CloudFragment fragment=(CloudFragment)getPresenter(CloudAlbumAdapter.this).getView();
                        if(fragment.albumSortType == 3){
                            removeItem(album);
                        }

                        // The album id, name and author are passed as extras to VoiceFetcher,
                        // which stores the shelf entry for this album type.
                        HashMap<String, String> extra=new HashMap<>();
                        extra.put("albumId",String.valueOf(album.id));
                        extra.put("albumName",album.name);
                        extra.put("player",album.author);
                        VoiceFetcher.saveBookInfoDefault(album.type,extra);
                        // Flagged right away so the button switches to the open style in place and
                        // later binds skip the database query.
                        album.mIsInBookShelf=true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        holder.actionButton.setText(APP.getString(R.string.plugin_open));
                        holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                        holder.actionButton.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));

                        ArrayMap<String,String> elementMap = new ArrayMap<>();
                        elementMap.put("page_type", "my_book");
                        elementMap.put("page_name","我的书籍");
                        elementMap.put("page_key","");
                        elementMap.put("cli_res_type","join_bookshelf");
                        elementMap.put("cli_res_name",album.getBookName());
                        elementMap.put("cli_res_id",album.getBookId());
                        elementMap.put("cli_res_pos",String.valueOf( holder.itemLayout.getTag(R.id.cloud_item_position)));
                        elementMap.put("block_type","tab");
                        elementMap.put("block_name","听书");
                        elementMap.put("block_id","");
                        elementMap.put("block_pos","2");
                        BEvent.clickEvent(elementMap,true,null);

                    }
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are ignored, so one tap starts playback only once.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (checkListener != null) checkListener.onItemClicked(v);
                    // Playback and its click event happen only when a presenter has been set
                    // through setPresenter.
                    if (getPresenter(CloudAlbumAdapter.this) != null) {
                        if (getPresenter(CloudAlbumAdapter.this).getView()!=null){
                            CloudFragment fragment=(CloudFragment)getPresenter(CloudAlbumAdapter.this).getView();
                            fragment.pendingBook=album;
                        }
                        getPresenter(CloudAlbumAdapter.this).playAlbum(album.type, album.id);

                        ArrayMap<String,String> elementMap = new ArrayMap<>();
                        elementMap.put("page_type", "my_book");
                        elementMap.put("page_name","我的书籍");
                        elementMap.put("page_key","");
                        elementMap.put("cli_res_type","bk");
                        elementMap.put("cli_res_name",album.getBookName());
                        elementMap.put("cli_res_id",album.getBookId());
                        elementMap.put("cli_res_pos",String.valueOf( holder.itemLayout.getTag(R.id.cloud_item_position)));
                        elementMap.put("block_type","tab");
                        elementMap.put("block_name","听书");
                        elementMap.put("block_id","");
                        elementMap.put("block_pos","2");
                        BEvent.clickEvent(elementMap,true,null);

                    }
                }
            });
        }
    }

    /**
     * Supplies the presenter that the click handlers use for playAlbum and for reaching the
     * CloudFragment.
     */
    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }
}
