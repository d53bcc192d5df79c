/*
 * Runs a photo picker for an upload icon: albums are loaded on a worker thread and shown in a
 * grid, and the photos of one album come in through a MSG_SHOW_PHOTOS handler message.
 * UploadIconState.pageState, shared static state, marks whether the album list (0) or a photo grid
 * is showing; back and navigation clicks use it to choose between leaving and going back to the
 * albums. A picked or captured photo either opens ActivityUploadIconEdit (request 188) or, when
 * slice upload is off, is uploaded or handed back as a file path directly. Upload result messages
 * 8100 and 8101 end the flow with a result or a toast.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Static accessors at the end let other classes reach the private grid, adapter and album list.
 */
public class ActivityUploadIcon extends ActivityBase {

    private GridView gridView;
    private RelativeLayout noPhotoLayout;

    private ImageGridAdapter photoAdapter;
    private AlbumListAdapter albumAdapter;
    private ArrayList<Album> albums;
    /**
     * Column counts are public static so adapters can read them; onCreate and
     * onConfigurationChanged reset them to 5/6 in landscape and 2/4 in portrait.
     */
    public static int albumColumns = 2;
    public static int photoColumns = 4;

    /**
     * Handler message codes: MSG_SHOW_PHOTOS carries an ArrayList of Album entries in msg.obj, and
     * MSG_SHOW_ALBUMS takes no payload.
     */
    public static final int MSG_SHOW_PHOTOS = 10010;
    public static final int MSG_SHOW_ALBUMS = 10086;

    private TextView noPhotoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_album);
        // Column counts are set before the first album message arrives, because MSG_SHOW_ALBUMS
        // reads albumColumns when it configures the grid.
        boolean isLand = Util.isLandscape(ActivityUploadIcon.this);
        albumColumns = isLand ? 5 : 2;
        photoColumns = isLand ? 6 : 4;
        ActivityBase.hideSoftInput(this);
        initViews();
        loadAlbums();
        setupScrollListener();
    }

    private void loadAlbums() {
        // The album query runs on the shared thread pool, off the UI thread; the grid is only
        // touched later in handleMessage, after the handler delivers MSG_SHOW_ALBUMS.
        K12Rely.submitThreadPoolRun(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_SHOW_ALBUMS;
                // The existing list is cleared and refilled in place, so an AlbumListAdapter already
                // built on it sees the new contents.
                if (albums != null)
                    albums.clear();
                else
                    albums = new ArrayList<Album>();
                albums.addAll(UploadIconUtils.queryAllAlbums(ActivityUploadIcon.this));
                // The message is sent only after the list has been refilled, so the handler never
                // sees a half-built list.
                getHandler().sendMessage(msg);
            }
        });
    }

    private void setupScrollListener() {
        // The flag set here tells UploadIconUtils whether the grid is moving; it is cleared only
        // on SCROLL_STATE_IDLE.
        APP.setPauseOnScrollListener(gridView,
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView arg0, int state) {
                        switch (state) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                UploadIconUtils.isScrolling = false;
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                UploadIconUtils.isScrolling = true;
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView arg0, int arg1, int arg2,
                            int arg3) {

                    }
                }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; from a photo grid it rebuilds the album view through
        // MSG_SHOW_ALBUMS instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 0: 当前为相册列表页
            if (UploadIconState.pageState == 0)
                ActivityUploadIcon.this.finish();
            else
                ActivityUploadIcon.this.getHandler().sendEmptyMessage(MSG_SHOW_ALBUMS);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        gridView = (GridView)findViewById(R.id.upload_icon_gridview);
        noPhotoLayout = (RelativeLayout)findViewById(R.id.upload_icon_no_photo_ll);
        noPhotoButton = (TextView)findViewById(R.id.upload_icon_no_photo_click);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_uploadicon_cancle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every toolbar menu item closes the picker, because the only menu inflated is the cancel
        // menu.
        ActivityUploadIcon.this.finish();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View v) {
        if (UploadIconState.pageState == 0)
            ActivityUploadIcon.this.finish();
        else
            ActivityUploadIcon.this.getHandler().sendEmptyMessage(MSG_SHOW_ALBUMS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLand = Util.isLandscape(ActivityUploadIcon.this);
        albumColumns = isLand ? 5 : 2;
        photoColumns = isLand ? 6 : 4;
        // The attached adapter shows which page is on screen, so only that page's column count is
        // applied after a rotation.
        if (gridView != null
                && gridView.getAdapter() != null) {
            if (gridView.getAdapter() == albumAdapter) {
                gridView.setNumColumns(albumColumns);
            } else if (gridView.getAdapter() == photoAdapter) {
                gridView.setNumColumns(photoColumns);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;
        // 186: 拍照或选图返回; 188: 编辑页返回
        if (requestCode == 186) {
            // The camera or gallery output location kept in UploadIconUtils is passed on as a Uri
            // under "Album"; the edit screen accepts either a Uri or an Album under that key.
            Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
            intent.putExtra("Album", UploadIconUtils.getIconUri());
            startActivityForResult(intent, 188);
            Util.overridePendingTransition(this,
                    R.anim.push_right_in,
                    R.anim.push_right_out);
        } else if (requestCode == 188) {
            // The edit screen's data is passed on unchanged to this activity's caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The progress dialog is shared static state, so it is dismissed and cleared here to keep it
        // from outliving the picker.
        if(UploadIconState.progressDialog != null){
            UploadIconState.progressDialog.dismiss();
            UploadIconState.progressDialog = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handlerResult = false;
        switch (msg.what) {
        case MSG_SHOW_PHOTOS: {
            ArrayList<Album> photoList = (ArrayList<Album>) msg.obj;
            // The first entry only supplies the album name for the title; every entry becomes a
            // cell in the photo grid.
            if (photoList != null && photoList.size() > 0) {
                Album album = photoList.get(0);
                mToolbar.setTitle(album.mAlbumName);
                gridView.setNumColumns(photoColumns);
                gridView.setVerticalSpacing(UploadIconUtils.dpToPixel(6));
                photoAdapter = new ImageGridAdapter(ActivityUploadIcon.this, photoList);
                gridView.setAdapter(photoAdapter);
                // Top padding of 16dp is added on the photo page while the existing bottom padding
                // is kept.
                gridView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 16), 0,
                                    gridView.getPaddingBottom());
                photoAdapter.notifyDataSetChanged();
            } else {
                // An empty album sends the user back to a freshly loaded album list.
                APP.showToast("当前相册下已无图片~");
                loadAlbums();
            }
            if(UploadIconState.progressDialog != null){
                UploadIconState.progressDialog.dismiss();
                UploadIconState.progressDialog = null;
            }
            handlerResult = true;
        }
            break;
        case MSG_SHOW_ALBUMS: {
            // Returning to the album page resets pageState to 0, which the back key and navigation
            // click rely on.
            UploadIconState.pageState = 0;
            gridView.setVisibility(View.VISIBLE);
            noPhotoLayout.setVisibility(View.GONE);
            mToolbar.setTitle(APP.getString(R.string.upload_icon_album_title));
            gridView.setVerticalSpacing(0);
            gridView.setNumColumns(albumColumns);
            if (albums != null && albums.size() > 0) {
                // The adapter is built only once; later reloads refill the same albums list, so
                // reusing it is enough.
                if(albumAdapter == null){
                    albumAdapter = new AlbumListAdapter(ActivityUploadIcon.this, albums);
                }
                gridView.setAdapter(albumAdapter);
                // The refresh and the scroll restore are posted so they run after the grid has
                // taken the new adapter; selectedPosition brings back the album the user last
                // opened.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        albumAdapter.notifyDataSetChanged();
                        gridView.setSelection(UploadIconUtils.selectedPosition);
                    }
                });
            } else {
                gridView.setVisibility(View.GONE);
                noPhotoLayout.setVisibility(View.VISIBLE);
                // With no albums, the empty-state button asks for camera permission and, once
                // granted, starts the photo intent with request 186, which onActivityResult sends
                // on to the edit screen.
                noPhotoButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        PermissionUtils.requestCamera(new Runnable() {
                            @Override
                            public void run() {
                                ActivityUploadIcon.this.startActivityForResult(UploadIconUtils.getPhotoIntent(), 186);

                            }

                        });
                    }
                });
            }
            handlerResult = true;
        }
            break;
        case 8100: {
            // 上传成功
            Map uploadResult = (Map) msg.obj;
            String uploadMessage = null;
            if (uploadResult != null) {
                // The server message is forwarded as "upload_state" only when it is non-empty.
                uploadMessage = (String) uploadResult.get("upload_message");
            }
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(uploadMessage)) {
                intent.putExtra("upload_state", uploadMessage);
            }
            setResult(RESULT_OK, intent);
            finish();
            handlerResult = true;
        }
            break;
        case 8101: {
            // 上传失败
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.upload_icon_msg_error));
            handlerResult = true;
        }
            break;
        case 8102: {
            // 选中了一张照片
            if (UploadIconUtils.isSliceUpload) {
                Intent intent = new Intent(this, ActivityUploadIconEdit.class);
                intent.putExtra("Album", (Album) msg.obj);
                startActivityForResult(intent, 188);
            } else {
                String coverUrl = ((Album) msg.obj).mCoverUrl;
                // A set upload URL takes priority over file-path mode; when neither is set, the
                // message is consumed and nothing else happens.
                if (!TextUtils.isEmpty(UploadIconUtils.currentUploadUrl)) {
                    UploadIconUtils.uploadWithDefaultUrl(this, UploadIconUtils.compressToCache(coverUrl), false);
                } else if (UploadIconUtils.isFilePathMode) {
                    Intent intent = new Intent();
                    intent.putExtra("filePath", coverUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            handlerResult = true;
        }
            break;
        }
        // Codes not handled here fall through to the base activity's handler.
        return handlerResult || super.handleMessage(msg);
    }

    @Override
    public void onDestroy() {
        if (albums != null) {
            albums.clear();
            albums = null;
        }
        // pageState is static and outlives the activity, so it is reset here so that the next
        // launch starts on the album list.
        UploadIconState.pageState = 0;
        super.onDestroy();
    }

    public static AlbumListAdapter getAlbumAdapter(ActivityUploadIcon activityUploadIcon) {
        return activityUploadIcon.albumAdapter;
    }

    public static GridView getGridView(ActivityUploadIcon activityUploadIcon) {
        return activityUploadIcon.gridView;
    }

    public static ArrayList<Album> getAlbums(ActivityUploadIcon activityUploadIcon) {
        return activityUploadIcon.albums;
    }

    public static ArrayList<Album> setAlbums(ActivityUploadIcon activityUploadIcon, ArrayList<Album> albums) {
        activityUploadIcon.albums = albums;
        return activityUploadIcon.albums;
    }
}
