/*
 * Shows a share poster in one of two forms: a page loaded in a CustomWebView, or a locally drawn
 * card with a QR code and a title. Its save button captures the visible poster view as an image.
 * setPosterData stores the URL, title and QR content, then calls refreshLayout. refreshLayout
 * sizes the views for the device and orientation, then either loads the URL or goes straight to
 * the QR or failure state. After a load, web view event codes drive which of showWebView,
 * showQrPoster or showLoadFailState runs. Save is enabled only in the web or QR state. Click and
 * exposure events are logged when the dialog is shown, on button clicks and on each state change.
 */
package com.torbedor.iReader.Platform.Share;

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

import app.core.BehaviorEvent;
import app.core.BitmapLoader;
import app.core.ImageSaver;

public class PosterShareDialog extends BaseDialog implements View.OnClickListener {
    private View         posterView;
    private View         failView;
    private TextView     titleView;
    private TextView     shareButton;
    private ImageView    qrImage;
    private ImageView    closeButton;
    private View         qrLayout;
    private CustomWebView webView;
    private RoundedImageView defaultBg;
    private String       webUrl;
    /**
     * Set to true by event code 0 and to false by code 1. Code 3 reads it to choose between the
     * poster state and the web view.
     */
    private boolean      webLoaded = false;
    private String       posterTitle;
    private String       qrContent;

    /**
     * The layout is built at once, but the poster content is not filled in until setPosterData is
     * called.
     */
    public PosterShareDialog(Context context) {
        super(context, R.style.DialogYesDimEnabled);
        build(context);
    }

    /**
     * Logs a click on the poster page with the given type and name.
     */
    private void sendClickEvent(String cli_res_type, String cli_res_name) {
        EventMapData behaviorEvent = new BehaviorEvent();
        behaviorEvent.page_key = "share_picture_page";
        behaviorEvent.page_name = "生成分享海报页面";
        behaviorEvent.cli_res_type = cli_res_type;
        behaviorEvent.cli_res_name = cli_res_name;
        Util.clickEvent(behaviorEvent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void build(Context context) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_share_poster, null);
        setContentView(content);
        // Touching outside the dialog does not close it, so the close button and the back
        // behaviour of BaseDialog are the ways out.
        setCanceledOnTouchOutside(false);
        qrImage = content.findViewById(R.id.share_drcode_image);
        defaultBg = content.findViewById(R.id.share_default_bg);
        defaultBg.setCornerRadius(Util.dipToPixel2(context, 8));
        qrLayout = content.findViewById(R.id.share_poster_drcode_layout);
        titleView = content.findViewById(R.id.share_poster_title);
        posterView = content.findViewById(R.id.layout_share_poster);
        failView = content.findViewById(R.id.fail_view);
        // The fail view starts hidden and save starts disabled until one of the state methods
        // runs.
        failView.setVisibility(View.GONE);
        failView.setOnClickListener(this);
        closeButton = content.findViewById(R.id.share_close);
        closeButton.setOnClickListener(this);
        shareButton = content.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        shareButton.setEnabled(false);
        webView = content.findViewById(R.id.share_webview);
        webView.init(getEventListener());
        webView.setNestedScrollingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInDialog(true);
        // Returning true consumes every touch, so the poster page cannot be scrolled or tapped.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Save captures the poster view. Tapping the fail view restores the dialog background and
        // retries the whole refresh, including a reload of the URL when one is set.
        if (view == shareButton) {
            saveQrPoster();
            sendClickEvent("click_save", "点击保存图片");
        } else if (view == closeButton) {
            dismiss();
            sendClickEvent("click_close", "点击关闭按钮");
        } else if (view == failView) {
            posterView.setBackgroundResource(R.drawable.shape_bg_share_dialog);
            refreshLayout();
        }
    }

    /**
     * Logged from show(), and only when a web URL was supplied.
     */
    private void sendInviteClickEvent() {
        if (!TextUtils.isEmpty(webUrl)) {
            BehaviorEvent behaviorEvent = new BehaviorEvent();
            behaviorEvent.page_key = "share_page";
            behaviorEvent.page_name = "分享页面";
            behaviorEvent.cli_res_type = "click_invite_picture";
            behaviorEvent.cli_res_name = "点击生成邀请图片";
            behaviorEvent.resContent = webUrl;
            behaviorEvent.resStatus = "enter_app";
            Util.clickEvent(behaviorEvent);

        }
    }

    /**
     * Also gated on a non-empty web URL, although the content it reports is the QR content. Only
     * showWebView passes true.
     */
    private void sendExposeEvent(boolean result) {
        if (!TextUtils.isEmpty(webUrl)) {
            BehaviorEvent behaviorEvent = new BehaviorEvent();
            behaviorEvent.page_key = "share_picture_page";
            behaviorEvent.page_name = "生成分享海报页面";
            behaviorEvent.cli_res_type = "expose";
            behaviorEvent.cli_res_name = "页面曝光";
            behaviorEvent.resContent = qrContent;
            behaviorEvent.resStatus = result ? "success" : "fail";
            Util.showEvent(behaviorEvent);
        }
    }

    private OnWebViewEventListener getEventListener() {
        return new OnWebViewEventListener() {
            @Override
            public void onWebViewEvent(CustomWebView view, int code, Object data) {
                // Code 0 marks the page loaded and shows the QR poster, or the failure state when
                // there is no QR content. Code 1 clears the loaded flag. Code 3 shows the poster
                // state once loaded; otherwise it reveals the web view. Other codes are ignored.
                switch (code) {
                    case 0:
                        webLoaded = true;
                        refreshPosterStatic(PosterShareDialog.this);
                        break;
                    case 1:
                        webLoaded = false;
                        break;
                    case 3:
                        if (webLoaded) {
                            refreshPosterStatic(PosterShareDialog.this);
                        } else {
                            showWebViewStatic(PosterShareDialog.this);
                        }
                        break;
                }
            }
        };
    }

    private void refreshLayout() {
        // Without a web view none of the views can be laid out or loaded, so nothing happens.
        if (webView == null) {
            return;
        }
        // The larger sizes apply whenever the app is not in landscape or the device is a tablet.
        // The smaller ones are used only for landscape on a non-tablet. For example, a phone in
        // portrait gets the 310 x 413 dp poster.
        if (!K12Rely.isLandscape() || Util.isTabletDevice()) {
            applyTabletLayout();
        } else {
            applyPhoneLayout();
        }
        // With no URL, or no network (type -1), no page is loaded. The QR poster is shown when
        // there is QR content, and the failure state otherwise. With a URL and a network, the
        // state is decided later by web view events.
        if (TextUtils.isEmpty(webUrl) || PluginRely.getNetTypeImmediately() == -1) {
            if (!TextUtils.isEmpty(qrContent)) {
                showQrPoster();
            } else {
                showLoadFailState();
            }
        } else {
            webView.loadUrl(webUrl);
        }
    }

    /**
     * Edits the existing layout params in place. The poster is 310 x 413 dp, against 187 x 250 dp
     * for the phone layout; both are close to a 3:4 ratio. The QR frame is 220 dp holding a 150 dp
     * image.
     */
    private void applyTabletLayout() {
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) posterView
                .getLayoutParams();
        posterParams.width = Util.dipToPixel2(getContext(), 310);
        posterParams.height = Util.dipToPixel2(getContext(), 413);
        defaultBg.setCornerRadius(Util.dipToPixel2(getContext(), 8));
        RelativeLayout.LayoutParams qrLayoutParams = (RelativeLayout.LayoutParams) qrLayout
                .getLayoutParams();
        qrLayoutParams.width = Util.dipToPixel2(getContext(), 220);
        qrLayoutParams.height = Util.dipToPixel2(getContext(), 220);
        qrLayoutParams.bottomMargin = Util.dipToPixel2(getContext(), 40);
        FrameLayout.LayoutParams qrImageParams = (FrameLayout.LayoutParams) qrImage
                .getLayoutParams();
        qrImageParams.width = Util.dipToPixel2(getContext(), 150);
        qrImageParams.height = Util.dipToPixel2(getContext(), 150);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView
                .getLayoutParams();
        titleParams.topMargin = Util.dipToPixel2(getContext(), 50);

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton
                .getLayoutParams();
        closeParams.topMargin = Util.dipToPixel2(getContext(), 10);
        closeParams.rightMargin = Util.dipToPixel2(getContext(), 10);

        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareButton
                .getLayoutParams();
        shareParams.width = Util.dipToPixel2(getContext(), 230);
        shareParams.height = Util.dipToPixel2(getContext(), 45);
        shareParams.topMargin = Util.dipToPixel2(getContext(), 15);

        RelativeLayout.LayoutParams failParams = (RelativeLayout.LayoutParams) failView
                .getLayoutParams();
        failParams.topMargin = Util.dipToPixel2(getContext(), 100);
        failParams.bottomMargin = Util.dipToPixel2(getContext(), 100);
        failParams.leftMargin = Util.dipToPixel2(getContext(), 20);
        failParams.rightMargin = Util.dipToPixel2(getContext(), 20);
    }

    /**
     * Compact sizes: a 187 x 250 dp poster, a 130 dp QR frame with a 90 dp image, and a save
     * button as wide as the poster.
     */
    private void applyPhoneLayout() {
        RelativeLayout.LayoutParams posterParams = (RelativeLayout.LayoutParams) posterView
                .getLayoutParams();
        posterParams.width = Util.dipToPixel2(getContext(), 187);
        posterParams.height = Util.dipToPixel2(getContext(), 250);
        defaultBg.setCornerRadius(Util.dipToPixel2(getContext(), 4));
        RelativeLayout.LayoutParams qrLayoutParams = (RelativeLayout.LayoutParams) qrLayout
                .getLayoutParams();
        qrLayoutParams.width = Util.dipToPixel2(getContext(), 130);
        qrLayoutParams.height = Util.dipToPixel2(getContext(), 130);
        qrLayoutParams.bottomMargin = Util.dipToPixel2(getContext(), 20);
        FrameLayout.LayoutParams qrImageParams = (FrameLayout.LayoutParams) qrImage
                .getLayoutParams();
        qrImageParams.width = Util.dipToPixel2(getContext(), 90);
        qrImageParams.height = Util.dipToPixel2(getContext(), 90);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView
                .getLayoutParams();
        titleParams.topMargin = Util.dipToPixel2(getContext(), 30);

        RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton
                .getLayoutParams();
        closeParams.topMargin = Util.dipToPixel2(getContext(), 5);
        closeParams.rightMargin = Util.dipToPixel2(getContext(), 5);

        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareButton
                .getLayoutParams();
        shareParams.width = Util.dipToPixel2(getContext(), 187);
        shareParams.height = Util.dipToPixel2(getContext(), 36);
        shareParams.topMargin = Util.dipToPixel2(getContext(), 10);

        RelativeLayout.LayoutParams failParams = (RelativeLayout.LayoutParams) failView
                .getLayoutParams();
        failParams.topMargin = Util.dipToPixel2(getContext(), 30);
        failParams.bottomMargin = Util.dipToPixel2(getContext(), 30);
        failParams.leftMargin = Util.dipToPixel2(getContext(), 20);
        failParams.rightMargin = Util.dipToPixel2(getContext(), 20);
    }

    /**
     * Hides every QR-card piece and clears the poster background so only the page shows. This is
     * the only state that logs a successful exposure.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        defaultBg.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        failView.setVisibility(View.GONE);
        posterView.setBackgroundDrawable(null);
        shareButton.setEnabled(true);
        sendExposeEvent(true);
    }

    /**
     * The title falls back to the scan prompt string when none was given. The QR bitmap is
     * generated at 134 dp square and scaled into the image view, which is 150 dp or 90 dp
     * depending on the layout.
     */
    private void showQrPoster() {
        webView.setVisibility(View.GONE);
        defaultBg.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        failView.setVisibility(View.GONE);
        posterView.setBackgroundDrawable(null);
        titleView.setText(TextUtils.isEmpty(posterTitle) ?
                getContext().getString(R.string.text_share_scan) :
                posterTitle);
        int width = Util.dipToPixel2(getContext(), 134);
        int height = Util.dipToPixel2(getContext(), 134);
        Bitmap bitmap = K12Rely.generateQRImage(qrContent, width, height);
        qrImage.setImageBitmap(bitmap);
        shareButton.setEnabled(true);
        sendExposeEvent(false);
    }

    /**
     * Disables save so a blank poster cannot be saved. The background is left as is; the fail-view
     * click restores it before retrying.
     */
    private void showLoadFailState() {
        webView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        defaultBg.setVisibility(View.GONE);
        qrLayout.setVisibility(View.GONE);
        failView.setVisibility(View.VISIBLE);
        shareButton.setEnabled(false);
        sendExposeEvent(false);
    }

    /**
     * Captures the poster view with 8 dp rounded corners and passes it to ImageSaver. On
     * OutOfMemoryError the partial bitmap is recycled and a GC is requested. Any failure is only
     * logged, with no message to the user.
     */
    private void saveQrPoster() {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapLoader
                    .getRoundedViewBitmap(posterView, Util.dipToPixel2(PluginRely.getAppContext(), 8));
            ImageSaver.saveImage(getContext(), bitmap);
        } catch (OutOfMemoryError e) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
            LOG.e(e);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public int getDialogGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    public void show() {
        super.show();
        sendInviteClickEvent();
    }

    /**
     * All three values must be stored before refreshLayout, which reads them to pick the state.
     */
    public void setPosterData(String url, String title, String content) {
        webUrl = url;
        posterTitle = title;
        qrContent = content;
        refreshLayout();
    }

    /**
     * Package-level static entry points that the anonymous web view listener calls to reach the
     * private state methods.
     */
    static void showWebViewStatic(PosterShareDialog dialog) {
        dialog.showWebView();
    }

    static void refreshPosterStatic(PosterShareDialog dialog) {
        dialog.updatePosterState();
    }

    /**
     * Empty QR content means the poster cannot be drawn, so the failure state is shown instead.
     */
    private void updatePosterState() {
        if (TextUtils.isEmpty(qrContent)) {
            showLoadFailState();
        } else {
            showQrPoster();
        }
    }
}
