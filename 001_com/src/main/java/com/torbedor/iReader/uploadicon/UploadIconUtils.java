/*
 * Static helpers and shared state for picking and uploading a picture. MediaStore queries build
 * Album entries, either one per bucket or one per image inside a bucket. Thumbnail helpers decode
 * and shrink images, and the camera, compression and save helpers prepare a file. startUpload or
 * uploadFromJson store the upload URL, JS callback and modes in static fields, then route a
 * request to show the picker to the current screen. upload sends a file through an UploadTask and
 * reports to the activity's handler; every new request overwrites the shared static settings.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.WebView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.UploadTask;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.core.UploadEventListener;

public class UploadIconUtils {

    public static final int REQUEST_CROP = 186;
    public static final int REQUEST_CAMERA = 187;
    public static final int REQUEST_GALLERY = 188;
    /**
     * 缩略图高度
     */
    private static int thumbnailHeight = Util.dipToPixel2(100);
    /**
     * 缩略图宽度
     */
    private static int thumbnailWidth = Util.dipToPixel2(100);
    /**
     * Maps a MediaStore image id to its system thumbnail path; it stays empty until
     * loadThumbnailPaths fills it.
     */
    private static HashMap<String, String> thumbnailPathMap;
    /**
     * Images with a known size under 5120 bytes are dropped by isValidImage.
     */
    private static int minFileSize = 5 * 1024; //< 5k
    /**
     * Images in a bucket whose display name is exactly this are dropped by isValidImage.
     */
    private static String cacheBucketName = "cache";// 缓存文件夹名称
    /**
     * 当前上传的API url
     */
    public static String currentUploadUrl = "";
    public static String jsCallback = "";
    public static String jsCallbackArgs = "";
    public static String pendingUrl = "";
    public static boolean isSliceUpload = true;
    /**
     * 图库选中的位置
     */
    public static int selectedPosition;
    /**
     * 照片临时保存路径
     */
    public static String cameraPhotoPath = PATH.getCacheDir() + "user_carame.jpg";
    public static final String FILE_PATH_KEY = "filePath";
    public static boolean isFilePathMode = false;
    public static boolean isSelectionMode;
    /** Set while the photo grid is flung, so thumbnails can wait. */
    public static boolean isScrolling;

    static {
        // Runs after the field initializers above, so the 100 dp defaults are already set before
        // initThumbnailSize may raise them.
        initThumbnailSize();// 初始化缩略图的宽与高
        thumbnailPathMap = new HashMap<String, String>();
    }


    /**
     * 查询指定相册中的图片
     */
    public static ArrayList<Album> queryAlbums(int albumId, Context context) {
        // Despite the name, returns one Album per image of the given bucket, newest first by
        // DATE_ADDED.
        ArrayList<Album> albums = new ArrayList<Album>();
        ContentResolver cr = context.getContentResolver();
        // The bucket id is concatenated straight into the selection as a number.
        String where = MediaStore.Images.Media.BUCKET_ID + " = " + albumId;
        String[] selColum = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                ,MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};
        Cursor isCur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selColum, where, null, MediaStore.Images.Media.DATE_ADDED
                + " DESC");
        // A null cursor yields an empty list.
        if (isCur != null) {
            String tempPath = PATH.getWorkDir();
            String DCIMFolder = SDCARD.getStorageDir() + ".";
            while (isCur.moveToNext()) {
                // Rows failing isValidImage (empty path, missing file, tiny size, cache bucket)
                // are skipped.
                if (!isValidImage(isCur, tempPath, DCIMFolder)) {
                    continue;
                }
                String data = isCur.getString(isCur.getColumnIndex(MediaStore.Images.Media.DATA));
                String imageTitle = isCur.getString(isCur.getColumnIndex(MediaStore.Images.Media.TITLE));
                int imageId = isCur.getInt(isCur.getColumnIndex(MediaStore.Images.Media._ID));
                String albumTitle =
                    isCur.getString(isCur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String mimeType=isCur.getString(isCur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

                Album album = new Album(imageId + "", data, albumTitle, imageTitle, 1, 0, 0,mimeType);
                setPhotoUriForQ(album);//需根据id uri
                albums.add(album);
            }
            isCur.close();
        }
        return albums;
    }


    @SuppressLint("NewApi")
    public static Bitmap decodeThumbnail(Uri uri) {
        // Reads the URI's path as a plain file path.
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the source; the check below also
        // recycles it if it is still live and was not returned as the thumbnail.
        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, thumbnailHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (bitmap != null && bitmap != thumbBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return thumbBitmap;
    }



    public static Bitmap loadThumbnail(Album album) {
        return decodeThumbnail(album.getUri());
    }

    /**
     * 获取可用的内存
     */
    public static int getAvailableMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Bytes to whole megabytes by integer division, e.g. 1,610,612,736 bytes gives 1536.
        return (int) (mi.availMem / 1024 / 1024);
    }

    public static Bitmap decodeThumbnailFromUri(Context context, Uri uri) {
        // A null context or URI returns null without touching the resolver.
        if (context == null || uri == null) {
            return null;
        }
        Bitmap curThumb = null;
        try {
            // Opening through the content resolver accepts content URIs as well as file URIs.
            ParcelFileDescriptor parcelFD = context.getContentResolver().openFileDescriptor(uri, "r");
            Bitmap img = BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor());
            parcelFD.close();
            curThumb = ThumbnailUtils.extractThumbnail(img, thumbnailWidth, thumbnailHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return curThumb;
    }

    /**
     * 获取缩略图，有系统缩略图时优先使用
     */
    public static Bitmap loadAlbumThumb(Album album, Context context) {
        Bitmap bitmap = null;
        // When a system thumbnail path is known for the image id, that file is decoded directly
        // and hasThum set; otherwise the full image is decoded and shrunk.
        if (null != thumbnailPathMap && null != thumbnailPathMap.get(album.mId)) {
            album.hasThum = true;
            bitmap = BitmapFactory.decodeFile(thumbnailPathMap.get(album.mId));
        } else {
            album.hasThum = false;
            bitmap = loadThumbnail(album);
        }
        return bitmap;
    }

    /**
     * 获取缩略图Path.
     */
    public static String getThumbPath(Album album) {
        // Null when loadThumbnailPaths has recorded no entry for this image id.
        return thumbnailPathMap.get(album.mId);
    }

    public static boolean isValidImage(Cursor cur, String tempPath, String DCIMFolder) {
        int picSize = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.SIZE));
        String album = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
        // A row is rejected if its path is empty or the file no longer exists on disk.
        if(TextUtils.isEmpty(path) || !FILE.isExist(path)){
            return false;
        }
        // Size 0 passes, so rows without a recorded size are kept; 3000 bytes is rejected, 6000
        // kept.
        if (picSize < minFileSize && picSize > 0) {
            return false;
        }
        if (cacheBucketName.equals(album)) {
            return false;
        }
        return true;
    }

    /**
     * 获取拍照保存图片的Uri
     */
    public static Uri getIconUri() {
        // Parses the raw cache path, so the resulting Uri has no scheme.
        return Uri.parse(cameraPhotoPath);
    }

    /**
     * 获取调用系统拍照的Intent
     */
    public static Intent getPhotoIntent() {
        File file = new File(cameraPhotoPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its picture to cameraPhotoPath, through the URI Util.getFileUrl gives
        // for that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getFileUrl(APP.getAppContext(), file));
        return intent;
    }

    public static void saveToGallery(String filePath) {
        ContentValues values = new ContentValues();
        // Registers an existing file in MediaStore by its path as a JPEG; it needs a current
        // activity for the resolver.
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.DESCRIPTION, "save image ---"); //描述
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = APP.getCurrActivity().getContentResolver();
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void saveBitmap(Bitmap bmp, String fileUrl) {
        File file = new File(fileUrl);
        FileOutputStream out = null;
        try {
            // An existing file is replaced; any failure is logged, and the stream is closed in
            // every case.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(out);
        }
    }

    public static String compressToCache(String path) {
        // The fixed name means each call overwrites the previously cached photo.
        String cacheName = "icon_photo_cache.jpg";
        return compressAndSave(path, cacheName);
    }

    public static ArrayList<Album> queryAllAlbums(Context context) {
        String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.SIZE
        };

        // Only the three listed MIME types are selected, each bound to one of the three
        // placeholders in the selection.
        String[] defaultCheckArray={"image/jpeg","image/png","image/jpg"};
        // Newest-modified first, so the first row seen for a bucket is its most recently modified
        // image.
        String order = MediaStore.Images.Media.DATE_MODIFIED +" desc";
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?" ;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, selection, defaultCheckArray, order);
        ArrayList<Album> albumList = new ArrayList<Album>();

        if (cursor == null) {
            return albumList;
        }
        try {
            String tempPath = PATH.getWorkDir();
            String DCIMFolder = SDCARD.getStorageDir() + ".";

            while (cursor.moveToNext()) {
                if (!isValidImage(cursor, tempPath, DCIMFolder)) {
                    continue;
                }
                String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Album album = new Album(imageId, albumId, albumName, path, 0);
                setPhotoUriForQ(album);//需根据id uri

                // contains and indexOf rely on Album.equals; a row matching a stored entry only
                // increments that entry's mNum, so the stored entry keeps the first, newest row's
                // fields.
                if (albumList.contains(album)) {
                    Album storedAlbum = albumList.get(albumList.indexOf(album));
                    ++storedAlbum.mNum;
                } else {
                    albumList.add(album);
                }
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            Util.close(cursor);
        }
        return albumList;
    }

    /**
     * 压缩并且保存图片
     *
     * @param path     图片路径
     * @param saveName 保存后的名字
     * @return 图片保存的路径
     */
    public static String compressAndSave(String path, String saveName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first decode reads only the dimensions; no pixels are allocated.
        opt.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);

        //sqrt(宽*高*4/1024/1024)
        opt.inSampleSize = (int) Math.sqrt((((long) opt.outWidth) * opt.outHeight * 4) / (1024 * 1024));
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, opt);

        // The path is returned whether or not saveBitmap succeeded, since it only logs errors.
        String pathAfterCompress = PATH.getCacheDir() + saveName;
        saveBitmap(bitmap, pathAfterCompress);
        return pathAfterCompress;
    }

    public static void initThumbnailSize() {
        // Pads get 150 dp. Phones with at least 1,024,000 screen pixels get 120 dp, e.g. 1080x1920
        // = 2,073,600, while 720x1280 = 921,600 keeps the 100 dp default. Any other screen type
        // keeps the default too.
        if (DeviceInfor.mScreenType == DeviceInfor.ScreenType.PAD) {
            thumbnailHeight = Util.dipToPixel2(150);
            thumbnailWidth = Util.dipToPixel2(150);
        } else if (DeviceInfor.mScreenType == DeviceInfor.ScreenType.PHONE && DeviceInfor.DisplayHeight() * DeviceInfor.DisplayWidth() >= 1024000) {
            //高分辨率手机使用较大的缩略图
            thumbnailHeight = Util.dipToPixel2(120);
            thumbnailWidth = Util.dipToPixel2(120);
        }
    }

    /**
     * 启动上传
     */
    public static void startUpload(Activity activity, WebView webview, String uploadUrl, String uploadCallback, boolean isSlice, boolean filePathMode, int position) {
        // The settings are stored before routing, so they are updated even when the caller is
        // ActivityUploadIcon and nothing else happens.
        currentUploadUrl = uploadUrl;
        jsCallback = uploadCallback;
        isSliceUpload = isSlice;
        isFilePathMode = filePathMode;
        if (activity instanceof ActivityUploadIcon) {
            return;
        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).showUploadIcon(uploadUrl, position);
        } else if (webview != null && webview instanceof CustomWebView) {
            ((CustomWebView) webview).getFragment().showUploadIcon(uploadUrl, position);
        } else {
            // The remaining case treats the activity as ActivityBase and posts to the application
            // handler to reach its top fragment.
            final CoverFragmentManager fragmentManager = ((ActivityBase) activity).getCoverFragmentManager();

            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (fragmentManager != null) {
                        // A LoginFragment on top is skipped, so the message goes to the fragment
                        // beneath it; otherwise it goes to the top fragment.
                        int offset = fragmentManager.getFragmentByLastIndex(0) instanceof LoginFragment ? 1 : 0;
                        if (fragmentManager.getFragmentByLastIndex(offset) != null && fragmentManager.getFragmentByLastIndex(offset).getHandler() != null) {
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("uploadUrl", uploadUrl);
                            bundle.putInt("position", position);
                            // Message 910028 carries uploadUrl and position in its bundle; nothing
                            // is sent when the target fragment or its handler is null.
                            msg.what = 910028;
                            msg.setData(bundle);
                            fragmentManager.getFragmentByLastIndex(offset).getHandler().sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    public static void uploadFromJson(Activity activity, WebView webview, JSONObject json) {
        // Missing keys fall back: uploadUrl and uploadCallback to "", isSlice to true, pos to 0,
        // filePath to false.
        String uploadUrl = json.optString("uploadUrl");
        String uploadCallback = json.optString("uploadCallback");
        boolean isSlice = json.optBoolean("isSlice", true);
        int pos = json.optInt("pos", 0);
        boolean isFilePathMode = json.optBoolean("filePath", false);
        startUpload(activity, webview, uploadUrl, uploadCallback, isSlice, isFilePathMode, pos);
    }

    public static void notifyUploadUrl(Activity activity, String uploadUrl) {
        // Only an ActivityOnlineBase receives the new URL; for other activities just the static
        // field changes.
        currentUploadUrl = uploadUrl;

        if (activity instanceof ActivityUploadIcon) {
            return;
        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).setUploadUrl(uploadUrl);
        } else if (activity instanceof ActivityBookShelf) {
        }
    }

    public static void loadThumbnailPaths(Context context) {
        Cursor cursorPath = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] colum = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
            // Reads every system thumbnail row with no filter.
            cursorPath = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, colum, null, null, null);

            if (cursorPath != null && cursorPath.getCount() > 0) {
                cursorPath.moveToFirst();
                int count = cursorPath.getCount();
                // Each row maps IMAGE_ID to its thumbnail path; a later row for the same image
                // overwrites an earlier one, and entries are never removed here.
                for (int i = 0; i < count; i++) {
                    String image_id = cursorPath.getString(cursorPath.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    String data = cursorPath.getString(cursorPath.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    thumbnailPathMap.put(image_id, data);
                    cursorPath.moveToNext();
                }
            }
        } finally {
            if (cursorPath != null) {
                cursorPath.close();
            }
        }
    }

    public static UploadTask upload(final ActivityBase activity, final String uploadUrl, final String filePath, boolean isSliceUpload) {
        // The progress dialog opens before the task starts; only events 0 and 5 close it.
        APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait));
        UploadTask uploadTask = new UploadTask();
        uploadTask.setOnUploadEventListener(new UploadEventListener() {
            @Override
            public void onUploadEvent(int requestNum, Object response) {
                switch (requestNum) {
                    case 0:
                        APP.hideProgressDialog();
                        // Event 0 sends message 8101 to the activity's handler.
                        activity.getHandler().sendEmptyMessage(8101);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        Message msg = Message.obtain();
                        msg.what = 8100;
                        Map<String, String> map = new HashMap<>();
                        // Event 5 sends message 8100 with the response text and the uploaded file
                        // path; any other event number is ignored, leaving the dialog open.
                        map.put("upload_message", response.toString());
                        map.put("file_path", filePath);
                        msg.obj = map;
                        activity.getHandler().sendMessage(msg);
                        break;
                }
            }
        });

        // "upfile" is the form field name handed to the task.
        uploadTask.setUp(filePath, uploadUrl, "upfile", isSliceUpload);
        uploadTask.upload();
        return uploadTask;
    }

    public static UploadTask uploadWithDefaultUrl(final ActivityBase activity, final String filePath, boolean isSliceUpload) {
        // Uses the URL last stored by startUpload or notifyUploadUrl, or "" if neither has run.
        return upload(activity, currentUploadUrl, filePath, isSliceUpload);
    }

    public static int dpToPixel(int dp) {
        float dpToPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, APP.getAppContext().getResources().getDisplayMetrics());
        // Adds one before truncating: at density 2.0, 10 dp gives 20 + 1 = 21; at 2.75 it gives
        // 27.5 + 1 = 28.5, truncated to 28.
        return (int) (dpToPx + 1);
    }

    private static void setPhotoUriForQ(Album photoInGallery){
        if(Util.isGreaterAndroidP()){
            Uri uriThumb=Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()+ File.separator+photoInGallery.mId);
            photoInGallery.setUriThum(uriThumb);
        }
    }

}
