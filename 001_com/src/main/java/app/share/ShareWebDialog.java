/*
 * Shows a share page in a CustomWebView inside a 3:4 frame sized from the screen height. The page
 * address is either passed in or built from the book id, and the page gets a JavaScript bridge to
 * native actions. Web view events 0 and 6 add and remove an error panel over the web view, and
 * tapping that panel reloads the page. notifyShareStatus sends a share result back into the page,
 * and the back key goes back in the web view and closes the dialog.
 */
package app.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.wxapi.WXEntryActivity;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ShareWebDialog extends Dialog {

    public View errorView;
    public CustomWebView webView;
    public ImageView closeButton;
    public String shareUrl;
    public String bookId;
    public OnShareSuccessListener shareSuccessListener;

    /**
     * Without a URL, loadShareUrl builds the address from bookId.
     */
    public ShareWebDialog(Context context, String bookId, OnShareSuccessListener listener) {
        this(context, null, bookId, listener);
    }

    public ShareWebDialog(Context context, String shareUrl, String bookId, OnShareSuccessListener listener) {
        super(context, R.style.dialog_default);
        this.shareUrl = shareUrl;
        this.bookId = bookId;
        this.shareSuccessListener = listener;
        initView(context);
    }

    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
    }

    private OnWebViewEventListener createWebViewListener() {
        return new OnWebViewEventListener() {

            @Override
            public void onWebViewEvent(CustomWebView view, int what, Object extList) {
                // Only events 0 and 6 are acted on; all others are ignored.
                switch (what) {
                    case 0:
                        showErrorView(ShareWebDialog.this);
                        break;
                    case 6:
                        hideErrorView(ShareWebDialog.this);
                        break;
                    default:
                        break;
                }
            }

        };
    }

    private void removeErrorView() {
        // Nothing happens when the panel was never attached.
        if (errorView != null && errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
    }

    private void createErrorView() {
        // Created once and reused; a click on it stops the current load and reloads the same page.
        if (errorView == null) {
            errorView = View.inflate(getContext(), R.layout.online_error, null);
            errorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                    webView.reload();
                }
            });
        }
    }

    @SuppressLint("JavascriptInterface")
    private void addJavascriptBridge() {
        JavascriptAction action = new JavascriptAction(webView);
        // The page reaches native actions through the name "TorbeDorJS".
        webView.addJavascriptInterface(action, "TorbeDorJS");
    }

    private void loadShareUrl() {
        // A passed-in URL takes precedence. Only an empty URL with a non-empty book id gets a
        // built address, with the common app parameters appended.
        if (TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(bookId)) {
            shareUrl = URL.URL_SHARE_WEBVIEW + "&bid=" + bookId;
            shareUrl = PluginRely.appendURLParam(shareUrl);
        }

        // History is cleared first, so back navigation cannot return to pages from before this
        // load.
        webView.clearHistory();
        webView.loadUrl(shareUrl);
    }

    private void addErrorView() {
        createErrorView();
        // The panel is 300x400dp and goes into the web view's own parent; if the web view is
        // detached, nothing is shown.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Util.dipToPixel(getContext(), 300),
                Util.dipToPixel(getContext(), 400));
        ViewGroup webViewParent = (ViewGroup) webView.getParent();
        if (webViewParent == null)
            return;
        // Detached from any earlier parent first, because a view can have only one parent.
        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
        webViewParent.addView(errorView, lp);
    }

    public void initView(Context context) {

        View dialogContainer = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);

        // This is the height left below the status bar, capped at 450dp in portrait. For example,
        // 1860px left with 450dp equal to 1350px gives 1350, so contentWidth is 900.
        int screenHeight = DeviceInfor.DisplayHeight(context) - Util.getStatusBarHeight();
        int screenWidth = DeviceInfor.DisplayWidth(context);

        //强制宽高比
        if (screenHeight > screenWidth) {
            int maxValue = Util.dipToPixel(context, 450);
            screenHeight = Math.min(maxValue, screenHeight);
        }
        int contentWidth = (int) (2.0 * screenHeight / 3);

        // display
        setContentView(dialogContainer);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.gravity = Gravity.CENTER;
        getWindow().setAttributes(lpWindow);
        setCanceledOnTouchOutside(false);

        // closeButton
        closeButton = (ImageView) dialogContainer.findViewById(R.id.detail_share_close);
        LinearLayout.LayoutParams lpCloseView = (LinearLayout.LayoutParams) closeButton
                .getLayoutParams();
        // The close button scales with height at 30px per 450px, so a height of 1350 gives a 90px
        // button with a 60px top margin.
        lpCloseView.width = 30 * screenHeight / 450;
        lpCloseView.height = lpCloseView.width;
        lpCloseView.topMargin = 2 * lpCloseView.width / 3;
        closeButton.setLayoutParams(lpCloseView);
        closeButton.setOnClickListener(createCloseListener());
        // In night mode the icon is tinted; otherwise any tint is removed.
        if (PluginRely.getEnableNight()) {
            closeButton.setColorFilter(getContext().getResources().getColor(R.color.color_99_000000));
        } else {
            closeButton.clearColorFilter();
        }

        // webView
        webView = (CustomWebView) dialogContainer.findViewById(R.id.web_view);
        ViewGroup.LayoutParams lpWebView = webView.getLayoutParams();
        lpWebView.width = contentWidth;
        // The height is 4/3 of the width, so a width of 900 gives 1200, which is 8/9 of the capped
        // height.
        lpWebView.height = lpWebView.width * 4 / 3;
        webView.setLayoutParams(lpWebView);
        webView.init(createWebViewListener());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInDialog(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only. On Back it returns false while the current activity is
                // WXEntryActivity, leaving the key unconsumed; otherwise it goes back one page and
                // closes the dialog.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Activity activity = APP.getCurrActivity();
                            if (activity != null && activity instanceof WXEntryActivity)
                                return false;

                            webView.goBack();
                            dismiss();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // The bridge is added and the page loaded last, after the web view has been initialised
        // and sized.
        addJavascriptBridge();

        loadShareUrl();
    }

    public static void showErrorView(ShareWebDialog dialog) {
        dialog.addErrorView();
    }

    public static void hideErrorView(ShareWebDialog dialog) {
        dialog.removeErrorView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void notifyShareStatus(final int status) {
        // Posted to the UI thread because a web view must be called there; Share's stored status
        // is set to Integer.MIN_VALUE before the page is told.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
                try {
                    // For status 1 the page runs client_share_status(1); any error from the call
                    // is only logged.
                    webView.loadUrl("javascript:client_share_status(" + status + ")");
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same Back handling as the web view key listener, but without the WXEntryActivity check;
        // other keys go to Dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                webView.goBack();
                dismiss();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }
}
