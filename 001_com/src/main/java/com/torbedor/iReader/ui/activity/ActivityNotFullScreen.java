/*
 * Shows one content fragment under a small title bar with a close button, and pushes that title
 * bar down the screen over a transparent root view. The intent picks the fragment: a non-empty
 * book list id gives a BookListDetailFragment, and otherwise the url goes to PageRouter, with
 * WebFragment as the fallback. beforeOnCreate builds the fragment and fills in WebFragment
 * defaults, and onCreate attaches it, places the title bar and listens for page titles. Later
 * intents start more fragments through the same path. On close, the favourite and like counts of a
 * loaded book list are returned as the activity result.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

import app.core.StringUtil;

public class ActivityNotFullScreen extends ActivityBase {
    /**
     * Set in createFragmentFromIntent, which runs from beforeOnCreate, so it is ready when
     * onCreate writes it to titleNameView; it may be null.
     */
    public String titleText;
    /**
     * Null only when the intent yields no fragment, and then beforeOnCreate finishes the activity;
     * onNewIntent replaces it only with a non-null fragment.
     */
    public BaseFragment contentFragment;
    public ViewGroup fragmentContainer;
    public View titleBarView;
    public TextView titleNameView;

    /**
     * Returns null only for a null intent. A non-empty bookListId wins over any url. Otherwise url
     * and rightStr are put into the intent's extras bundle, or a new one, with hideRightIcon
     * forced true, and a WebFragment gets that bundle when PageRouter returns no page for the url.
     */
    private BaseFragment createFragmentFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        titleText = intent.getStringExtra("BUNDLE_KEY_NOT_FULLSCREEN_TITLE");
        String fragmentClass = intent.getStringExtra("bookListId");
        if (!StringUtil.isEmpty(fragmentClass)) {
            //书单详情页面
            return BookListDetailFragment.newInstance(fragmentClass);
        } else {
            String url = intent.getStringExtra("url");
            bundle.putString("url", url);
            bundle.putString("rightStr", intent.getStringExtra("rightStr"));
            //隐藏右上角图标
            bundle.putBoolean("hideRightIcon", true);
            BaseFragment baseFragment = PageRouter.createFragment(url, bundle);
            if (baseFragment == null) {
                return WebFragment.newInstance(bundle);
            }
            return baseFragment;
        }
    }

    /**
     * 根据条件设置WebFragment参数
     */
    private void applyWebFragmentArguments() {
        if (contentFragment == null) return;

        if (contentFragment instanceof WebFragment) {
            Bundle args = contentFragment.getArguments();
            if (args != null) {
                // isShowTitle and isEnablePull default to false but keep any value the caller
                // passed, while needHandleImmersive is always overwritten with false.
                if (!args.containsKey("isShowTitle")) {
                    args.putBoolean("isShowTitle", false);
                }
                if (!args.containsKey("isEnablePull")) {
                    args.putBoolean("isEnablePull", false);
                }
                args.putBoolean("needHandleImmersive", false);
            }
        }
    }

    /**
     * 设置WebView事件监听，用于更新标题
     */
    private void setupWebViewListener() {
        if (contentFragment == null) return;
        
        if (contentFragment instanceof WebFragment) {
            WebFragment webFragment = (WebFragment) contentFragment;
            // Only event type 4 is handled, and its object is cast to a String title. Empty titles
            // and titles containing torbedor.com are ignored, so the title taken from the intent
            // stays.
            webFragment.getWebView().init(new OnWebViewEventListener() {
                @Override
                public void onWebViewEvent(CustomWebView view, int type, Object object) {
                    if (type == 4) {
                        String title = (String) object;
                        if (!TextUtils.isEmpty(title) && !title.contains("torbedor.com") && titleNameView != null) {
                            titleNameView.setText(title);
                        }
                    }
                }
            });
        }
    }

    /**
     * 更新标题栏顶部边距
     * @param requestLayout 是否需要立即重新布局
     */
    private void updateTopMargin(boolean requestLayout) {
        // The title bar's LayoutParams object is changed in place.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleBarView.getLayoutParams();
        if (APP.isInMultiWindowMode) {
            //分屏模式时，设置topMargin 100
            layoutParams.topMargin = Util.dipToPixel2(this, 100);
        } else {
            //设置topMargin为屏幕长边的1/4
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // height ends up as the long side in either orientation. For 1080x2340, min is 1080,
            // which equals widthPixels, so height becomes heightPixels 2340 and topMargin is 585.
            // For 2340x1080 the other branch gives width, again 2340.
            int height = Math.min(dm.widthPixels, dm.heightPixels);
            int width = Math.max(dm.widthPixels, dm.heightPixels);
            height = height == dm.widthPixels ? dm.heightPixels : width;
            layoutParams.topMargin = height / 4;
        }
        // onCreate passes false because the in-place change is read at the first layout. After a
        // multi-window change, setLayoutParams is needed so the view lays out again.
        if (requestLayout) {
            titleBarView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void beforeOnCreate() {
        contentFragment = createFragmentFromIntent(getIntent());
        applyWebFragmentArguments();
        // With no fragment to show, the activity closes at once.
        if (contentFragment == null) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl, when set, sees each key event first and consumes it by returning true.
        if (mControl != null && mControl.dispathKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // A result is set only when the first cover fragment is a book list detail with loaded
        // data: favNum goes out as collect and likeNum as doLike.
        if (getCoverFragmentManager().getFragmentByIndex(0) instanceof BookListDetailFragment) {
            BookListDetailFragment fragment = (BookListDetailFragment) getCoverFragmentManager().getFragmentByIndex(0);
            if (fragment != null && fragment.getBookListDetail() != null) {
                //返回收藏和喜欢两个状态
                Intent intent = new Intent();
                intent.putExtra("collect", fragment.getBookListDetail().favNum);
                intent.putExtra("doLike", fragment.getBookListDetail().likeNum);
                setResult(RESULT_OK, intent);
            }
        }
        try {
            // Exceptions from finishing or from the transition are logged, not rethrown.
            super.finish();
            if (!mIsDisableExitAnim) {
                // Slides out downward unless mIsDisableExitAnim is set, in which case no
                // transition plays.
                Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
            } else {
                Util.overridePendingTransition(this, 0, 0);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // Message 920009 closes the activity; every other message goes to ActivityBase.
            case 920009:
                ret = true;
                finish();
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportNight() {
        return false;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_fullscreen);
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.transparent));
        titleBarView = findViewById(R.id.rl_title);
        titleNameView = (TextView) findViewById(R.id.rl_title_name);
        titleNameView.setText(titleText);
        fragmentContainer = (ViewGroup) findViewById(R.id.view_container);

        try {
            getCoverFragmentManager().startFragment(contentFragment, fragmentContainer);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
        findViewById(R.id.rl_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This call needs titleBarView from findViewById above, since it reads that view's layout
        // params.
        updateTopMargin(false);
        setupWebViewListener();

        // The window fills the screen and anchors at the bottom. Touches outside do not close it,
        // which leaves the close button, back and message 920009 as the ways out.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Passing true applies the new margin at once, switching between the fixed 100dp and a
        // quarter of the long side.
        updateTopMargin(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BaseFragment fragment = createFragmentFromIntent(intent);
        // A null fragment keeps the current one, and nothing new is started.
        if (fragment != null) contentFragment = fragment;
        applyWebFragmentArguments();
        // The new fragment is pushed without a container. It becomes contentFragment, and that is
        // the one applyWebFragmentArguments above edits.
        if (fragment == null) return;
        try {
            getCoverFragmentManager().startFragment(fragment);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

}
