/*
 * Shows an inserted picture inside editor text as a CloseableSpan, either uploading a local file
 * or downloading a remote one, and paints a progress row, a retry row, a path-error text or the
 * finished image depending on state. The constructor taking a local path always uploads; the one
 * taking an ImgInsertInfo uploads when the info is not valid and downloads otherwise. init
 * prepares paints, texts and the box size, then starts the transfer; completion and failure
 * handlers move state and call callback.onSelectionChanged so the host redraws. Retry touches,
 * located from the rectangle recorded during the last draw, restart whichever transfer failed.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.UploadTask;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.UploadEventListener;
import app.core.StringUtil;

public class EditorImageSpan extends CloseableSpan{
    private String localCachePath;
    private ImgInsertInfo imgInfo;
    private Bitmap bitmap;
    private Rect imageRect;
    private int width;
    private int height;
    private int imageWidth;
    private int imageHeight;
    private final static int iconGap = Util.dipToPixel2(8);
    private final static int progressSize = Util.dipToPixel2(16);
    private final static int hitPadding = Util.dipToPixel2(5);

    /**
     * The three setState methods stop the progress drawable and ask for a redraw; STATE_PATH_ERROR
     * is set directly by prepareUpload before any progress starts, and state 0 is the default
     * before init starts a transfer.
     */
    private final static int STATE_UPLOADING = 1;
    private final static int STATE_UPLOAD_FAILED = 2;
    private final static int STATE_LOADED = 3;
    private final static int STATE_DOWNLOADING = 4;
    private final static int STATE_DOWNLOAD_FAILED = 5;
    private final static int STATE_PATH_ERROR = 6;

    private int state;

    private Paint textPaint;
    private Paint bgPaint;
    private Paint bitmapPaint;
    /**
     * init fills in only the texts and widths for the chosen direction; the others stay null or
     * zero.
     */
    private String uploadingText;
    private String uploadFailText;
    private String downloadingText;
    private String message;
    private String pathErrorText;
    private String downloadFailText;
    private String loadFailText;
    private int textHeight;
    private int uploadingWidth;
    private int uploadFailWidth;
    private int downloadingWidth;
    private int downloadFailWidth;
    private int pathErrorWidth;

    private MaterialProgressDrawable progressDrawable;
    private Drawable.Callback drawableCallback;
    private Drawable retryIcon;
    /**
     * Retry touch rectangle in the same outer coordinates as bounds, rewritten each time a failure
     * row is drawn.
     */
    private Rect retryRect;

    private UploadTask uploadTask;


    public EditorImageSpan(String mLocalPath, String mCircleId) {
        imgInfo = new ImgInsertInfo();
        imgInfo.mLocalPath = mLocalPath;
        imgInfo.mCircleId = mCircleId;
        init(true);
    }

    /**
     * A valid info leads to a download; an invalid one is uploaded from its local path.
     */
    public EditorImageSpan(ImgInsertInfo source) {
        imgInfo = source;
        init(!imgInfo.isValid());
    }

    // Accessors used by the anonymous callbacks.
    public static ImgInsertInfo getImgInfo(EditorImageSpan span) {
        return span.imgInfo;
    }

    public static ImgInsertInfo setImgInfo(EditorImageSpan span, ImgInsertInfo imgInfo) {
        span.imgInfo = imgInfo;
        return imgInfo;
    }

    public static String getLocalPath(EditorImageSpan span){
        return span.localCachePath;
    }

    public static Bitmap setBitmap(EditorImageSpan span, Bitmap bitmap) {
        span.bitmap = bitmap;
        return bitmap;
    }

    public static int getImageWidth(EditorImageSpan span) {
        return span.imageWidth;
    }

    public static int getImageHeight(EditorImageSpan span) {
        return span.imageHeight;
    }

    public static void callSetStateLoaded(EditorImageSpan span) {
        span.setStateLoaded();
    }

    public static void callSetStateUploadFailed(EditorImageSpan span) {
        span.setStateUploadFailed();
    }

    public static void callSetStateDownloadFailed(EditorImageSpan span) {
        span.setStateDownloadFailed();
    }

    public ImgInsertInfo getSource() {
        return imgInfo;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getCloseMarginRight() {
        return closeMargin;
    }

    @Override
    public int getCloseMarginTop() {
        return closeMargin;
    }

    /**
     * The cache key hashed from showImgurl is compared with the response's key so a response for
     * another request is rejected; a null or recycled bitmap, a key mismatch, an error or an empty
     * URL all end in STATE_DOWNLOAD_FAILED.
     */
    private void startDownload() {
        if (imgInfo != null && !StringUtil.isEmpty(imgInfo.showImgurl)) {
            progressDrawable.start();
            state = STATE_DOWNLOADING;
            final String hash = PluginRely.getDownloadFullIconPathHashCode(imgInfo.showImgurl);
            VolleyLoader.getInstance().get(imgInfo.showImgurl, hash, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    setStateDownloadFailed();
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(hash)) {
                        setBitmap(EditorImageSpan.this, response.mBitmap);
                        setStateLoaded();
                    } else {
                        setStateDownloadFailed();
                    }
                }
            });
        } else {
            setStateDownloadFailed();
        }
    }

    /**
     * Close clicks take priority; a retry touch restarts only the transfer that failed, and
     * STATE_PATH_ERROR has no retry because isRetryHit rejects it.
     */
    @Override
    public boolean handleClick(int x, int y) {
        boolean hit = super.handleClick(x, y);
        if (!hit && isRetryHit(x, y)) {
            hit = true;
            if (STATE_UPLOAD_FAILED == state) {
                startUpload();
            } else if (STATE_DOWNLOAD_FAILED == state) {
                startDownload();
            }
        }
        return hit;
    }

    /**
     * Also reports the retry row, so the caller treats a touch there as consumed.
     */
    @Override
    public boolean hitCloseArea(int x, int y) {
        boolean hit = super.hitCloseArea(x, y);
        if (!hit) {
            hit = isRetryHit(x, y);
        }
        return hit;
    }

    /**
     * Only stops the task and the animation; state stays STATE_UPLOADING.
     */
    public void cancelUpload() {
        if (STATE_UPLOADING == state) {
            if (uploadTask != null) {
                uploadTask.cancel();
            }
            if (progressDrawable != null) {
                progressDrawable.stop();
            }
        }
    }

    /**
     * The bitmap is drawn fully opaque once loaded and at alpha 38 of 255 while uploading or after
     * an upload fails, so the status row stays readable over it. Source and destination are both
     * imageRect, so pixels are copied unscaled. When the box exceeds the image, as with a 300 x
     * 300 minimum box around a 200 x 150 image, the background is filled and the image is shifted
     * by (50, 75) to center it.
     */
    private void drawBackground(Canvas canvas) {
        if (STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || STATE_LOADED == state) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapPaint.setAlpha(STATE_LOADED == state ? 255 : 38);
                int widthDiff = width - imageWidth;
                int heightDiff = height - imageHeight;
                if (widthDiff != 0 || heightDiff != 0) {
                    canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
                    canvas.save();
                    canvas.translate(widthDiff / 2, heightDiff / 2);
                    canvas.drawBitmap(bitmap, imageRect, imageRect, bitmapPaint);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(bitmap, imageRect, imageRect, bitmapPaint);
                }
            } else {
                canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
            }
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        }
    }

    /**
     * bounds is filled by CloseableSpan.draw before it calls this, and the retry rectangle relies
     * on that.
     */
    @Override
    public void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (STATE_LOADED == state) {
            drawBackground(canvas);
            return;
        }

        if (STATE_UPLOADING == state || STATE_DOWNLOADING == state) {
            drawBackground(canvas);

            int offsetX = 0;
            int w = STATE_UPLOADING == state ? uploadingWidth : downloadingWidth;
            if (getWidth() > w) {
                offsetX = (getWidth() - w) / 2;
            }

            int offsetY = (getHeight() - progressSize) / 2;
            canvas.save();
            canvas.translate(offsetX, offsetY);
            progressDrawable.draw(canvas);
            // ascent is negative, so subtracting it moves the baseline down until the text is
            // vertically centered on the progress icon.
            canvas.translate(progressSize + iconGap, (progressSize - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(STATE_UPLOADING == state ? uploadingText : downloadingText, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
            drawBackground(canvas);

            int offsetX = 0;
            int w = STATE_UPLOAD_FAILED == state ? uploadFailWidth : downloadFailWidth;
            if (getWidth() > w) {
                offsetX = (getWidth() - w) / 2;
            }

            int offsetY = (getHeight() - retryIcon.getIntrinsicHeight()) / 2;
            canvas.save();
            canvas.translate(offsetX, offsetY);
            // retryRect spans the icon and message width, widened by hitPadding above and below,
            // and is moved into outer coordinates by adding bounds.
            retryRect.left = offsetX + bounds.left;
            retryRect.top = offsetY + bounds.top - hitPadding;
            retryRect.right = retryRect.left + w;
            retryRect.bottom = retryRect.top + retryIcon.getIntrinsicHeight() + hitPadding * 2;

            retryIcon.draw(canvas);
            canvas.translate(retryIcon.getIntrinsicWidth() + iconGap, (retryIcon.getIntrinsicHeight() - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(message, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_PATH_ERROR == state) {
            drawBackground(canvas);

            int offsetX = 0;
            if (getWidth() > pathErrorWidth) {
                offsetX = (getWidth() - pathErrorWidth) / 2;
            }
            float y2 = (getHeight() - textHeight) / 2 - textPaint.ascent();
            canvas.save();
            canvas.translate(offsetX, y2);
            canvas.drawText(pathErrorText, 0, 0, textPaint);
            canvas.restore();
        }
    }

    private void setStateDownloadFailed() {
        progressDrawable.stop();
        state = STATE_DOWNLOAD_FAILED;
        if (callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    private void setStateUploadFailed() {
        progressDrawable.stop();
        state = STATE_UPLOAD_FAILED;
        // Unless the compressed copy is the source path itself, it is deleted and the picture at
        // mLocalPath is kept; prepareUpload compresses again on retry.
        if (StringUtil.isEmpty(localCachePath) || !localCachePath.equals(imgInfo.mLocalPath)) {
            FILE.delete(localCachePath);
        }
        if (callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    private void setStateLoaded() {
        progressDrawable.stop();
        state = STATE_LOADED;
        if (callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    /**
     * Order matters: prepareLocalPath may repoint mLocalPath before computeSize reads its
     * dimensions, computeSize must set width before the failure messages are fitted to it, and
     * updateOffset runs only once width is known.
     */
    private void init(boolean upload) {
        prepareLocalPath(upload);

        bgPaint = new Paint();
        bgPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        bitmapPaint = new Paint();

        textPaint = new Paint();
        textPaint.setTextSize(Util.dipToPixel2(13));
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        textHeight = (int) (metrics.bottom - metrics.top);
        if (upload) {
            uploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
            uploadFailText = APP.getString(R.string.editor_zyimgspan_uploadfail);
            pathErrorText = APP.getString(R.string.editor_zyimgspan_path_error);
        } else {
            downloadingText = APP.getString(R.string.editor_zyimgspan_downloading);
            downloadFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
        }
        loadFailText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);

        initProgressDrawable();

        retryIcon = APP.getResources().getDrawable(R.drawable.zyeditor_span_reload);
        int d = Util.dipToPixel2(20);
        retryIcon.setBounds(0, 0, d, d);

        computeSize(upload);

        if (upload) {
            uploadingWidth = progressSize + iconGap + (int) textPaint.measureText(uploadingText);
            // If the full failure message plus icon and gap is wider than the box, the shorter
            // loadFailText is used instead.
            message = uploadFailText;
            uploadFailWidth = iconGap + retryIcon.getIntrinsicWidth() + (int) textPaint.measureText(message);
            if (uploadFailWidth > getWidth()) {
                message = loadFailText;
                uploadFailWidth = iconGap + retryIcon.getIntrinsicWidth() + (int) textPaint.measureText(message);
            }
            pathErrorWidth = (int) textPaint.measureText(pathErrorText);
        } else {
            downloadingWidth = progressSize + iconGap + (int) textPaint.measureText(downloadingText);
            message = downloadFailText;
            downloadFailWidth = iconGap + retryIcon.getIntrinsicWidth() + (int) textPaint.measureText(message);
            if (downloadFailWidth > getWidth()) {
                message = loadFailText;
                downloadFailWidth = iconGap + retryIcon.getIntrinsicWidth() + (int) textPaint.measureText(message);
            }
        }

        updateOffset();

        // Created before the transfer starts, since a failure handler can trigger a draw, and
        // draws and touches read it.
        retryRect = new Rect();
        if (upload) {
            startUpload();
        } else {
            startDownload();
        }
    }

    /**
     * Only a camera photo at the shared camera path is handled here. It is compressed under a name
     * hashed from the path plus the current time, so each capture gets its own file. On success
     * the original is deleted and mLocalPath points at the copy, which makes localCachePath equal
     * to mLocalPath, so prepareUpload skips compressing again. If no file results, localCachePath
     * is reset to empty.
     */
    private void prepareLocalPath(boolean upload) {
        if (upload && !StringUtil.isEmpty(imgInfo.mLocalPath) && UploadIconUtils.cameraPhotoPath.equals(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
            String token = imgInfo.mLocalPath + System.currentTimeMillis();
            localCachePath = UploadIconUtils.compressAndSave(imgInfo.mLocalPath, String.valueOf(token.hashCode()));
            if (FILE.isExist(localCachePath)) {
                FILE.deleteFileSafe(imgInfo.mLocalPath);
                imgInfo.mLocalPath = localCachePath;
            } else {
                localCachePath = "";
            }
        }
    }

    private void initProgressDrawable() {
        progressDrawable = new MaterialProgressDrawable(APP.getAppContext());
        progressDrawable.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        progressDrawable.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        int progressStrokeWidth = Util.dipToPixel2(2);
        // The radius leaves room for the stroke on both sides; a 48 px box and a 6 px stroke give
        // (48 - 12) / 2 = 18.
        int radius = (progressSize - progressStrokeWidth * 2) / 2;
        progressDrawable.setSizeParameters(progressSize, progressSize, radius, progressStrokeWidth, 0, 0);
        progressDrawable.setAlpha(255);
        progressDrawable.setBounds(0, 0, progressSize, progressSize);

        // Each invalidate from the spinner is forwarded as onSelectionChanged so the host redraws
        // the span; scheduling requests are ignored.
        drawableCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(@NonNull Drawable drawable) {
                if (callback != null) {
                    callback.onSelectionChanged(EditorImageSpan.this);
                }
            }

            @Override
            public void scheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable, long l) {

            }

            @Override
            public void unscheduleDrawable(@NonNull Drawable drawable, @NonNull Runnable runnable) {

            }
        };
        progressDrawable.setCallback(drawableCallback);
    }

    private void computeSize(boolean upload) {
        int maximumMinSize = Util.dipToPixel2(134);
        int minSize = Util.dipToPixel2(100);

        //默认宽高
        width = height = minSize;

        // With no usable slot width, the box stays at the default minSize square and no image size
        // is read.
        if (spanWidth <= 0) {
            return;
        }

        // For uploads the file's dimensions come from a bounds-only decode, which allocates no
        // pixels, and are saved into imgInfo; downloads use the dimensions already stored there.
        if (upload && !StringUtil.isEmpty(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgInfo.mLocalPath, bmOptions);
            imageWidth = bmOptions.outWidth;
            imageHeight = bmOptions.outHeight;
            imgInfo.width = imageWidth;
            imgInfo.height = imageHeight;
        } else if (!upload) {
            if (imgInfo != null) {
                imageWidth = imgInfo.width;
                imageHeight = imgInfo.height;
            }
        }

        // Images of moderate width are scaled up to maxWidth, then the height is capped at 16/9 of
        // maxWidth and the width at maxWidth, each step keeping the aspect ratio. With maxWidth
        // 900 and a 400 px threshold, 600 x 800 becomes 900 x 1200, which is under the 1600 cap;
        // 300 x 2000 is not widened and is then capped to 240 x 1600.
        int maxWidth = spanWidth - edgePadding * 2;
        int maxHeight = maxWidth * 16 / 9;
        if (imageWidth > maximumMinSize && imageWidth < maxWidth) {
            float scale = maxWidth;
            float per = imageWidth;
            imageWidth = maxWidth;
            imageHeight = (int) (imageHeight / ((per + 0f) / scale));
        }
        if (imageHeight > maxHeight) {
            float scale = maxHeight;
            float per = imageHeight;
            imageHeight = maxHeight;
            imageWidth = (int) (imageWidth / ((per + 0f) / scale));
        }
        if (imageWidth > maxWidth) {
            float scale = maxWidth;
            float per = imageWidth;
            imageWidth = maxWidth;
            imageHeight = (int) (imageHeight / ((per + 0f) / scale));
        }
        // The box is never smaller than minSize in either direction; a smaller image is centered
        // inside it by drawBackground.
        if (width < imageWidth) {
            width = imageWidth;
        }
        if (height < imageHeight) {
            height = imageHeight;
        }
        imageRect = new Rect(0, 0, imageWidth, imageHeight);
    }

    private boolean isRetryHit(int x, int y) {
        return (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) && x > retryRect.left && x < retryRect.right && y > retryRect.top && y < retryRect.bottom;
    }

    /**
     * A missing file sets STATE_PATH_ERROR without a redraw callback and stops the upload.
     * Otherwise the file is compressed under a name hashed from its path, unless it is already the
     * compressed copy made by prepareLocalPath.
     */
    private boolean prepareUpload() {
        if (!StringUtil.isEmpty(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
            if (StringUtil.isEmpty(localCachePath) || !localCachePath.equals(imgInfo.mLocalPath)) {
                localCachePath = UploadIconUtils.compressAndSave(imgInfo.mLocalPath, String.valueOf(imgInfo.mLocalPath.hashCode()));
            }
        } else {
            state = STATE_PATH_ERROR;
            return false;
        }
        return true;
    }

    private void startUpload() {
        if (!prepareUpload()) {
            return;
        }

        String url = URL.URL_EDITOR_IMG_UPLOAD + imgInfo.mCircleId;
        // Cancels any earlier task so that a retry does not run two uploads.
        if (uploadTask != null) {
            uploadTask.cancel();
        }

        uploadTask = new UploadTask();
        uploadTask.setOnUploadEventListener(new UploadEventListener() {
            @Override
            public void onUploadEvent(final int msgWhat, final Object msgObj) {
                // Event 0 is handled as a failure and event 5 as the finished response; other
                // events are ignored. Both handlers move to the UI thread before changing state.
                if (msgWhat == 0) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callSetStateUploadFailed(EditorImageSpan.this);
                        }
                    });
                } else if (msgWhat == 5) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean flag = false;
                            try {
                                String respString = String.valueOf(msgObj);
                                JSONObject obj = new JSONObject(respString);
                                int code = obj.optInt("code");
                                // Success needs code 0 and an info that is valid after both URLs
                                // from body are stored. The compressed file is then renamed to the
                                // key derived from showImgurl, and the bitmap is loaded again
                                // under that key. Any exception, such as bad JSON or a missing
                                // body, leaves flag false and marks the upload failed.
                                if (code == 0) {
                                    if (getImgInfo(EditorImageSpan.this) == null) {
                                        setImgInfo(EditorImageSpan.this, new ImgInsertInfo());
                                    }
                                    JSONObject body = obj.optJSONObject("body");
                                    getImgInfo(EditorImageSpan.this).showImgurl = body.optString("showImgurl");
                                    getImgInfo(EditorImageSpan.this).saveImgurl = body.optString("saveImgurl");
                                    if (getImgInfo(EditorImageSpan.this).isValid()) {
                                        flag = true;
                                        String token = PluginRely.getDownloadFullIconPathHashCode(getImgInfo(EditorImageSpan.this).showImgurl);
                                        FILE.rename(getLocalPath(EditorImageSpan.this), token);
                                        setBitmap(EditorImageSpan.this, VolleyLoader.getInstance().get(APP.getAppContext(), token, getImageWidth(EditorImageSpan.this), getImageHeight(EditorImageSpan.this)));
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            if (flag) {
                                callSetStateLoaded(EditorImageSpan.this);
                            } else {
                                callSetStateUploadFailed(EditorImageSpan.this);
                            }
                        }
                    });
                }
            }
        });

        // The local copy is loaded first so its faded preview shows under the progress row, and
        // state is set before upload() starts the task.
        bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localCachePath, imageWidth, imageHeight);
        uploadTask.setUp(localCachePath, url, "upfile", false);
        progressDrawable.start();
        state = STATE_UPLOADING;
        uploadTask.upload();
    }
}
