/*
 * Hosts one routed fragment in a transparent activity with gestures turned off. onCreate builds a
 * route from a fixed plugin base and the query string of an incoming "url" extra, writes it back
 * into the extras bundle, and starts the resulting fragment on the cover fragment manager. If no
 * fragment is produced, the activity finishes at once. The same bundle later decides in finish
 * whether to move the task back, exit the app or close normally. Translucency is switched on in
 * onResume and off again in onStop.
 */
package com.torbedor.iReader.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import app.core.ActivityFrameLayout;
import app.core.PageRouter;

public class ClubPlayerActivity extends ActivityBase {
    public final String idKey = "id";
    /**
     * Holds the intent extras, or an empty bundle when none were passed; onCreate sets it and
     * finish reads its flags.
     */
    private Bundle args;

    public ClubPlayerActivity() {
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void finish() {
        if (args != null) {
            // When "backfrom" is set, the flag is cleared and the task is moved back instead of
            // finishing, so a later finish call goes on to close the activity normally.
            boolean isBackFrom = args.getBoolean("backfrom", false);
            if (isBackFrom) {
                args.putBoolean("backfrom", false);
                moveTaskToBack(true);
                return;
            }
            boolean closeback = args.getBoolean("closeback", false);
            // With "closeback" set, this activity is unregistered and app exit is triggered before
            // the normal finish and exit animation below.
            if (closeback) {
                TorbedorActivityManager.getInstance().removeActivity(this);
                APP.onAppExit();
            }
        }
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getDecorView().setBackgroundDrawable(null);
        } catch (Throwable e) {
            LOG.e(e);
        }

        ActivityFrameLayout activityFrameLayout = new ActivityFrameLayout(this);
        setContentView(activityFrameLayout);
        ActivityFee.init();
        this.args = getIntent().getExtras();
        String url = PageRouter.pluginUrl("pluginwebdiff_k12bookstore") + "/" + "ClubPlayerFragment";
        if (this.args != null) {
            String substring = this.args.getString("url");
            if (!TextUtils.isEmpty(substring)) {
                Uri uri = Uri.parse(substring);
                String query = uri.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    url = url + "?" + query;
                }
            }
        }
        // Created only after the query was read, so the final url can always be stored for the
        // fragment even when no extras arrived.
        if (this.args == null) {
            this.args = new Bundle();
        }
        this.args.putString("url", url);
        BaseFragment fragment = PageRouter.createFragment(url, this.args);
        // A null fragment means the route could not be resolved, so the empty activity closes
        // instead of staying open blank.
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, this);
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.convertActivityToTranslucent(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Util.convertActivityFromTranslucent(this);
    }

}
