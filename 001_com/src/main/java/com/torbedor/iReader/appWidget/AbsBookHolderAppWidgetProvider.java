/*
 * Fills a row of book-cover slots in a widget's RemoteViews from BooksAppWidgetDataSource.
 * refreshRemoteView builds fresh views from the subclass layout, binds the subclass click targets,
 * then bindBookCovers fills bookCount slots from the current books or with a default cover. For
 * each book, bindBookCover looks for a rounded cover in the cache, then a plain cached bitmap or
 * local file; failing both, it shows the default and loads the cover asynchronously. A late cover
 * reaches the widget through a partial update, and only if the slot still holds the same book.
 * Each cover also gets a type badge and a click intent to WelcomeActivity carrying a URI chosen by
 * book type.
 */
package com.torbedor.iReader.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BitmapLoader;
import app.core.ShelfBookHolder;
import app.core.BooksWidgetHelper;

public abstract class AbsBookHolderAppWidgetProvider extends AbsAppWidgetProvider<BooksAppWidgetDataSource> {

    /**
     * 默认需要显示多少本书
     */
    public int bookCount = 3;

    /**
     * Bounds for a shown cover; a bitmap over either bound is scaled to exactly this size.
     */
    private static final int MAX_COVER_WIDTH = 162;
    private static final int MAX_COVER_HEIGHT = 216;

    /**
     * Indexed by slot, so each of these arrays must hold at least bookCount ids.
     */
    public abstract int[] getBookCoverViewIds();

    public abstract int[] getBookCoverFlagViewIds();

    /**
     * Called before covers are bound, for the subclass's non-cover click targets.
     */
    public abstract void bindClickActions(int appWidgetId, RemoteViews views);

    /**
     * Exposes the scaling to the asynchronous callback in bindBookCover.
     */
    public static Bitmap fitCoverBitmap(Bitmap src) {
        return scaleCoverBitmap(src);
    }

    /**
     * 最大支持Size 162 x 216
     */
    private static Bitmap scaleCoverBitmap(Bitmap src) {
        // Returns src unchanged when it is null, recycled or within both bounds. Otherwise it
        // scales to exactly 162x216 without keeping the aspect ratio, so 200x150 becomes 162x216.
        // If scaling throws, the unscaled bitmap is returned.
        Bitmap target = src;
        if (target != null && !target.isRecycled()) {
            if (target.getWidth() > MAX_COVER_WIDTH || target.getHeight() > MAX_COVER_HEIGHT) {
                try {
                    return target = Bitmap.createScaledBitmap(target, MAX_COVER_WIDTH, MAX_COVER_HEIGHT, true);
                } catch (Throwable e) {
                }
            }
        }
        return target;
    }

    public void bindBookCovers(int appWidgetId, RemoteViews views) {
        // With 2 loaded books and bookCount 3, slots 0 and 1 get book covers and slot 2 gets the
        // default cover with its badge hidden.
        for (int i = 0; i < bookCount; i++) {
            if (i < getAppWidgetDataSource().getCurrentDataSize()) {
                ShelfBookHolder bookInfo3 = getAppWidgetDataSource().getCurrentBooks().get(i);
                bindBookCover(views, bookInfo3, i, getBookCoverViewIds()[i], getBookCoverFlagViewIds()[i], appWidgetId);
            } else {
                views.setViewVisibility(getBookCoverFlagViewIds()[i], View.INVISIBLE);
                views.setImageViewResource(getBookCoverViewIds()[i], R.drawable.app_widiget_cover_default);
            }
        }
    }

    @Override
    public void clearDataSource() {
        // Reached from onDisabled in the base class.
        getAppWidgetDataSource().clear();
    }

    public void bindBookCover(final RemoteViews views, final ShelfBookHolder bookInfo3, final int index, final int coverId, final int signViewId, final int appWidgetId) {
        String code;
        Bitmap bitmap;
        // When coverUrl is empty, a URL is built from type and id. The cache key is bookDesc when
        // that names an existing file, and otherwise a hash of the icon download path for the URL.
        String url = TextUtils.isEmpty(bookInfo3.coverUrl) ? CloudSyncManager.buildCoverUrl(bookInfo3.bookType, bookInfo3.bookId) : bookInfo3.coverUrl;
        if (FILE.isExist(bookInfo3.bookDesc)) {
            code = bookInfo3.bookDesc;
        } else {
            code = FileDownloadConfig.getDownloadFullIconPathHashCode(url);
        }

        // A cached rounded version under code plus "roundCorner" skips both loading and rounding.
        Bitmap bitmaps = VolleyLoader.getInstance().getCachedBitmap(code + "roundCorner");
        // 该圆角图片已经缓存过 直接显示图片
        if (bitmaps != null && !bitmaps.isRecycled()) {
            LOG.E(tag, " 圆角图片已经缓存过 直接设置 appWidgetId:" + appWidgetId);
            views.setImageViewBitmap(coverId, scaleCoverBitmap(bitmaps));
        } else {
            Bitmap original = VolleyLoader.getInstance().getCachedBitmap(code);
            // The plain bitmap comes from the memory cache first, and is loaded from disk only
            // when code names an existing file.
            if ((original == null || original.isRecycled()) && FILE.isExist(code)) {
                original = VolleyLoader.getInstance().get(APP.getAppContext(), code);
            }
            // 默认对图片进行圆角处理 并缓存到VolleyLoader的CacheKey
            if (original == null || original.isRecycled()) {   // 无封面图片 直接显示默认的图片
                // The default cover is shown at once. The network request is posted through the
                // application, and its callback later replaces only this cover view.
                views.setImageViewResource(coverId, R.drawable.app_widiget_cover_default);

                final String loCode = code;
            	// 请求图片
            	IreaderApplication.getInstance().post(new Runnable() {
					@Override
					public void run() {
			            VolleyLoader.getInstance().get(url, loCode, new ImageListener() {
			                @Override
			                public void onErrorResponse(ErrorVolley arg0) {
			                }
	
			                @Override
			                public void onResponse(ImageContainer arg0, boolean arg1) {
			                    // Invalid bitmaps are ignored, and a response whose cache key
			                    // differs from the key requested is dropped.
			                    if (!BitmapUtil.isBitmapInvalid(arg0.mBitmap)) {

			                        // 返回的图片的CacheKey如果跟 生成该ImageView的时候的CacheKey不相同 直接抛弃该图片
			                        if (!arg0.mCacheKey.equals(loCode)) {
			                            return;
			                        }

			                        Bitmap bitmaps1 = VolleyLoader.getInstance().getCachedBitmap(loCode + "roundCorner");
			                        // 该圆角图片已经缓存过 直接显示图片
			                        if (bitmaps1 != null && !bitmaps1.isRecycled()) {
			                            LOG.E(tag, " onResponse 圆角图片已经缓存过 直接设置 " + appWidgetId);
			                        } else {
			                            // Corners are rounded at 9 dp converted by
			                            // Util.dipToPixel2. The result is cached only when
			                            // toRoundCorners returned a new bitmap rather than its
			                            // input.
			                            bitmaps1 = BitmapLoader.toRoundCorners(arg0.mBitmap, Util.dipToPixel2(9));
			                            // 未缓存过 存到VolleyLoader中
			                            if (arg0.mBitmap != bitmaps1) {
			                                LOG.E(tag, " onResponse 生成圆角图片成功 缓存圆角图片 " + appWidgetId);
			                                VolleyLoader.getInstance().addCache(CacheUtils.buildKey(loCode + "roundCorner", 0, 0), bitmaps1);
			                            }
			                        }

			                        // The slot may hold another book by now, so the book at the
			                        // same index is read again and compared by bookId. Any
			                        // throwable here is swallowed, which leaves the default cover
			                        // showing.
			                        int lastIndex = index;  // 请求图片时的index
			                        try {
			                            ShelfBookHolder lastBookInfo = getAppWidgetDataSource().getCurrentBooks().get(lastIndex);
			                            // 该位置的书籍未变化时才更新封面
			                            if (lastBookInfo.bookId == bookInfo3.bookId) {
			                                // partiallyUpdateAppWidget merges just this bitmap
			                                // into the existing views, so click intents set
			                                // earlier stay in place.
			                                RemoteViews rv = new RemoteViews("com.torbedor.read.edu", getLayoutId());
			                                rv.setImageViewBitmap(coverId, fitCoverBitmap(bitmaps1));
			                                AppWidgetManager.getInstance(APP.getAppContext()).partiallyUpdateAppWidget(appWidgetId, rv);
			                            }
			                        } catch (Throwable e) {
			                        }
			                    }
			                }
			            });
					}
            	});
            } else {
                Bitmap resultBitmaps = null;

                // Synchronous path: the bitmap is rounded, scaled, set on the view, then cached
                // like the asynchronous path does.
                resultBitmaps = BitmapLoader.toRoundCorners(original, Util.dipToPixel2(9));
                bitmap = resultBitmaps;
                views.setImageViewBitmap(coverId, scaleCoverBitmap(bitmap));
                // 未缓存过 存到VolleyLoader中
                if (original != resultBitmaps) {
                    LOG.E(tag, " 生成圆角图片成功 缓存圆角图片 appWidgetId:" + appWidgetId);
                    // 存到VolleyLoader中
                    VolleyLoader.getInstance().addCache(CacheUtils.buildKey(code + "roundCorner", 0, 0), resultBitmaps);
                }
            }
        }

        // getFlagIconRes returns 0 for types without a badge, and 0 hides the badge view.
        int flagIconRes = getFlagIconRes(bookInfo3.bookType);
        if (flagIconRes == 0) {
            views.setViewVisibility(signViewId, View.INVISIBLE);
        } else {
            views.setViewVisibility(signViewId, View.VISIBLE);
            views.setImageViewResource(signViewId, flagIconRes);
        }

        Uri bookUri;

        // Uses the same type groups as getFlagIconRes: 26 and 27 share one target, 29 has its own,
        // and every other type opens the reading page.
        switch (bookInfo3.bookType) {
            case 26:
            case 27:
                bookUri = BooksWidgetHelper.buildUri("听书播放页", String.valueOf(bookInfo3.bookId));
                break;
            case 29:
                bookUri = BooksWidgetHelper.buildUri("视频课详情页", String.valueOf(bookInfo3.bookId));
                break;
            default:
                bookUri = BooksWidgetHelper.buildUri("书籍阅读页", String.valueOf(bookInfo3.bookId));
                break;
        }

        Intent booksIntent = new Intent(APP.getAppContext(), WelcomeActivity.class);
        booksIntent.setAction(Intent.ACTION_VIEW);
        booksIntent.setData(bookUri);
        // Every cover uses request code 0 with FLAG_UPDATE_CURRENT. PendingIntents are matched
        // with Intent.filterEquals, which compares the data URI, so covers with different book
        // URIs keep separate intents.
        views.setOnClickPendingIntent(coverId, PendingIntent.getActivity(APP.getAppContext(), 0, booksIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Maps types 26 and 27 to cover_voice and type 29 to icon_video_play; any other type returns
     * 0.
     */
    public int getFlagIconRes(int bookType) {
        switch (bookType) {
            case 26:
            case 27:
                return R.drawable.cover_voice;
            case 29:
                return R.drawable.icon_video_play;
            default:
                return 0;
        }
    }

    @Override
    public void refreshRemoteView(Context context, int appWidgetId) {
        LOG.e(tag + " refreshRemoteView appWidgetId:" + appWidgetId);
        // Builds a fresh RemoteViews on each refresh, so updateAppWidget replaces the whole
        // widget. A failure while pushing it is logged and not rethrown.
        final RemoteViews views = new RemoteViews("com.torbedor.read.edu", getLayoutId());
        bindClickActions(appWidgetId, views);
        bindBookCovers(appWidgetId, views);
        try {
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        } catch (Throwable throwable) {
            LOG.e(tag + " updateAppWidget failed: " + throwable.getMessage());
        }
    }

    @Override
    public void ensureDataLoaded() {
        // A forced refresh happens only when fewer books than bookCount are loaded. For example, 2
        // loaded with bookCount 3 triggers refresh(true), while 3 or more leaves the data as it
        // is.
        if (getAppWidgetDataSource().getCurrentDataSize() < bookCount) {
            getAppWidgetDataSource().refresh(true);
        }
    }

    /**
     * The layout must contain the cover, badge and click-target ids the subclass returns.
     */
    public abstract int getLayoutId();
}
