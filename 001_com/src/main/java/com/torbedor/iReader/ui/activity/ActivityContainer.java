/*
 * Hosts one page fragment, built by PageRouter from the intent's "url" and extras and placed in an
 * ActivityFrameLayout. Intent extras set the closing animation, the transition mode and night
 * support, and a query parameter in the url can turn off gestures. onCreate reads all of these
 * before it builds the fragment, so finish() sees them even when no fragment is created.
 */
package com.torbedor.iReader.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.core.ActivityFrameLayout;
import app.core.PageRouter;

public class ActivityContainer extends ActivityBase {
    public static final String SHOW_FINISH_ANIM_EXTRA = "isShowFinishAnim";

    public static final String FULL_SCREEN_CONTENT_EXTRA = "isFullScreenContent";

    public static final String TRANSITION_MODE_EXTRA = "TransitionMode";

    public static final int TRANSITION_MODE_0 = 0;

    public static final int TRANSITION_MODE_1 = 1;

    public static final int TRANSITION_MODE_2 = 2;

    public static final int TRANSITION_MODE_3 = 3;

    public static final int TRANSITION_MODE_4 = 4;

    public static final int TRANSITION_MODE_5 = 5;

    public static final int TRANSITION_MODE_6 = 6;

    public static final int TRANSITION_MODE_7 = 7;

    public static final int TRANSITION_MODE_8 = 8;

    public static final int TRANSITION_MODE_9 = 9;

    public static final int TRANSITION_MODE_10 = 10;

    public static final int TRANSITION_MODE_11 = 11;

    public static final int TRANSITION_MODE_12 = 12;

    public static final int TRANSITION_MODE_13 = 13;

    public static final int TRANSITION_MODE_14 = 14;

    public static final int TRANSITION_MODE_15 = 15;

    public static final int TRANSITION_MODE_16 = 16;

    /**
     * Matches the default used both for the transitionMode field and for the intent lookup in
     * onCreate.
     */
    public static final int DEFAULT_TRANSITION_MODE = 1;

    private boolean enableGesture = true;

    private boolean showFinishAnim = true;

    private boolean fullScreenContent = true;

    private int transitionMode = TRANSITION_MODE_1;

    @Override
    public void finish() {
        super.finish();
        // With the finish animation turned off, 0 and 0 are passed for no animation; otherwise the
        // chosen transition mode is played on close.
        if (!showFinishAnim) {
            Util.overridePendingTransition(this, 0, 0);
        } else {
            Util.overridePendingTransition(this, transitionMode, false);
        }
    }

    @Override
    public boolean isEnableGuesture() {
        return enableGesture;
    }

    /**
     * Night support follows the FULL_SCREEN_CONTENT_EXTRA flag, which is true unless the intent
     * sets it to false.
     */
    @Override
    public boolean isSupportNight() {

        return fullScreenContent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFinishAnim = getIntent().getBooleanExtra(SHOW_FINISH_ANIM_EXTRA, true);
        fullScreenContent = getIntent().getBooleanExtra(FULL_SCREEN_CONTENT_EXTRA, true);
        transitionMode = getIntent().getIntExtra(TRANSITION_MODE_EXTRA, 1);
        ActivityFrameLayout frameLayout = new ActivityFrameLayout(this);
        setContentView(frameLayout);

        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            // Gestures stay on unless the url carries enableGesture=false or enableGesture=0. An
            // empty url leaves the default of true.
            enableGesture = Uri.parse(url).getBooleanQueryParameter("enableGesture", true);
        }
        BaseFragment fragment = PageRouter.createFragment(url, getIntent().getExtras());
        // No page matched, so the screen closes at once, using the animation settings read above.
        if (fragment == null) {
            finish();
        } else {
            getCoverFragmentManager().startFragment(fragment, frameLayout);
        }
    }
}
