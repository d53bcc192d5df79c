/*
 * Handles taps on gallery thumbnails, where each tapped view carries its Album as the view tag. A
 * tap opens a progress dialog on the current activity, copies the album's position into
 * UploadIconUtils.selectedPosition, then posts an app message. For image type 0 the bucket's
 * images are queried on a pool thread and posted as a list. For type 1 the Album itself is posted.
 * The static displayType is written by whichever adapter was constructed last.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener {
    private ItemClickListener itemClickListener;
    public static int displayType;
    /**
     * Static, so the dialog built by the latest click replaces any earlier one for every reader of
     * this field.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper progressDialog;


    public interface ItemClickListener {
        void onItemClick(ImageView imageView, int position, Album photoInGallery);
    }

    @Override
    public void onClick(View view) {
        // Views bound by the adapters carry an Album tag; any other view is ignored, as is a click
        // with no current activity to host the dialog.
        if (!(view.getTag() instanceof Album)) {
            return;
        }
        if (APP.getCurrActivity() == null) {
            return;
        }

        progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
        // The built dialog is also stored in UploadIconState.
        UploadIconState.progressDialog = progressDialog.buildDialog("", false, null);
        if (UploadIconUtils.isSliceUpload) {
            // Only slice uploads show the processing tip here; otherwise the dialog is built but
            // not shown.
            progressDialog.show(APP.getString(R.string.dealing_tip));
        }
        final Album album = (Album) view.getTag();
        UploadIconUtils.selectedPosition = album.mPosition;
        switch (album.mImageType) {
            case 0:
                // 相册：在线程池中查询相册内的图片
                K12Rely.submitThreadPoolRun(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread, so the media query does not block the UI; the
                        // list returns through APP.sendMessage as message 10010.
                        ArrayList<Album> albums = UploadIconUtils.queryAlbums(album.mAlbumId, APP.getAppContext());
                        Message msg = Message.obtain();
                        msg.what = 10010;
                        msg.obj = albums;
                        APP.sendMessage(msg);
                    }
                });
                break;

            case 1:
                Message msg = Message.obtain();
                msg.what = 8102;
                msg.obj = album;
                APP.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    public void setDisplayType(int type) {
        AlbumClickListener.displayType = type;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
