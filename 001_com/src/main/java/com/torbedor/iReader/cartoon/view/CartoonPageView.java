/*
 * Shows one cartoon page and switches it between four states: loading (spinner), retry (refresh
 * icon), a decoded image and a pay page. A page normally enters loading through showPage or
 * showChapterLoading. setImageBitmap then moves it to the image, or to retry for a null or
 * recycled bitmap. showSale replaces loading with the pay page only while no live bitmap is shown.
 * Tapping the retry icon returns to loading and asks the OnReloadListener to reload either the
 * page stored under R.id.tag_key or the whole chapter. An Observable can suspend the spinner
 * through update.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.danmu.controller.DanmuViewController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.read.edu.R;

import java.util.Observable;
import java.util.Observer;

import app.core.ChargeResponse;
import app.core.PageEventTracker;

/**
 * DESC：自定义实现 CartoonPageView  <br/>
 */
public class CartoonPageView extends RelativeLayout implements Observer {
    private ZoomImageView imageView;
    private ImageView loadingView;
    private LinearLayout loadingLayout;
    private TextView positionText; // 每张图片的index位置
    private MaterialProgressBar progressBar;
    private CartoonSaleView saleView;
    private Paint bgPaint;
    private int chapterId;
    /**
     * True from showLoading until a bitmap or a retry arrives; read together with loadEnabled to
     * decide whether the spinner should appear.
     */
    private boolean loading;
    private OnReloadListener reloadListener;
    /**
     * Changed only through update; when false, the spinner stays hidden during loading.
     */
    private boolean loadEnabled = true;

    public CartoonPageView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * A static read of a private field, like the other static helpers here that the click listener
     * calls.
     */
    public static MaterialProgressBar getProgressBar(CartoonPageView cartoonPageView) {
        return cartoonPageView.progressBar;
    }

    private void initView(Context context) {
        bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);

        View.inflate(context, R.layout.cartoon_viewpager_item, this);
        loadingLayout = (LinearLayout) findViewById(R.id.cartoon_page_loading_layout);
        positionText = (TextView) findViewById(R.id.cartoon_viewpager_item_position_tv);
        loadingView = (ImageView) findViewById(R.id.cartoon_loading_view);
        imageView = (ZoomImageView) findViewById(R.id.cartoon_viewpager_item_iv);
        progressBar = (MaterialProgressBar) findViewById(R.id.cartoon_progress);
        saleView = (CartoonSaleView) findViewById(R.id.cartoon_sale_view); // 付费阅读页

        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) { // 触发重置页面(点击刷新功能)
                // The Page is read from this view's tag under R.id.tag_key, which the owner must
                // have set.
                CartoonChapter.Page page = (CartoonChapter.Page) getTag(R.id.tag_key);
                if (getReloadListener(CartoonPageView.this) != null) {
                    // Loading is shown before the callback, and showLoading makes the icon
                    // non-clickable, so it cannot be tapped again while the reload runs.
                    triggerLoading(CartoonPageView.this); // 点击后重置到图片加载页面(进度条转圈)

                    // A sentinel page stands for a whole chapter, so the chapter id last set by
                    // showChapterLoading or setChapter is reloaded instead of a single image.
                    if (CartoonUtil.isSentinelPage(page)) { // 重新请求刷新当前章节
                        getReloadListener(CartoonPageView.this).reloadChapter(getChapterId2(CartoonPageView.this));
                    } else { // 重新执行普通图片刷新
                        getReloadListener(CartoonPageView.this).reloadPage(page);
                    }
                }
            }
        });
    }

    public static int getChapterId2(CartoonPageView cartoonPageView) {
        return cartoonPageView.chapterId;
    }

    public static void triggerLoading(CartoonPageView cartoonPageView) {
        cartoonPageView.showLoading();
    }

    private void showLoading() {
        loading = true; // 等待图片加载
        updateLoadingVisibility();

        // 加载中界面
        imageView.setImageBitmap(null);
        loadingView.setClickable(false);

        loadingLayout.setVisibility(VISIBLE);
        // The spinner shows here only if loading has not been suspended through update.
        progressBar.setVisibility(loadEnabled ? VISIBLE : GONE);
        saleView.setVisibility(GONE); // 取消付费界面
    }

    private void updateLoadingVisibility() {
        // Only ever shows the spinner and never hides it; showRetry, setImageBitmap and showSale
        // set GONE explicitly.
        boolean loadEnable = loading && getVisibility() == VISIBLE && loadEnabled;

        if (loadEnable && !progressBar.isShown()) {
            progressBar.setVisibility(VISIBLE);
        }
    }


    public static CartoonPageView.OnReloadListener getReloadListener(CartoonPageView cartoonPageView) {
        return cartoonPageView.reloadListener;
    }

    public boolean hasPageBitmap() {
        return imageView != null && imageView.getBitmap() != null;
    }

    public boolean isSaleVisible() {
        return saleView != null && saleView.getVisibility() == VISIBLE;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // The padding bands are painted black before the children draw, so the areas above and
        // below the content are always black.
        if (top > 0) {
            canvas.drawRect(0, 0, getWidth(), top, bgPaint);
        }

        if (bottom > 0) {
            canvas.drawRect(0, getHeight() - bottom, getWidth(), getHeight(), bgPaint);
        }

        super.dispatchDraw(canvas);
    }

    // 显示加载重试页面
    public void showRetry() {
        loading = false;
        // Fills the image area with the page background colour instead of leaving it blank.
        imageView.setImageResource(R.color.cartoon_page_bg); // 无数据时页面颜色
        loadingView.setClickable(true);
        loadingView.setImageResource(R.drawable.cartoon_refresh_selector); // 重试刷新图片
        loadingView.setVisibility(VISIBLE);
        loadingLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        saleView.setVisibility(GONE); // 取消付费界面
    }


    public void releaseImage() {
        if (imageView != null) {
            imageView.release();
        }
    }

    public void showChapterLoading(int chapterId) {
        this.chapterId = chapterId;
        // A chapter-level load has no page index, so the index label is hidden rather than left
        // showing the previous page.
        positionText.setVisibility(INVISIBLE);
        showLoading();
    }

    public ZoomImageView getCartoonImageView() {
        return imageView;
    }

    public int getChapterId() {
        return chapterId;
    }

    public DanmuViewController getDanmuController() {
        return imageView == null ? null : imageView.getDanmuController();
    }

    public int getDanmuRectBottom() {
        return imageView != null ? imageView.getDanmuRectBottom() : 0;
    }

    //获取当前展示的图片
    public Bitmap getPageBitmap() {
        return imageView.getBitmap();
    }

    @SuppressLint("SetTextI18n")
    public void showPage(CartoonChapter.Page page, boolean isPortrait) {
        if (page == null) {
            return;
        }
        //每张大图的index
        positionText.setText(page.index + "");
        positionText.setVisibility(VISIBLE);

        if (isPortrait) {
            // Portrait adds 8dp of top padding to the image; landscape removes it.
            imageView.setPadding(0, Util.dipToPixel2(APP.getAppContext(), 8), 0, 0);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }
        showLoading();
    }

    /**
     * sale layout更新
     *
     */
    public void updateSaleLayout(boolean isPortrait) {
        // Nothing happens while the pay page is hidden; CartoonSaleView also ignores orientation
        // updates while hidden.
        if (saleView != null && saleView.getVisibility() == VISIBLE) {
            saleView.updateOrientation(isPortrait);
        }
    }

    public void retryLoad() {
        loadingView.performClick();
    }

    public void resetImage() {
        if (imageView != null) {
            imageView.refreshDanmu();
        }
    }

    public void clearImage() {
        if (imageView != null) {
            imageView.prepareDanmu();
        }
    }

    public void setZoomLocked(boolean open) {
        if (imageView != null) {
            imageView.setDanmuEnabled(open);
        }
    }


    public void setChapter(int bid) {
        chapterId = bid;
    }

    public void setGestureEnable(boolean enable) {
        imageView.setGestureEnable(enable);
    }

    //根据处理后的图片生成bitmap传入
    public void setImageBitmap(Bitmap bitmap) {
        loading = false;
        // A recycled bitmap counts as a failure, because drawing a recycled bitmap throws, so it
        // gets the retry screen just like null.
        if (bitmap != null && !bitmap.isRecycled()) { // 图片加载正常
            loadingView.setImageBitmap(null);
            loadingLayout.setVisibility(INVISIBLE);
            imageView.setImageBitmap(bitmap); // 加载初始化的图片界面
            progressBar.setVisibility(GONE);
            saleView.setVisibility(GONE); // 取消付费界面
        } else { //图片加载失败
            showRetry(); // 加载错误的界面
        }
    }

    public void setReloadListener(OnReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    @Override
    public void update(Observable observable, Object isPause) {
        if (isPause != null) {
            // The argument must be a Boolean. false keeps later spinners hidden; true lets a
            // still-pending load show its spinner again.
            loadEnabled = (boolean) isPause;
            updateLoadingVisibility();
        }
    }


    public void showSale(ChargeResponse chargeResponse, CartoonSaleView.SaleListener saleListener) {
        // 处理付费界面
        if (chargeResponse == null || saleListener == null ||
                (getPageBitmap() != null && !getPageBitmap().isRecycled())) {
            return;
        }
        loadingView.setVisibility(GONE); // 取消加载
        loadingLayout.setVisibility(GONE); // 取消加载
        progressBar.setVisibility(GONE); // 取消加载
        saleView.setVisibility(VISIBLE); // 付费页显示
        saleView.bindData(saleListener, chargeResponse); // 绑定付费页显示
        // Reports a pay-page impression, with the book and chapter ids passed as strings.
        PageEventTracker.showPageEvent("cartoon_pay", "漫画付费页", chargeResponse.bookId + "", "show", chargeResponse.chapterId + "");
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // 刷新功能的接口回调
    public interface OnReloadListener {
        /**
         * Called on a retry tap for a normal page, with the Page taken from the tag.
         */
        void reloadPage(CartoonChapter.Page page);

        /**
         * Called on a retry tap for a sentinel page, with this view's current chapter id.
         */
        void reloadChapter(int chapterId);
    }
}
