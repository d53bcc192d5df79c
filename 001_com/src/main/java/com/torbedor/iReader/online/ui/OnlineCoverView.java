/*
 * Builds a vertical page: an optional toolbar with a back icon and an audio-play indicator on top,
 * then a web view filling the rest. The page reports toolbar actions to a
 * CoverViewOperationListener. It takes the web page's title as its own when an event of type 4
 * arrives. A divider line is laid out under the toolbar in onLayout and drawn over the children in
 * dispatchDraw. Most web view settings are passed straight to the inner ProgressWebView.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

public class OnlineCoverView extends LinearLayout implements OnWebViewEventListener {

    private CoverViewOperationListener listener;

    /**
     * Single-bit values 1, 2, 4, 8, 16 and 32; the leading zeros in the hex literals do not change
     * them.
     */
    public static final int FLAG_1 = 0x00000000000000001;
    public static final int FLAG_2 = 0x00000000000000002;
    public static final int FLAG_4 = 0x00000000000000004;
    public static final int FLAG_8 = 0x00000000000000008;
    public static final int FLAG_16 = 0x00000000000000010;
    public static final int FLAG_32 = 0x00000000000000020;

    private ZYToolbar titleBar;

    private ProgressWebView webView;

    private ImageMenu imageMenu;

    private Drawable divider;

    private int shadowHeight, homeIconVisibility = View.VISIBLE;

    private MenuItem backMenuItem;

    private boolean titleShadowVisible = true;

    private PlayTrendsView menuAudioView;

    public OnlineCoverView(Context context, boolean isShowToolbar) {
        super(context);
        // Must be assigned before initLayout, which uses it to build the web view.
        this.context = context;
        initLayout(isShowToolbar);
    }
    
    private void setupToolbar(boolean isShowToolbar){
        if(isShowToolbar){
            titleBar = new ZYToolbar(getContext());
            titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
            titleBar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height)));
            menuAudioView = new PlayTrendsView(getContext());
            menuAudioView.setDefaultPadding();
            titleBar.addMenuView(menuAudioView);
            titleBar.setNavigationOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Sends flag 1, the same value as FLAG_1, with no data; nothing happens if no
                    // listener is set.
                    if (getListener(OnlineCoverView.this) != null) getListener(OnlineCoverView.this).onOperation(OnlineCoverView.this, 1, null);
                }
            });
            // Index 0 keeps the toolbar above the web view in the vertical layout.
            addView(titleBar, 0);
            divider = getResources().getDrawable(R.drawable.drawable_common_divide_line_horiz);
            // Height of the divider drawn under the toolbar; left at 0 when there is no toolbar.
            shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }
    
    /**
     * Returns null until setCoverViewOperationListener is called.
     */
    public static CoverViewOperationListener getListener(OnlineCoverView coverView){
        return coverView.listener;
    }
    
    public void loadUrl(String url){
        webView.loadPageUrl(url);
    }

    /**
     * Stops the animation, unregisters the view from AudioPlayEntryUtils and detaches it. The
     * field is then cleared, so later calls do nothing and getMenuAudioView returns null.
     */
    public void removeMenuAudioView(){
        if(menuAudioView != null){
            menuAudioView.endAnim();
            menuAudioView.setVisibility(View.GONE);
            AudioPlayEntryUtils.removeView(menuAudioView);
            titleBar.removeView(menuAudioView);
            menuAudioView = null;
        }
    }
    
    /**
     * Needs the toolbar, which exists only when the view was built with isShowToolbar true.
     */
    public void showNavigationIcon(){
        if(titleBar.getNavigationIcon() != null){
            titleBar.getNavigationIcon().setVisible(true, true);
        }
    }
    
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the line lies over the top edge of the web view.
        if (titleBar != null && titleBar.getVisibility() == View.VISIBLE && titleShadowVisible && divider != null) divider.draw(canvas);
    }

    public PlayTrendsView getMenuAudioView() {
        return menuAudioView;
    }

    public ProgressWebView getProgressWebView(){
        return webView;
    }
    
    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    public void initLayout(boolean isShowToolbar) {
        setOrientation(LinearLayout.VERTICAL);
        setupToolbar(isShowToolbar);
        setBackgroundColor(Color.WHITE);
        // The ProgressWebView field holds a NestedScrollWebView, so the page can take part in
        // nested scrolling.
        webView = new NestedScrollWebView(context);
        webView.setWebListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        addView(webView);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The divider spans the full width, starting at the toolbar's bottom edge and running
        // shadowHeight pixels down.
        if (titleBar != null && divider != null) divider.setBounds(0, titleBar.getMeasuredHeight(), getMeasuredWidth(), titleBar.getMeasuredHeight() + shadowHeight);
    }
    
    @Override
    public void onWebViewEvent(CustomWebView view, int type, Object data) {
        switch (type) {
            case 4:
                // Type 4 carries the page title as a String.
                String title = (String) data;
                // Empty titles, and titles containing the fixed host string, leave the current
                // toolbar title unchanged.
                if(titleBar != null && !TextUtils.isEmpty(title) && !title.contains("torbedor.com"))
                    titleBar.setTitle(title);
                break;
            default:
                break;
        }
    }

    public void setBackIconVisiable(int visiable){
        if(titleBar.getNavigationIcon() != null){
            // Only VISIBLE shows the icon; INVISIBLE and GONE both hide it. Like
            // showNavigationIcon, it needs the toolbar to exist.
            titleBar.getNavigationIcon().setVisible(visiable == VISIBLE, true);
        }
    }
    
    public void setCoverViewOperationListener(CoverViewOperationListener listener) {
        this.listener = listener;
    }

    public void setHomeIconVisiable(int visiable){
        // Stored even when no back menu item exists yet, and applied to it when one does.
        homeIconVisibility = visiable;
        if(backMenuItem != null)
            backMenuItem.setVisible(visiable == VISIBLE);
    }
    
    /**
     * 监听内部webView 加载url的回调事件
     */
    public void setLoadUrlProcesser(ProgressWebView.UrlLoadListener onLoadUrlListener) {
        webView.setLoadUrlProcesser(onLoadUrlListener);
    }
    
    /**
     * 确定是否显示web 加载进度条
     * @param isShow
     */
    public void setShouldShowProgressBar(boolean isShow){
        webView.setShouldShowProgressBar(isShow);
    }

    public void setTitleShadowVisible(boolean visible) {
        this.titleShadowVisible = visible;
        // Redraws so dispatchDraw picks up the new divider setting.
        invalidate();
    }
    
    public void setWebViewCacheMode(int mode){
        webView.setCacheMode(mode);
    }
    
    /**
     * Set by every constructor before initLayout reads it.
     */
    private Context context;
    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The inflation constructors always create the toolbar.
        initLayout(true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout(true);
    }
    
    public interface CoverViewOperationListener {
        public void onOperation(OnlineCoverView onlineCoverView, int flag, Object obj);
    }

}
