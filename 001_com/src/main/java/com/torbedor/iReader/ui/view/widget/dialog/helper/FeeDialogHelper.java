/*
 * Builds the body of a payment dialog around a WebFragment that is driven by hand, without a
 * FragmentManager, and supplies the listeners that a ZYDialog installs. The constructor inflates
 * the layout and runs the fragment's lifecycle calls. onBeforeShow then loads either the HTML
 * given at construction or the current FeeTask from AutoOrderFeeManager, and dismisses the dialog
 * if neither exists. The X button, the back key on the first page and a missing fee each report
 * feeUrl to OnFeeCancelListener before dismissing, and the dismiss listener destroys the fragment.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYShowListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;

import app.core.ActivityFrameLayout;
import app.core.AutoOrderFeeManager;
import app.core.StringUtil;
import app.core.UserUrlHelper;

/**
 * 充值弹框容器
 */
public class FeeDialogHelper {
    /**
     * Held weakly so the helper does not keep the activity alive. If the activity is already
     * cleared, initView builds nothing and rootView stays null.
     */
    private final WeakReference<Activity> activityRef;
    private String feeUrl;      // 购买费用地址
    private String feeHtml;     // 费用html
    private String feeBaseUrl;  // baseUrl
    private OnFeeCancelListener cancelListener;// 取消接口回调
    private CustomWebView webView;
    private WebFragment webFragment;
    private ViewGroup rootView;
    private TextView orderTitleView;

    /**
     * Event 4 carries the order name as a String, which is shown in orderTitleView; other events
     * are ignored.
     */
    private OnWebViewEventListener webViewEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView v, int what, Object why) {
            if (what == 4) {
                String title = (String) why;//订单名
                orderTitleView.setText(title);
            }
        }
    };


    public interface OnFeeCancelListener {
        void onCancel(String url);
    }

    public static FeeDialogHelper newInstance(Activity activity,
                                              OnFeeCancelListener listener) {
        return new FeeDialogHelper(activity, listener);
    }

    public static FeeDialogHelper newInstance(Activity activity, String feeUrl,
                                              String feeHtml, String feeBaseUrl, OnFeeCancelListener listener) {
        return new FeeDialogHelper(activity, feeUrl, feeHtml, feeBaseUrl,
                listener);
    }

    private FeeDialogHelper(Activity activity,
                            String feeUrl, String feeHtml, String feeBaseUrl,
                            OnFeeCancelListener cancelListener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.cancelListener = cancelListener;
        this.feeHtml = feeHtml;
        this.feeUrl = feeUrl;
        this.feeBaseUrl = feeBaseUrl;
        initView();
    }

    /**
     * Sets the fee fields to empty strings, so onBeforeShow always falls back to the current
     * FeeTask.
     */
    private FeeDialogHelper(Activity activity, OnFeeCancelListener l) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.cancelListener = l;
        this.feeHtml = "";
        this.feeUrl = "";
        this.feeBaseUrl = "";
        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        if (activityRef != null && activityRef.get() != null) {
            LayoutInflater inflater = LayoutInflater.from(activityRef.get());
            // Inflated without a parent; the fragment's view is added later into online_layout
            // inside it.
            rootView = (ViewGroup) inflater.inflate(R.layout.online, null);
            rootView.findViewById(R.id.online_title).setVisibility(View.VISIBLE);
            // Calls onAttach, onCreate, onCreateView, onViewCreated and onActivityCreated in that
            // order in place of a FragmentManager. getWebView, getTitleBar and getProgressWebView
            // are used only after these calls.
            webFragment = new WebFragment();
            webFragment.onAttach(activityRef.get());
            webFragment.onCreate(null);
            View view = webFragment.onCreateView(inflater, rootView, null);
            // 用一层容器包装Fragment的根视图
            ViewGroup container = ActivityFrameLayout.wrapView(view);
            // The wrapper, not the raw fragment view, is stored as the fragment's mView, so the
            // fragment and online_layout share the same container.
            Util.setField(webFragment, "mView", container);
            webFragment.onViewCreated(container, null);
            webFragment.onActivityCreated(null);
            orderTitleView = (TextView) rootView.findViewById(R.id.tv_order_title);
            // Tags the close button for ZYDialog so that its clicks reach the listener from
            // getZYClickListener.
            ZYDialog.setTagOnZYClick(rootView.findViewById(R.id.online_fee_x));
            webFragment.getWebView().init(webViewEventListener);
            webFragment.getTitleBar().setVisibility(View.GONE);
            webFragment.getProgressWebView().hideProgress();
            webView = webFragment.getWebView();
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.online_layout);
            layout.addView(container);
        }
    }

    /**
     * Gives the hand-driven fragment its onDestroy when the dialog closes. webView is cleared
     * together with the fragment.
     */
    public DialogInterface.OnDismissListener getDismissListener() {

        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // fragment形式下的销毁
                if (webFragment != null) {
                    webView = null;
                    webFragment.onDestroy();
                    webFragment = null;
                }
            }
        };

    }

    public ViewGroup getRootView() {

        return rootView;
    }

    public OnZYClickListener getZYClickListener() {

        return new OnZYClickListener() {

            @Override
            public void onClick(ZYDialog dialog, View ele) {
                if (ele.getId() == R.id.online_fee_x) {
                    if (cancelListener != null)
                        cancelListener.onCancel(feeUrl);
                    dialog.dismiss();
                }
            }
        };
    }

    public OnZYKeyListener getZYKeyDownListener() {

        return new OnZYKeyListener() {

            @Override
            public boolean onKeyCallback(ZYDialog dialog, int keyCode,
                                         KeyEvent event) {
                // Only key-down events are handled. Back steps back in the page history, or on the
                // first page cancels and dismisses. Volume keys are consumed, and every other key
                // returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:// 返回键的操作
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                if (cancelListener != null) {
                                    cancelListener.onCancel(feeUrl);
                                }
                                dialog.dismiss();
                            }

                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            return true;
                    }
                }

                return false;
            }
        };

    }

    public OnZYShowListener getZYShowListener() {

        return new OnZYShowListener() {

            @Override
            public void onAfterShow(ZYDialog dialog) {

            }

            @Override
            public void onBeforeShow(ZYDialog dialog) {


                final FeeTask fee = AutoOrderFeeManager.getInstance()
                        .getCurrFee();

                // A non-empty feeUrl selects the HTML given at construction. Its base URL comes
                // from feeBaseUrl with the app parameters appended and then resolved, and the raw
                // feeBaseUrl is passed as the last argument.
                if (!StringUtil.isEmpty(feeUrl)) {
                    String tmp = UserUrlHelper.resolveUrl(URL.appendURLParam(feeBaseUrl));
                    webView.loadDataWithBaseURL(tmp, feeHtml,
                            "text/html", "utf-8", feeBaseUrl);

                } else {
                    // Without a given URL, the FeeTask from AutoOrderFeeManager supplies both the
                    // HTML and the URL. With no task either, the dialog is cancelled and dismissed
                    // during onBeforeShow.
                    if (fee != null) {
                        String tmp = UserUrlHelper.resolveUrl(URL.appendURLParam(fee
                                .getFeeUrl()));
                        webView.loadDataWithBaseURL(tmp, fee.getFeeInfo(),
                                "text/html", "utf-8", fee.getFeeUrl());
                    } else {
                        if (cancelListener != null) {
                            cancelListener.onCancel(feeUrl);
                        }
                        dialog.dismiss();
                    }
                }

            }
        };


    }

    /**
     * Static accessors let outside code read the private fields. The setters below return the
     * value they assign.
     */
    public static TextView getOrderTitleView(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.orderTitleView;
    }

    public static String getFeeHtml(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.feeHtml;
    }

    public static String getFeeBaseUrl(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.feeBaseUrl;
    }

    public static OnFeeCancelListener getCancelListener(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.cancelListener;
    }

    public static CustomWebView getWebView(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.webView;
    }

    public static CustomWebView setWebView(FeeDialogHelper feeDialogHelper, CustomWebView webView) {
        return feeDialogHelper.webView = webView;
    }

    public static WebFragment setWebFragment(FeeDialogHelper FeeDialogHelper, WebFragment webFragment) {
        return FeeDialogHelper.webFragment = webFragment;
    }

    public static WebFragment getWebFragment(FeeDialogHelper FeeDialogHelper) {
        return FeeDialogHelper.webFragment;
    }

    public static String getFeeUrl(FeeDialogHelper feeDialogHelper) {
        return feeDialogHelper.feeUrl;
    }
}
