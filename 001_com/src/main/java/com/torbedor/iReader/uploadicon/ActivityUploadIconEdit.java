/*
 * Shows a chosen photo scaled into a square border so the user can crop it into a 300x300 JPEG,
 * then uploads it or returns its file path. onCreate takes either a Uri or an Album under the
 * "Album" extra, reads EXIF size and rotation, checks the memory needed, decodes with a sample
 * size and rotates the bitmap before display. resetCropRect fits the image to the border rectangle
 * and must run after the bitmap is set. The confirm item crops, compresses to at most about 100 KB
 * and calls startUpload; the handler then turns upload result messages 8100 and 8101 into an
 * activity result or a toast. When slice upload is off, the border is hidden and the original file
 * is uploaded without cropping.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.core.download.UploadTask;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import app.core.SpanInfo;
import app.core.SpanItemClickListener;

public class ActivityUploadIconEdit extends ActivityBase {
    private UploadIconImageView imageView;
    private AlbumBorderView borderView;
    private Bitmap sourceBitmap;
    private Rect cropRect;
    private String coverUrl;

    private float centerX;
    private float centerY;
    private Bitmap croppedBitmap;
    private UploadTask uploadTask;

    /**
     * Picks the scale that makes the image's shorter side fill the border, for example a 600x600
     * border and a 1200x800 image give 600/800 = 0.75, an image of 900x600 that covers the border.
     * It also stores the border centre in centerX/centerY, which resetCropRect reads right after
     * this call.
     */
    private float computeInitialScale() {
        // 计算初始缩放比例及边框中心点
        centerX = cropRect.exactCenterX();
        centerY = cropRect.exactCenterY();
        float height = cropRect.height();
        float width = cropRect.width();
        float imgWidth = imageView.getDrawable().getIntrinsicWidth();
        float imgHeight = imageView.getDrawable().getIntrinsicHeight();
        return imgWidth >= imgHeight ? height / imgHeight : width / imgWidth;
    }

    /**
     * Limit in bytes for the saved JPEG, checked by the loop in saveCompressed.
     */
    private static final int MAX_FILE_SIZE = 100 * 1024;
    public final static String EXTRA_UPLOAD_STATE = "upload_state";
    public final static int OUTPUT_WIDTH = 300;
    public final static int OUTPUT_HEIGHT = 300;

    /**
     * Only RESULT_CODE_EDITED is assigned in this class; resultCode starts at 0 (RESULT_CANCELED)
     * and is returned by back and by option 0 in the page-1 state.
     */
    public final static int RESULT_CODE_CANCELED = 156;
    public final static int RESULT_CODE_EDITED = 157;
    public int resultCode = 0;

    /**
     * Written by isWithinMemoryLimit as a side effect and read by loadBitmap right after, so the
     * two must run in that order.
     */
    private int sampleSize = 1;

    /**
     * The isRecycled checks make repeated calls harmless; back calls this and then finish calls it
     * again.
     */
    private void recycleBitmaps() {
        // 回收图片
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
    }

    private Bitmap loadBitmap(Album album) {
        // 读取图片属性，加载文件并检测
        File file = new File(album.mCoverUrl);
        // EXIF has to be read first because the memory check uses the EXIF width and height and
        // also sets sampleSize for the decode below.
        album = readExifOrientation(album);
        if (!isWithinMemoryLimit(ActivityUploadIconEdit.this, album)) {
            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
            return null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            // Rotation is applied to the pixels, so the view and the later crop both see the
            // upright image.
            if (bitmap != null && album.mOrientation != 0) {
                return rotateBitmap(bitmap, album.mOrientation);
            }
            return bitmap;
        }
    }

    private void resetCropRect() {
        // Does nothing when no bitmap was loaded, such as a failed decode or an Album without a
        // Uri.
        if (imageView.getDrawable() != null) {
            cropRect = borderView.getRect();
            imageView.setInitalScale(computeInitialScale());//计算缩放大小
            imageView.setBorderRect(borderView.getRect());
            imageView.setStartCenter(centerX, centerY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.upload_icon_lcd);
        imageView = (UploadIconImageView) findViewById(R.id.iv_photo);
        Intent intent = getIntent();
        if (null != intent && null != intent.getExtras()) {
            Object data = intent.getParcelableExtra("Album");
            // A Uri comes from the capture or pick path in ActivityUploadIcon, and an Album from a
            // grid selection; both end with coverUrl set and the bitmap shown.
            if (data instanceof Uri) {
                Uri uri = (Uri) data;
                coverUrl = uri.toString();
                Album album = new Album(uri.toString(), FILE.getExt(coverUrl), FILE.getNameNoPostfix(coverUrl));
                sourceBitmap = loadBitmap(album);
                imageView.setImageBitmap(sourceBitmap);
            } else if (data instanceof Album) {
                Album album = (Album) data;
                coverUrl = album.mCoverUrl;
                if (album.getUri() != null) {
                    sourceBitmap = loadBitmap(album);
                    imageView.setImageBitmap(sourceBitmap);
                }
            }
        }

        borderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);
        // Without slice upload, the border is hidden and a mask colour fills the background, and
        // confirming uploads the original file.
        if (!UploadIconUtils.isSliceUpload) {
            borderView.setVisibility(View.GONE);
            findViewById(R.id.fl_upload_edit_layout).setBackgroundResource(R.color.barcode_viewfinder_mask_color);
        }

        enterLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
        enterLayout.setItems(IMenu.initIconEditEnter(), 0, false);
        enterLayout.setListener_Module(moduleListener);

        exitLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
        exitLayout.setItems(IMenu.initIconEditReelect(), 0, false);
        exitLayout.setListener_Module(moduleListener);

        // The crop rectangle is fitted only after the views exist and the bitmap has been set.
        resetCropRect();
        super.onCreate(savedInstanceState);
        // A progress dialog left open by the picker is closed once this screen is up.
        if (UploadIconState.progressDialog != null) {
            UploadIconState.progressDialog.dismiss();
            UploadIconState.progressDialog = null;
        }
    }

    private AliquotLinearLayout_EX enterLayout, exitLayout;
    private SpanItemClickListener moduleListener = new SpanItemClickListener() {
        @Override
        public void onItemClick(View view, SpanInfo info) {
            // The item's startOffset is used as its index: 0 either closes with the current
            // resultCode or starts a new capture with request 186, and 1 crops and delivers the
            // image.
            switch (info.startOffset) {
                case 0:
                    if (UploadIconState.pageState == 1) {
                        setResult(resultCode);
                        finish();
                    } else {
                        // 重新选择
                        PermissionUtils.requestCamera(new Runnable() {
                            @Override
                            public void run() {
                                ActivityUploadIconEdit.this.startActivityForResult(UploadIconUtils.getPhotoIntent(), 186);
                            }
                        });
                    }
                    break;
                case 1:
                    // Crops are taken from the bitmap of what the image view currently shows, in
                    // the same coordinates as the border rectangle.
                    Bitmap source = imageView.getVisibleRectangleBitmap();
                    if (source == null) {
                        APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                        return;
                    }
                    // 剪切bitmap
                    if (UploadIconUtils.isSliceUpload) {
                        Rect rect = borderView.getRect();
                        // A border with a negative origin or negative size would make createBitmap
                        // fail, so these cases are rejected with a toast.
                        if (rect.top < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        if (rect.left < 0 || (rect.right - rect.left) < 0 || (rect.bottom - rect.top) < 0) {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        try {
                            // 取画框的图像
                            Matrix matrix = new Matrix();
                            // The scale maps the border to 300x300 output; for example a 600-pixel
                            // border gives 0.5 on each axis.
                            matrix.setScale(OUTPUT_WIDTH / (float) rect.width(), OUTPUT_HEIGHT / (float) rect.height());
                            croppedBitmap = Bitmap.createBitmap(source, rect.left,
                                    rect.top, rect.right - rect.left, rect.bottom
                                            - rect.top, matrix, true);
                        } catch (Throwable e) {
                            LOG.e(e);
                            if (APP.isInMultiWindowMode) {
                                APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
                            } else {
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            }
                            return;
                        }
                        // The timestamp gives each crop its own cache file name.
                        String cachePath = PATH.getCacheDir() + System.currentTimeMillis() + ".jpg";
                        saveCompressed(croppedBitmap, cachePath, 100);
                        // saveCompressed deletes the file on failure, so a missing file here means
                        // the save failed.
                        if (FILE.isExist(cachePath)) {
                            if (!TextUtils.isEmpty(UploadIconUtils.currentUploadUrl)) {
                                startUpload(cachePath, false);
                            } else if (UploadIconUtils.isFilePathMode) {
                                Intent intent = new Intent();
                                intent.putExtra("filePath", cachePath);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        } else {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                    } else {
                        if (!TextUtils.isEmpty(coverUrl)) {
                            startUpload(coverUrl, false);
                        }
                    }
                    // Set after an upload starts or a path is returned, so a later back press
                    // reports RESULT_CODE_EDITED.
                    resultCode = RESULT_CODE_EDITED;
                    break;
            }
        }
    };

    private Bitmap rotateBitmap(Bitmap btm, int rotation) {
        // 根据旋转角度，生成旋转矩阵
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            return Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(),
                    matrix, false);
        } catch (Error e) {
            LOG.e(e);
        }
        return btm;
    }

    private Album readExifOrientation(Album album) {
        // 读取图片属性：旋转的角度
        int orientationDegree = 0;
        int photoWidth = 0;
        int photoHeight = 0;
        try {
            ExifInterface exif = new ExifInterface(album.mCoverUrl);
            // Only the three rotation values map to degrees; a missing tag (-1), normal or
            // mirrored orientations leave 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            photoWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            photoHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationDegree = 270;
                    break;
            }
        } catch (IOException e) {
            LOG.e(e);
        }
        album.mOrientation = orientationDegree;
        album.mPhotoWidth = photoWidth;
        album.mPhotoHeight = photoHeight;
        return album;
    }

    public boolean isWithinMemoryLimit(Context context, Album origSafeImg) {
        // 检测图片所需内存不能超出可用内存上限
        int limitMem = UploadIconUtils.getAvailableMemoryMb(context);// MB
        // Example: 4000x3000 = 12,000,000 pixels; 48,000,000 bytes / 1024 / 1024 = 45 MB in
        // integer math, and sampleSize = 45 / 6 = 7.
        int reqPixelsCount = origSafeImg.mPhotoWidth * origSafeImg.mPhotoHeight;// 像素
        int reqMem = reqPixelsCount * 4 / 1024 / 1024;// ARGB_8888，4 byte/像素

        // Images under 6 MB give 0, which BitmapFactory treats like 1, meaning no subsampling.
        sampleSize = Math.round(reqMem / 6);
        return reqMem <= limitMem;
    }

    public void saveCompressed(Bitmap bm, String filePath, int bitmapQuality) {
        // 对图片进行压缩，并且保存为jpg格式
        int quality = 100;
        File myCaptureFile = new File(filePath);
        try {
            // 直接通过Bitmap的Compress方法压缩成数据流byte[]后写入文件
            if (myCaptureFile.exists())
                myCaptureFile.delete();
            myCaptureFile.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The first pass uses the caller's quality; if that is over the limit, the loop
            // retries from 100 and lowers by 10 each time (100, 90, 80, ...) until the bytes fit.
            bm.compress(Bitmap.CompressFormat.JPEG, bitmapQuality, baos);

            while (baos.toByteArray().length > MAX_FILE_SIZE) {
                baos.reset();
                bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                quality -= 10;
            }

            // The file is written only once, after the size loop, from the final buffer.
            FileOutputStream fos = new FileOutputStream(myCaptureFile);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
            myCaptureFile.delete();
        }
    }

    public void startUpload(String cachePath, boolean use_token_for_uid) {
        // 上传文件
        uploadTask = UploadIconUtils.uploadWithDefaultUrl(this, cachePath, use_token_for_uid);
        setDialogListener(new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object tag) {
                uploadTask.cancel();
            }
        }, null);
    }

    @Override
    public void finish() {
        recycleBitmaps();
        super.finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handlerResult = false;
        switch (msg.what) {
            case 8100: {
                // 上传成功
                Map<String, String> uploadResult = (Map<String, String>) msg.obj;
                String uploadMessage = null;
                String filePath = null;
                if (uploadResult != null) {
                    uploadMessage = uploadResult.get("upload_message");
                }
                if (uploadResult != null) {
                    filePath = uploadResult.get("file_path");
                }
                APP.hideProgressDialog();
                // The success toast is skipped when a JS callback is registered.
                if (TextUtils.isEmpty(UploadIconUtils.jsCallback))
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));

                Intent intent = new Intent();
                if (!TextUtils.isEmpty(uploadMessage))
                    intent.putExtra(EXTRA_UPLOAD_STATE, uploadMessage);

                // The server message is returned as EXTRA_UPLOAD_STATE; ActivityUploadIcon passes
                // this intent on to its own caller.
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
        }
        return handlerResult || super.handleMessage(msg);
    }

    public void setIconCache(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;
        // Copies the uploaded file to the account's avatar path, and adds the cropped bitmap to
        // the Volley cache under the file-path key when it is still valid.
        FILE.copy(filePath, PATH.getUsrHeadPicPath(Account.getInstance().getUserAvatar()));
        if(!BitmapUtil.isBitmapInvalid(croppedBitmap)){
            VolleyLoader.getInstance().addCache(CacheUtils.buildKey(filePath, 0, 0), croppedBitmap);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            recycleBitmaps();
            setResult(resultCode);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new capture or pick reloads the bitmap from the stored icon Uri, and resetCropRect
        // refits scale and centre to the new image size.
        super.onActivityResult(requestCode, resultCode, data);
        // 重新选择照片后返回
        if (requestCode == 186 && resultCode == RESULT_OK) {
            String cachePath = UploadIconUtils.getIconUri().toString();
            Album album = new Album(cachePath, FILE.getExt(cachePath), FILE.getNameNoPostfix(cachePath));
            sourceBitmap = loadBitmap(album);
            imageView.setImageBitmap(sourceBitmap);
            resetCropRect();
        }
    }

    /**
     * Static accessors let other classes reach the private view, bitmap, path and upload task
     * fields.
     */
    public static UploadIconImageView getImageView(ActivityUploadIconEdit activityUploadIconEdit) {
        return activityUploadIconEdit.imageView;
    }

    public static AlbumBorderView getBorderView(ActivityUploadIconEdit activityUploadIconEdit) {
        return activityUploadIconEdit.borderView;
    }

    public static Bitmap getCroppedBitmap(ActivityUploadIconEdit activityUploadIconEdit) {
        return activityUploadIconEdit.croppedBitmap;
    }

    public static Bitmap setCroppedBitmap(ActivityUploadIconEdit activityUploadIconEdit, Bitmap croppedBitmap) {
        activityUploadIconEdit.croppedBitmap = croppedBitmap;
        return croppedBitmap;
    }

    public static String getCoverUrl(ActivityUploadIconEdit activityUploadIconEdit) {
        return activityUploadIconEdit.coverUrl;
    }

    public static UploadTask getUploadTask(ActivityUploadIconEdit activityUploadIconEdit) {
        return activityUploadIconEdit.uploadTask;
    }
}
