/*
 * Hosts routed fragments in a transparent full-frame layout. onCreate builds a fragment from the
 * intent's "url" extra through PageRouter and shows it on the cover fragment manager, finishing if
 * none is created. onNewIntent repeats this routing for later intents and skips it when the top
 * fragment already shows the same page. Slide animations are attached both to starting other
 * activities and to finishing.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import app.core.ActivityFrameLayout;
import app.core.PageRouter;
import app.core.StringUtil;

public class SubscribeDetailActivity extends ActivityBase {
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applies push_left_in to every activity started from here, with no exit animation for
        // this one.
        Util.overridePendingTransition(this, R.anim.push_left_in, 0);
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
        // The route and its arguments both come from the launching intent; an unresolved url
        // leaves nothing to show, so the activity closes.
        BaseFragment fragment = PageRouter.createFragment(getIntent().getStringExtra("url"), getIntent().getExtras());
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, this);
        } else {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String url = getIntent().getStringExtra("url");
            BaseFragment fragment = PageRouter.createFragment(url, getIntent().getExtras());
            if (fragment != null) {
                // The "id" query parameter identifies the page. For example, a url ending in
                // "?id=42" matches a top fragment of the same class whose key is "42", and then
                // nothing new is opened.
                Uri uri = Uri.parse(url);
                String id = uri.getQueryParameter("id");
                if (!StringUtil.isEmpty(id)) {

                    // 判断当前的fragment是否和需要打开的一样，一致的话直接退出
                    if (getCoverFragmentManager() != null) {
                        BaseFragment baseFragment = getCoverFragmentManager().getTopFragment();
                        if (baseFragment != null && !StringUtil.isEmpty(baseFragment.getFragmentKey())) {
                            if (baseFragment.getClass().getName().equals(fragment.getClass().getName())) {
                                if (id.equals(baseFragment.getFragmentKey())) {
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached when the url has no id, or when there is no top fragment, or when the
                // top fragment differs in class or key; each call stacks a new fragment.
                getCoverFragmentManager().startFragment(fragment, this);
            } else {
                finish();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
