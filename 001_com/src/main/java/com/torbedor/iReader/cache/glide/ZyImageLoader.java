package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget790Compat;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.core.StringUtil;

/**
 * Glide 实现图片下载加载
 */
public class ZyImageLoader {

    /**
     * Same value as Glide's Target.SIZE_ORIGINAL, which asks for the image at its full size. Used
     * for loads that have no view to measure.
     */
    public static final int SIZE_ORIGINAL = Integer.MIN_VALUE;
    /**
     * Used for view targets when no size is given. It is the value Glide treats as no override, so
     * the view's own measured size decides the decode size.
     */
    public static final int UNSET         = -1;

    private static volatile ZyImageLoader sInstance;

    public static ZyImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ZyImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ZyImageLoader();
                }
            }
        }
        return sInstance;
    }

    @VersionCode(7400000)
    public static RequestListener<Bitmap> buildDefaultListener(final ZyImageLoaderListener listener) {
        return new RequestListener<Bitmap>() {

            @Override public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) {
                    if (model instanceof String) {
                        // The flag is true only when the bitmap came from Glide's memory cache.
                        // Disk cache hits and network loads report false.
                        listener.onResponse(resource, (String) model, dataSource == DataSource.MEMORY_CACHE);
                    } else {
                        // A model that is not a String, such as a Uri or resource id, is reported
                        // as an empty url here but as null on failure.
                        listener.onResponse(resource, "", dataSource == DataSource.MEMORY_CACHE);
                    }
                }
                // Returning true marks the result as handled, so Glide does not pass the bitmap on
                // to the target itself. The listener is the only consumer of a successful load.
                return true;
            }

            @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                if (listener != null) {
                    listener.onError(e, model instanceof String ? (String) model : null, null);
                }
                // Returning false lets Glide go on to the target's own failure handling, such as
                // showing an error drawable, after the listener has been told.
                return false;
            }
        };
    }

    @Deprecated
    @VersionCode(7410000)
    public static SimpleTarget<Bitmap> buildSimpleTarget(final ZyImageLoaderListener listener, String url) {
        CustomSimpleTarget<Bitmap> target = new CustomSimpleTarget<Bitmap>() {
            @Override public void onLoadCleared(@Nullable Drawable placeholder) {
                super.onLoadCleared(placeholder);
            }

            @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (listener != null) {
                    // Always reports a non-cache load, since this target callback gets no data
                    // source.
                    listener.onResponse(resource, this.requestUrl, false);
                }
            }

            @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (listener != null) {
                    listener.onError(new Exception("onLoadFailed"), requestUrl, errorDrawable);
                }
            }
        };
        // Set before the target is handed to Glide, so the callbacks always see it. It is null for
        // resource and Uri loads.
        target.requestUrl = url;
        return target;
    }

    /**
     * Inside this class Bitmap is a type parameter that hides android.graphics.Bitmap, so the
     * target accepts any resource type.
     */
    public static abstract class CustomSimpleTarget<Bitmap> extends SimpleTarget<Bitmap> {
        public String requestUrl;
    }

    private void compress(Bitmap bitmap, String path) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            if (BitmapUtil.isBitmapInvalid(bitmap)) {
                return;
            }
            FILE.createEmptyFile(path);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path));
            // PNG is lossless, so the quality argument of 100 has no effect. A write error is
            // swallowed and no caller is told.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
        } catch (Exception e) {
            // 写入失败时忽略
        } finally {
            FILE.close(bufferedOutputStream);
        }
    }

    @VersionCode(79000)
    private DecodeFormat getDecodeFormat(Bitmap.Config config) {
        // RGB_565 is the default, including for a null config and any config not listed below.
        DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
        if (config != null) {
            switch (config) {
            // These configs can carry alpha, which RGB_565 cannot, so they ask for ARGB_8888.
            case ALPHA_8:
            case ARGB_4444:
            case ARGB_8888:
                decodeFormat = DecodeFormat.PREFER_ARGB_8888;
                break;
            default:
                break;
            }
        }
        return decodeFormat;
    }

    @VersionCode(7400000)
    public static RequestManager getRequestManager() {
        // The application context ties requests to the app's lifetime rather than to an Activity
        // or Fragment, so they are not paused or cleared along with a screen.
        return Glide.with(APP.getAppContext());
    }

    /**
     * 下载图片，本地文件与图片地址一一对应
     *
     * @param picUrl
     * @param localPath
     * @param listener
     * @param width
     * @param height
     * @param config
     */
    @Deprecated
    @VersionCode(79000)
    public void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener listener, int width, int height, final Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }

        // An existing file counts as the result and is reported as cached, with nothing
        // downloaded. Without a listener the call then does nothing at all.
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override public void run() {
                        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath);
                        if (!BitmapUtil.isBitmapInvalid(bitmap)) {
                            listener.onResponse(bitmap, picUrl, true);
                        } else {
                            listener.onError(new Exception("Failed to load bitmap"), picUrl, null);
                        }
                    }
                });
            }
            return;
        }

        // Zero or negative sizes mean the original image size, e.g. width 0 becomes SIZE_ORIGINAL.
        final int finalWidth = width <= 0 ? SIZE_ORIGINAL : width;
        final int finalHeight = height <= 0 ? SIZE_ORIGINAL : height;
        // submit().get() blocks until the load ends, so the download runs off the main thread.
        // Every listener callback is posted back to the main handler.
        SharedThreadPool.execute3(new Runnable() {
            @Override public void run() {
                try {
                    DecodeFormat decodeFormat = getDecodeFormat(config);
                    final Bitmap bitmap = ((RequestBuilder<Bitmap>) Glide.with(PluginRely.getAppContext()).asBitmap().load(picUrl).format(decodeFormat)).submit(finalWidth, finalHeight).get();
                    if (!BitmapUtil.isBitmapInvalid(bitmap)) {
                        // The file is written before the listener is called, so on success the
                        // local copy is already attempted when onResponse runs.
                        compress(bitmap, localPath);
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override public void run() {
                                    listener.onResponse(bitmap, picUrl, false);
                                }
                            });
                        }
                    } else if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override public void run() {
                                listener.onError(new Exception("Failed to download bitmap"), picUrl, null);
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // Any Throwable, including interruption or a failed load, ends as a single
                    // onError with the cause wrapped.
                    LOG.e(e);
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override public void run() {
                                listener.onError(new Exception(e), picUrl, null);
                            }
                        });
                    }
                }
            }
        });
    }

    @Deprecated
    @VersionCode(79000)
    public void get(String url, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        int targetWidth = width <= 0 ? SIZE_ORIGINAL : width;
        int targetHeight = height <= 0 ? SIZE_ORIGINAL : height;

        RequestBuilder requestBuilder = getRequestManager().asBitmap().override(targetWidth, targetHeight).load(url);
        DecodeFormat decodeFormat = getDecodeFormat(config);
        requestBuilder = (RequestBuilder) requestBuilder.format(decodeFormat).dontAnimate();
        // The callbacks get the requested url and always report a non-cache result.
        requestBuilder.into(buildSimpleTarget(listener, url));
    }

    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView target, String url, int width, int height, final Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }
        // Non-positive sizes fall back to UNSET here, not SIZE_ORIGINAL, so the target view's own
        // size is used.
        int targetWidth = width <= 0 ? UNSET : width;
        int targetHeight = height <= 0 ? UNSET : height;

        DecodeFormat decodeFormat = getDecodeFormat(config);
        BitmapCustomViewTarget790Compat customViewTarget = new BitmapCustomViewTarget790Compat(target);
        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(url);
        requestBuilder = (RequestBuilder) requestBuilder.override(targetWidth, targetHeight).format(decodeFormat).dontAnimate();
        requestBuilder.into(customViewTarget);
    }

    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView target, String url, int width, int height, int placeholderId, Drawable errorDrawable, final Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }
        int targetWidth = width <= 0 ? UNSET : width;
        int targetHeight = height <= 0 ? UNSET : height;

        DecodeFormat decodeFormat = getDecodeFormat(config);
        BitmapCustomViewTarget790Compat customViewTarget = new BitmapCustomViewTarget790Compat(target);
        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(url).placeholder(placeholderId).error(errorDrawable);
        requestBuilder = (RequestBuilder) requestBuilder.override(targetWidth, targetHeight).format(decodeFormat).dontAnimate();
        requestBuilder.into(customViewTarget);
    }

    @VersionCode(79000)
    public void get(int resId, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        int targetWidth = width <= 0 ? SIZE_ORIGINAL : width;
        int targetHeight = height <= 0 ? SIZE_ORIGINAL : height;

        RequestBuilder requestBuilder = getRequestManager().asBitmap().override(targetWidth, targetHeight).load(resId);
        DecodeFormat decodeFormat = getDecodeFormat(config);
        requestBuilder = (RequestBuilder) requestBuilder.format(decodeFormat).dontAnimate();
        // A resource load has no url, so the listener gets null as the url.
        requestBuilder.into(buildSimpleTarget(listener, null));
    }

    /**
     * 下载图片，本地文件与图片地址一一对应
     *
     * @param picUrl
     * @param localPath
     * @param listener
     * @param width
     * @param height
     * @param config
     */
    @VersionCode(7430000)
    public void downloadImage(final String picUrl, final String localPath, final GlideLoadListener<File> listener, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }

        int targetWidth = width <= 0 ? SIZE_ORIGINAL : width;
        int targetHeight = height <= 0 ? SIZE_ORIGINAL : height;

        // asFile fetches into Glide's disk cache, and the file handed to onResourceReady lives
        // there before being copied to localPath. Unlike the other overload, an existing localPath
        // is not checked first.
        RequestBuilder<File> requestBuilder = Glide.with(PluginRely.getAppContext()).asFile().load(picUrl).format(getDecodeFormat(config));
        requestBuilder.addListener(new RequestListener<File>() {
            @Override public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                if (listener != null) {
                    IreaderApplication.getInstance().post(new Runnable() {
                        @Override public void run() {
                            listener.onError(e, picUrl);
                        }
                    });
                }
                return false;
            }

            @Override public boolean onResourceReady(final File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                // FILE.copy signals failure with -1. Any other value counts as success.
                boolean moveOrCopySuccess = FILE.copy(file.getAbsolutePath(), localPath) != -1;
                if (listener != null) {
                    if (moveOrCopySuccess) {
                        IreaderApplication.getInstance().post(new Runnable() {
                            @Override public void run() {
                                // The listener receives Glide's cache file, not the copy at
                                // localPath.
                                listener.onResponse(file, picUrl, false);
                            }
                        });
                    } else {
                        IreaderApplication.getInstance().post(new Runnable() {
                            @Override public void run() {
                                listener.onError(new Exception("glide file copy fail"), picUrl);
                            }
                        });
                    }
                }

                // Returning false lets the future from submit() complete as usual after the copy.
                return false;
            }
        }).submit(targetWidth, targetHeight);
    }

    @VersionCode(79000)
    public void downloadImage(String url, final String localPath, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(localPath)) {
            return;
        }

        int targetWidth = width <= 0 ? SIZE_ORIGINAL : width;
        int targetHeight = height <= 0 ? SIZE_ORIGINAL : height;

        RequestBuilder<File> requestBuilder = Glide.with(PluginRely.getAppContext()).asFile().load(url).format(getDecodeFormat(config));
        requestBuilder.addListener(new RequestListener<File>() {
            @Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override public boolean onResourceReady(final File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                // The copy result is ignored, so a failed copy is not reported anywhere.
                FILE.copy(file.getAbsolutePath(), localPath);
                return false;
            }
        }).submit(targetWidth, targetHeight);
    }

    @VersionCode(79000)
    public void get(Uri uri, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        int targetWidth = width <= 0 ? SIZE_ORIGINAL : width;
        int targetHeight = height <= 0 ? SIZE_ORIGINAL : height;

        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(uri);
        DecodeFormat decodeFormat = getDecodeFormat(config);
        requestBuilder = (RequestBuilder) requestBuilder.format(decodeFormat).dontAnimate();
        requestBuilder = (RequestBuilder) requestBuilder.override(targetWidth, targetHeight);
        requestBuilder.into(buildSimpleTarget(listener, null));
    }

    @Deprecated
    @VersionCode(7150000)
    public void downloadImage(String picUrl, String localPath, ZyImageLoaderListener listener, int width, int height, Bitmap.Config config, boolean overwrite) {
        // 覆盖模式下先删除已存在的本地文件
        if (overwrite && FILE.isExist(localPath)) {
            FILE.delete(localPath);
        }
        // The delegate treats an existing file as the answer and downloads nothing, so the delete
        // above is what forces a fresh download when overwrite is set.
        downloadImage(picUrl, localPath, listener, width, height, config);
    }

    @VersionCode(79000)
    public void get(ImageView target, String url, int width, int height, final Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }

        int targetWidth = width <= 0 ? UNSET : width;
        int targetHeight = height <= 0 ? UNSET : height;

        DecodeFormat decodeFormat = getDecodeFormat(config);
        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(url).override(targetWidth, targetHeight).format(decodeFormat).dontAnimate();
        requestBuilder.into(target);
    }

    @VersionCode(79000)
    public void get(ImageView target, String url, int width, int height, int placeholderId, Drawable errorDrawable, final Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }

        int targetWidth = width <= 0 ? UNSET : width;
        int targetHeight = height <= 0 ? UNSET : height;

        DecodeFormat decodeFormat = getDecodeFormat(config);
        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(url).placeholder(placeholderId).error(errorDrawable);
        requestBuilder = (RequestBuilder) requestBuilder.override(targetWidth, targetHeight).format(decodeFormat).dontAnimate();

        requestBuilder.into(target);
    }

    /**
     * Delegates with placeholder id 0 and a null error drawable, which Glide treats as no
     * placeholder and no error image.
     */
    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int width, int height, final Bitmap.Config config) {
        get(target, url, width, height, 0, null, config);
    }

    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String url, int width, int height, int placeholderId, Drawable errorDrawable, final Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || target == null) {
            return;
        }

        int targetWidth = width <= 0 ? UNSET : width;
        int targetHeight = height <= 0 ? UNSET : height;

        DecodeFormat decodeFormat = getDecodeFormat(config);
        RequestBuilder requestBuilder = getRequestManager().asBitmap().load(url).placeholder(placeholderId).error(errorDrawable);
        requestBuilder = (RequestBuilder) requestBuilder.override(targetWidth, targetHeight).format(decodeFormat).dontAnimate();
        requestBuilder.into(target);
    }
}
