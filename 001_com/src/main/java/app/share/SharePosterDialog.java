/*
 * Shows a share poster. setShareData stores the page URL, title and QR text, then calls
 * updateLayout. updateLayout sizes the views for landscape phones or for other screens, then
 * either loads the URL in the embedded web view or draws a QR poster, falling back to a failure
 * view when neither is usable. Web view events switch between the loaded page and the QR poster
 * using the pageLoaded flag. The save button captures the poster layout as an image, and clicks
 * and exposures are sent as tracking events.
 */
package app.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedImageView;
import com.torbedor.iReader.ui.window.BaseDialog;
import com.torbedor.read.edu.R;

import ui.widget.ViewCapture;
import app.core.ImageSaver;

/**
 * 分享海报弹窗
 */
public class SharePosterDialog extends BaseDialog implements View.OnClickListener {

    public CustomWebView webView;
    public ImageView qrCodeImage;
    public RoundedImageView defaultBg;
    public View qrCodeLayout;
    public View posterLayout;
    public TextView posterTitle;
    public View failView;
    public ImageView closeButton;
    public TextView shareButton;

    /**
     * Page loaded in the web view; when it is empty the dialog goes straight to the QR or failure
     * view, and no invite or exposure event is tracked.
     */
    public String shareUrl;
    public String shareTitle;
    /**
     * Text encoded in the QR image; when it is empty the QR poster is never drawn and the failure
     * view shows instead.
     */
    public String qrContent;
    /**
     * Set by web view event 0 and cleared by event 1; it decides what event 3 shows.
     */
    public boolean pageLoaded = false;

    public SharePosterDialog(Context context) {
        super(context, R.style.DialogYesDimEnabled);
        // build runs in the constructor, so every view field is assigned before setShareData or
        // onConfigurationChanged can reach updateLayout.
        build(context);
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void build(Context context) {
        View popView = LayoutInflater.from(context).inflate(R.layout.dialog_share_poster, null);
        setContentView(popView);
        // Touches outside the dialog don't cancel it.
        setCanceledOnTouchOutside(false);

        qrCodeImage = popView.findViewById(R.id.share_drcode_image);
        defaultBg = popView.findViewById(R.id.share_default_bg);
        defaultBg.setCornerRadius(Util.dipToPixel2(context, 8));
        qrCodeLayout = popView.findViewById(R.id.share_poster_drcode_layout);
        posterTitle = popView.findViewById(R.id.share_poster_title);
        posterLayout = popView.findViewById(R.id.layout_share_poster);

        failView = popView.findViewById(R.id.fail_view);
        failView.setVisibility(View.GONE);
        failView.setOnClickListener(this);

        closeButton = popView.findViewById(R.id.share_close);
        closeButton.setOnClickListener(this);

        shareButton = popView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        // Saving stays disabled until the page or the QR poster is shown.
        shareButton.setEnabled(false);

        webView = popView.findViewById(R.id.share_webview);
        webView.init(createWebViewListener());
        webView.setNestedScrollingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInDialog(true);
        // The listener consumes every touch, so the page cannot be scrolled or tapped inside the
        // dialog.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Lays out and starts loading at once, so every value passed here takes effect immediately.
     */
    public void setShareData(String shareUrl, String title, String qrCode) {
        this.shareUrl = shareUrl;
        this.shareTitle = title;
        this.qrContent = qrCode;
        updateLayout();
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            // Save captures the poster first and then logs click_save.
            saveViewAsImage();
            trackClick("click_save", "点击保存图片");
        } else if (v == closeButton) {
            dismiss();
            trackClick("click_close", "点击关闭按钮");
        } else if (v == failView) {
            // Tapping the failure view restores the dialog background, which the QR and page
            // states clear, and retries the whole layout and load.
            posterLayout.setBackgroundResource(R.drawable.shape_bg_share_dialog);
            updateLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change reruns updateLayout, which resizes the views and loads the URL
        // again.
        updateLayout();
    }

    @Override
    public void show() {
        super.show();
        // The invite event is tracked after the dialog is shown, and only when shareUrl is set.
        trackInviteClick();
    }

    // ==================== 埋点 ====================

    private void trackClick(String resType, String resName) {
        // Both button clicks are logged under the poster page key through a ShareEventData
        // instance.
        EventMapData ed = new ShareEventData();
        ed.page_key = "share_picture_page";
        ed.page_name = "生成分享海报页面";
        ed.cli_res_type = resType;
        ed.cli_res_name = resName;
        Util.clickEvent(ed);
    }

    private void trackInviteClick() {
        if (!TextUtils.isEmpty(shareUrl)) {
            ShareEventData ed = new ShareEventData();
            ed.page_key = "share_page";
            ed.page_name = "分享页面";
            ed.cli_res_type = "click_invite_picture";
            ed.cli_res_name = "点击生成邀请图片";
            ed.pageSource = shareUrl;
            ed.mEventType = "enter_app";
            Util.clickEvent(ed);
        }
    }

    private void trackExpose(boolean success) {
        if (!TextUtils.isEmpty(shareUrl)) {
            ShareEventData ed = new ShareEventData();
            ed.page_key = "share_picture_page";
            ed.page_name = "生成分享海报页面";
            ed.cli_res_type = "expose";
            ed.cli_res_name = "页面曝光";
            // Exposure uses the QR text as its page source rather than the URL, and its event type
            // is success or fail from the argument.
            ed.pageSource = qrContent;
            ed.mEventType = success ? "success" : "fail";
            Util.showEvent(ed);
        }
    }

    // ==================== WebView ====================

    private OnWebViewEventListener createWebViewListener() {
        return new OnWebViewEventListener() {
            @Override
            public void onWebViewEvent(CustomWebView webView, int event, Object obj) {
                // Events other than 0, 1 and 3 are ignored.
                switch (event) {
                    case 1:
                        pageLoaded = false;
                        break;
                    case 0:
                        pageLoaded = true;
                        updateQrView();
                        break;
                    case 3:
                        // Event 3 after a completed load draws the QR poster; before that, the web
                        // page itself is shown.
                        if (pageLoaded) {
                            updateQrView();
                        } else {
                            showLoadedState();
                        }
                        break;
                }
            }
        };
    }

    // ==================== 保存图片 ====================

    private void saveViewAsImage() {
        Bitmap image = null;
        try {
            // The capture uses an 8 dp corner radius, converted with the app context.
            image = ViewCapture.capture(posterLayout, Util.dipToPixel2(PluginRely.getAppContext(), 8));
            ImageSaver.saveImage(getContext(), image);
        } catch (OutOfMemoryError e) {
            // If capture itself ran out of memory, image is still null; if saving did, the
            // captured bitmap is recycled and a collection is requested. Other errors are only
            // logged.
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            System.gc();
            LOG.e(e);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    // ==================== 界面状态 ====================

    private void showQrCode() {
        webView.setVisibility(View.GONE);
        defaultBg.setVisibility(View.VISIBLE);
        qrCodeLayout.setVisibility(View.VISIBLE);
        posterTitle.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        // Clears the background that the failure retry sets.
        posterLayout.setBackgroundDrawable(null);
        // An empty title falls back to the scan text resource.
        posterTitle.setText(TextUtils.isEmpty(shareTitle) ? getContext().getString(R.string.text_share_scan) : shareTitle);

        // The QR bitmap is always generated at 134 dp square, whatever size the orientation layout
        // gives the image view (90 or 150 dp).
        int qrSize = Util.dipToPixel2(getContext(), 134);
        Bitmap qrBitmap = K12Rely.generateQRImage(qrContent, qrSize, qrSize);
        qrCodeImage.setImageBitmap(qrBitmap);

        shareButton.setEnabled(true);
        trackExpose(false);
    }

    private void updateQrView() {
        if (!TextUtils.isEmpty(qrContent)) {
            showQrCode();
        } else {
            showFailureView();
        }
    }

    private void updateLayout() {
        // Guards calls made before build has set the views.
        if (webView == null) return;
        // Only phones in landscape get the compact sizes; tablets in landscape keep the portrait
        // sizes.
        if (K12Rely.isLandscape() && !Util.isTabletDevice()) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }

        // The URL is loaded only when the network type isn't -1. Otherwise the QR poster is drawn
        // if there is QR text, else the failure view is shown.
        if (!TextUtils.isEmpty(shareUrl) && PluginRely.getNetTypeImmediately() != -1) {
            webView.loadUrl(shareUrl);
        } else if (!TextUtils.isEmpty(qrContent)) {
            showQrCode();
        } else {
            showFailureView();
        }
    }

    /**
     * Hides the web view, title, default background and QR layout, and disables saving.
     */
    private void showFailureView() {
        webView.setVisibility(View.GONE);
        posterTitle.setVisibility(View.GONE);
        defaultBg.setVisibility(View.GONE);
        qrCodeLayout.setVisibility(View.GONE);
        failView.setVisibility(View.VISIBLE);
        shareButton.setEnabled(false);
        trackExpose(false);
    }

    /**
     * Shows only the web view and enables saving; this is the only state that tracks exposure as
     * success.
     */
    private void showLoadedState() {
        webView.setVisibility(View.VISIBLE);
        posterTitle.setVisibility(View.GONE);
        defaultBg.setVisibility(View.GONE);
        qrCodeLayout.setVisibility(View.GONE);
        failView.setVisibility(View.GONE);
        posterLayout.setBackgroundDrawable(null);
        shareButton.setEnabled(true);
        trackExpose(true);
    }

    /**
     * Landscape sizes: poster 187×250 dp, QR area 130 dp with a 20 dp bottom margin, QR image 90
     * dp, 18 dp title, 187×36 dp button.
     */
    private void applyLandscapeLayout() {
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) posterLayout.getLayoutParams();
        posterParams.width = Util.dipToPixel2(getContext(), 187);
        posterParams.height = Util.dipToPixel2(getContext(), 250);
        defaultBg.setCornerRadius(Util.dipToPixel2(getContext(), 4));

        RelativeLayout.LayoutParams qrLayoutParams = (RelativeLayout.LayoutParams) qrCodeLayout.getLayoutParams();
        qrLayoutParams.width = Util.dipToPixel2(getContext(), 130);
        qrLayoutParams.height = Util.dipToPixel2(getContext(), 130);
        qrLayoutParams.bottomMargin = Util.dipToPixel2(getContext(), 20);

        FrameLayout.LayoutParams qrImageParams = (FrameLayout.LayoutParams) qrCodeImage.getLayoutParams();
        qrImageParams.width = Util.dipToPixel2(getContext(), 90);
        qrImageParams.height = Util.dipToPixel2(getContext(), 90);

        posterTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) posterTitle.getLayoutParams();
        titleParams.topMargin = Util.dipToPixel2(getContext(), 30);

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeParams.topMargin = Util.dipToPixel2(getContext(), 5);
        closeParams.rightMargin = Util.dipToPixel2(getContext(), 5);

        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
        shareParams.width = Util.dipToPixel2(getContext(), 187);
        shareParams.height = Util.dipToPixel2(getContext(), 36);
        shareParams.topMargin = Util.dipToPixel2(getContext(), 10);

        RelativeLayout.LayoutParams failParams = (RelativeLayout.LayoutParams) failView.getLayoutParams();
        failParams.topMargin = Util.dipToPixel2(getContext(), 30);
        failParams.bottomMargin = Util.dipToPixel2(getContext(), 30);
        failParams.leftMargin = Util.dipToPixel2(getContext(), 20);
        failParams.rightMargin = Util.dipToPixel2(getContext(), 20);
    }

    /**
     * Portrait and tablet sizes: poster 310×413 dp, QR area 220 dp with a 40 dp bottom margin, QR
     * image 150 dp, 22 dp title, 230×45 dp button.
     */
    private void applyPortraitLayout() {
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) posterLayout.getLayoutParams();
        posterParams.width = Util.dipToPixel2(getContext(), 310);
        posterParams.height = Util.dipToPixel2(getContext(), 413);
        defaultBg.setCornerRadius(Util.dipToPixel2(getContext(), 8));

        RelativeLayout.LayoutParams qrLayoutParams = (RelativeLayout.LayoutParams) qrCodeLayout.getLayoutParams();
        qrLayoutParams.width = Util.dipToPixel2(getContext(), 220);
        qrLayoutParams.height = Util.dipToPixel2(getContext(), 220);
        qrLayoutParams.bottomMargin = Util.dipToPixel2(getContext(), 40);

        FrameLayout.LayoutParams qrImageParams = (FrameLayout.LayoutParams) qrCodeImage.getLayoutParams();
        qrImageParams.width = Util.dipToPixel2(getContext(), 150);
        qrImageParams.height = Util.dipToPixel2(getContext(), 150);

        posterTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) posterTitle.getLayoutParams();
        titleParams.topMargin = Util.dipToPixel2(getContext(), 50);

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeParams.topMargin = Util.dipToPixel2(getContext(), 10);
        closeParams.rightMargin = Util.dipToPixel2(getContext(), 10);

        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
        shareParams.width = Util.dipToPixel2(getContext(), 230);
        shareParams.height = Util.dipToPixel2(getContext(), 45);
        shareParams.topMargin = Util.dipToPixel2(getContext(), 15);

        RelativeLayout.LayoutParams failParams = (RelativeLayout.LayoutParams) failView.getLayoutParams();
        failParams.topMargin = Util.dipToPixel2(getContext(), 100);
        failParams.bottomMargin = Util.dipToPixel2(getContext(), 100);
        failParams.leftMargin = Util.dipToPixel2(getContext(), 20);
        failParams.rightMargin = Util.dipToPixel2(getContext(), 20);
    }
}
