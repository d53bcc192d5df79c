/*
 * Shows a share page in a CustomWebView inside a centred dialog sized from the screen, with a
 * close button and an error overlay. The constructor stores url, bid and the listener, then runs
 * initView. initView sizes the views, wires the close, key and web-view event listeners, registers
 * the TorbeDorJS interface and loads the page. Web-view events add or remove the error overlay,
 * and clicking the overlay reloads the page. setJsCallbackStatus reports a share result back to
 * the page by calling its client_share_status function from a posted runnable.
 */
package com.torbedor.iReader.Platform.Share;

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
    private ImageView closeButton;
    private CustomWebView webView;
    private String url;
    private View errorView;
    private String bid;
    private OnShareSuccessListener shareSuccessListener;

    /**
     * Passes a null url, so the page address is built from bid.
     */
    public ShareWebDialog(Context context, String bid, OnShareSuccessListener lis) {
        this(context, null, bid, lis);
    }

    private void removeErrorView() {
        if (errorView != null && errorView.getParent() != null)
            ((ViewGroup) errorView.getParent()).removeView(errorView);
    }

    /**
     * Created once and reused; a click stops any load in progress and then reloads the current
     * page.
     */
    private void createErrorView() {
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
    private void addJsInterface() {
        JavascriptAction jsa = new JavascriptAction(webView);
        webView.addJavascriptInterface(jsa, "TorbeDorJS");
    }

    /**
     * An explicit url wins. Only when it is empty and bid is set is the address built: bid "42"
     * gives URL_SHARE_WEBVIEW + "&bid=42", to which appendURLParam then adds its parameters.
     */
    private void loadShareUrl() {
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(bid)) {
            url = URL.URL_SHARE_WEBVIEW + "&bid=" + bid;
            url = PluginRely.appendURLParam(url);
        }
        webView.clearHistory();
        webView.loadUrl(url);
    }

    /**
     * The overlay is 300×400 dp and goes into the web view's parent. It is first detached from any
     * earlier parent, because a view that already has a parent cannot be added again; if the web
     * view has no parent, nothing is shown.
     */
    private void addErrorView() {
        createErrorView();
        FrameLayout.LayoutParams avLp = new FrameLayout.LayoutParams(Util.dipToPixel(
                getContext(), 300), Util.dipToPixel(getContext(), 400));
        ViewGroup pview = (ViewGroup) webView.getParent();
        if (pview == null)
            return;

        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
        pview.addView(errorView, avLp);
    }

    private View.OnClickListener getCloseListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareWebDialog.this.dismiss();
            }
        };
    }

    private OnWebViewEventListener getEventListener() {
        return new OnWebViewEventListener() {
            @Override
            public void onWebViewEvent(CustomWebView view, int event, Object Data) {
                // Event 0 shows the error overlay and event 6 removes it; every other event is
                // ignored.
                switch (event) {
                case 0:
                    addErrorView();
                    break;
                case 6:
                    removeErrorView();
                    break;
                default:
                    break;
                }
            }
        };
    }

    public void initView(Context context) {
        @SuppressLint("InflateParams")
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        // Width starts as the display height minus the status bar, and is capped at 450 dp when
        // that exceeds the display width. Example: height 1920, status bar 60 and width 1080 give
        // 1860, which is capped to 1350 if 450 dp is 1350 px. The web view is then 900×1200, and
        // the close button is 90 px with a 60 px top margin.
        int pxWidth = DeviceInfor.DisplayHeight(context) - Util.getStatusBarHeight();
        if(pxWidth > DeviceInfor.DisplayWidth(context))
            pxWidth = Math.min(Util.dipToPixel(context, 450), pxWidth);
        int pxWebWidth = (int)(pxWidth * 2.0 / 3.0);
        setContentView(content);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);

        closeButton = (ImageView)content.findViewById(R.id.detail_share_close);
        LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
        imglp.width = imglp.height = pxWidth * 30 / 450;
        imglp.topMargin = imglp.height * 2 / 3;
        closeButton.setLayoutParams(imglp);
        closeButton.setOnClickListener(getCloseListener());
        // In night mode the close icon gets a tint; otherwise any earlier tint is cleared.
        if (PluginRely.getEnableNight()) {
            closeButton.setColorFilter(getContext().getResources().getColor(R.color.color_99_000000));
        }else{
            closeButton.clearColorFilter();
        }

        webView = (CustomWebView) content.findViewById(R.id.web_view);
        
        ViewGroup.LayoutParams imgLp = webView.getLayoutParams();
        imgLp.width = pxWebWidth;
        imgLp.height = pxWebWidth * 4 / 3;
        webView.setLayoutParams(imgLp);
        webView.init(getEventListener());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setInDialog(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key release calls goBack and dismisses the dialog. When the current
                // activity is WXEntryActivity, the key is instead left unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Activity act = APP.getCurrActivity();
                    if (act != null && act instanceof WXEntryActivity) {
                        return false;
                    }
                    webView.goBack();
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // The JS interface is registered before the first load, so the page can reach TorbeDorJS
        // as soon as it runs.
        addJsInterface();
        loadShareUrl();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The dialog's own back handler does the same on key down, without the WXEntryActivity
     * exception.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            webView.goBack();
            dismiss();
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The work is posted rather than run at once. It resets Share's status to Integer.MIN_VALUE
     * and then calls the page function, so status 1 loads "javascript:client_share_status(1)". Any
     * error from the web view is logged and swallowed.
     */
    public void setJsCallbackStatus(final int status) {
        IreaderApplication.getInstance().post(new Runnable() {
            
            @Override
            public void run() {
                Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
                try {
                    webView.loadUrl("javascript:client_share_status(" + status + ")");
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        });
    }

    public ShareWebDialog(Context context, String url, String bid, OnShareSuccessListener lis) {
        super(context, R.style.dialog_default);
        this.url = url;
        this.bid = bid;
        this.shareSuccessListener = lis;
        initView(context);
    }
}
