/*
 * Wraps a web view in a swipe-refresh layout and uses the refresh spinner as the page-loading
 * indicator. Web view events arrive in onWebViewEvent, which turns the spinner on or off, shows or
 * schedules removal of an error overlay, calls the page-finish listener and then forwards the
 * event to the outer listener. URL loads are handed to an optional UrlLoadListener. The error view
 * is inflated once, added as an extra child on failure and removed after a short delay on request.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;
import com.torbedor.read.edu.R;

public class ProgressWebView extends NumbSwipeRefreshLayout implements OnWebViewEventListener, CustomWebView.UrlLoadProcessor, OnThemeChangedListener
{
    private Context                 context;
    /**
     * When false, load-start events do not show the spinner; handleBack turns it back on.
     */
    public boolean                  shouldShowProgressBar;
    
    public CustomWebView            webView;
    /**
     * Inflated on first error by initErrorPage and reused for later errors.
     */
    public View                     errorView    = null;
    private OnWebViewEventListener  webListener;

    private UrlLoadListener         loadUrlProcesser;
    private PageFinishListener      pageFinishListener;
    
    /**
     * Posted rather than run directly so the spinner stops on the UI thread, optionally after a
     * delay.
     */
    private Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };
    
    /**
     * The web view's parent is this layout; more than two children, counting the web view and the
     * layout's own spinner child, means the error view is attached.
     */
    private Runnable removeErrorPageRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup == null) {
                return;
            }
            if (viewGroup.getChildCount() > 2) {
                viewGroup.removeView(errorView);
            }
            viewGroup.postInvalidate();
        }
    };

    public interface PageFinishListener {
        void onPageFinish();
    }

    /**
     * initWebView must run first because every later step uses webView.
     */
    private void init()
    {
        initWebView();
        shouldShowProgressBar = true;

        setSwipeableChildren(webView);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setShowImage(true);
        // Passes this layout, which implements the web view event listener interface.
        webView.init(this);
    }
    
    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return this;
    }
    
    public void enableRefresh() {
        setEnabled(true);
    }
    
    /**
     * A back press while the spinner is showing only stops the spinner; otherwise it goes back in
     * the web history when allowed and re-enables the spinner, and false tells the caller to
     * handle back itself.
     */
    public boolean handleBack() {
    	if(isRefreshing()) {
        	setRefreshing(false);
        	return true;
        } else if(!webView.isRemoveCurrPage() && webView.back()) {
            setShouldShowProgressBar(true);
            return true;
        }
    	return false;
	}

    /**
     * Removal waits 200 ms; showErrorPage cancels a pending removal, so an error reported within
     * that window keeps the overlay.
     */
    public void scheduleRemoveErrorPage() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(removeErrorPageRunnable, 200);
        }
    }
    
    public void disableRefresh() {
        setEnabled(false);
    }

    /**
     * Returns true only when a running spinner was stopped; exceptions are swallowed and give
     * false.
     */
    public boolean stopLoadingAndRefresh() {
        if (webView == null) {
            return false;
        }
        try {
            webView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Does nothing if the view already exists; both the retry image and the retry button stop and
     * reload the page.
     */
    public void initErrorPage() {
        if (errorView == null) {
            errorView = View.inflate(context, R.layout.online_error, null);

            OnClickListener clickLisntener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                    webView.reload();
                }
            };
            try {
                View iv = errorView.findViewById(R.id.online_error_img_retry);
                View btn = errorView.findViewById(R.id.online_error_btn_retry);
                btn.setOnClickListener(clickLisntener);
                iv.setOnClickListener(clickLisntener);
            } catch (Throwable e) {
                LOG.e("initErrorPage", e);
            }
        }
    }

	public void initWebView() {
        setColorSchemeResources(R.color.color_common_text_accent);
        try {
            webView =  new CustomNestWebView(context);
        } catch (Throwable e) {
            webView = new CustomNestWebView(context);
        }
        FrameLayout.LayoutParams RenderParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(webView, RenderParam);
        // URL loads from the web view are routed to shouldOverrideUrl.
        webView.setLoadUrlProcesser(this);
    }
    
    public void loadPageUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Clamps the parent's ordering so the returned index never exceeds the last child.
     */
    public int getChildDrawingOrder(int childCount, int index) {
        return Math.min(super.getChildDrawingOrder(childCount, index), childCount - 1);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    /**
     * Cancels any pending removal first, then returns early if the overlay is already attached;
     * detaching from a previous parent lets the same view be added again.
     */
    public void showErrorPage() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(removeErrorPageRunnable);
        }
        if (getChildCount() > 2) {
            return;
        }
        initErrorPage();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
        addView(errorView, params);

    }
    
    public void clearPage() {
		webView.stopLoading();
		webView.clearView();
	}
    
    /**
     * Sizes the error overlay to the full measured area of this layout.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (errorView != null) {
            errorView.measure(widthMeasureSpec, heightMeasureSpec);
            errorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));

    }

    /**
     * Event 8 or 1 starts the spinner, 7 carries a percent, 0 and 3 stop the spinner, 0 also shows
     * the error page, 3 calls the page-finish listener, 5 only stops the spinner and 6 schedules
     * error removal.
     */
    @Override
    public void onWebViewEvent(CustomWebView mView, int eventType, Object data) {
        switch (eventType) {
            case 8:
                if (shouldShowProgressBar && !isRefreshing()) {
                    setRefreshing(true);
                }
                break;
            case 1:
                if (shouldShowProgressBar && !isRefreshing()) {
                    setRefreshing(true);
                }
                break;
            case 7:
                // data is expected to be an Integer for this event; at 100 or more the spinner
                // stops after 500 ms.
                int precent = (Integer) data;
                if (precent >= 100) {
                    postDelayed(stopRefreshRunnable,500);
                }
                break;
            case 0:
                // The static flag is consumed once: it is reset and the web history is cleared.
                if(ActivityOnline.sDisableExitAnim) {
                	ActivityOnline.sDisableExitAnim = false;
                	webView.clearHistory();
                }
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                showErrorPage();
                break;
            case 3:
            	if(ActivityOnline.sDisableExitAnim) {
                	ActivityOnline.sDisableExitAnim = false;
                	webView.clearHistory();
                }
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                if (pageFinishListener != null) {
                    pageFinishListener.onPageFinish();
                }
                break;
            case 5:
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                break;
            case 6:
                scheduleRemoveErrorPage();
                break;
        }
        // Every event, including codes not handled above, is forwarded after the internal
        // handling.
        if(webListener != null) {
            webListener.onWebViewEvent(mView, eventType, data);
        }
    }
    
    @Override
    public boolean shouldOverrideUrl(CustomWebView view, String url) {
        if (loadUrlProcesser != null) {
            return loadUrlProcesser.shouldOverrideUrl(this, url);
        }
        return false;
    }

    public void setCacheMode(int mode) {
        webView.setCacheMode(mode);
    }
    
    public void setLoadUrlProcesser(UrlLoadListener loadUrlProcesser) {
        this.loadUrlProcesser = loadUrlProcesser;
    }
    
    public void setOnWebPageLoadFinishListener(PageFinishListener listener){
        this.pageFinishListener = listener;
    }
    
    /** Stops the spinner now; later page loads may show it again. */
    public void hideProgress() {
        if (isRefreshing()) {
            setRefreshing(false);
        }
    }

    /** Stops the spinner and keeps it off for later page loads. */
    public void disableProgress() {
        shouldShowProgressBar = false;
        hideProgress();
    }

    public void setShouldShowProgressBar(boolean shouldShowProgressBar) {
        this.shouldShowProgressBar = shouldShowProgressBar;
    }
    
    public void setWebListener(OnWebViewEventListener mWebListener) {
        this.webListener = mWebListener;
    }
    
    public interface UrlLoadListener {
        public boolean shouldOverrideUrl(ProgressWebView updateView, String url);
    }
}
