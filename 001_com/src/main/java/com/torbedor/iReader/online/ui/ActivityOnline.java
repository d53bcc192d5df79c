/*
 * Hosts a single fragment chosen from the intent: a book-list detail when "bookListId" is set,
 * otherwise what PageRouter returns for "url", otherwise a WebFragment. onCreate and onNewIntent
 * share that choice; if starting the fragment throws, the crash is reported and the WebFragment
 * built from the same bundle is started instead. The intent flags "backfrom" and "closeback", kept
 * in intentExtras, turn off gestures and change what finish does.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.read.edu.R;

import app.core.ActivityFrameLayout;
import app.core.ActivityLauncher;
import app.core.PageRouter;
import app.core.StringUtil;

public class ActivityOnline extends ActivityBase {

	/**
	 * This class never sets the flag; ActivityFee uses it to load its page only once.
	 */
	public boolean started;
	public ViewGroup contentLayout;
	public BaseFragment mainFragment;
	/**
	 * A WebFragment built from the same bundle, used only if starting the main fragment throws. It
	 * is cleared once the main fragment starts.
	 */
	private BaseFragment fallbackFragment = null;
	/**
	 * These are the extras of the last routed intent, read by isEnableGuesture and finish. They
	 * are null when routing launched another page instead.
	 */
	private Bundle intentExtras;
	public static boolean sDisableExitAnim;
	public void setActivityGestureEnable(boolean enable) {
		setGuestureEnable(enable);
	}

	public void initContentView() {
		contentLayout = new ActivityFrameLayout(this);
		// Both -1 values mean MATCH_PARENT, so the frame fills the window.
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		setContentView(contentLayout);
	}

	private BaseFragment createFragmentFromIntent(final Intent intent) {
		if (intent == null) return null;
		BaseFragment mainFragment = null;
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			// An empty bundle stands in for missing extras, so the routing keys can still be
			// added.
			bundle = new Bundle();
		}
		intentExtras = bundle;
		String bookListId = intent.getStringExtra("bookListId");
		if (!StringUtil.isEmpty(bookListId)) {
			mainFragment = BookListDetailFragment.newInstance(bookListId);
		} else {
			String url = intent.getStringExtra("url");
			String rightStr = intent.getStringExtra("rightStr");
			// The keys go into the bundle before routing, so both the router and the WebFragment
			// see the same url, rightStr and hideRightIcon.
			bundle.putString("url", url);
			bundle.putString("rightStr", rightStr);
			bundle.putBoolean("hideRightIcon", true);
			ActivityLauncher launcher = PageRouter.route(url, bundle);
			if (launcher != null) {
				// type 1 opens its own page instead of a fragment, unless that page is this one
				if (launcher.type == 1 && launcher.target != getClass()) {
					launcher.start(this);
					mIsDisableExitAnim = true;
					intentExtras = null;
					return null;
				}
				mainFragment = launcher.createFragment();
			}
			fallbackFragment = WebFragment.newInstance(bundle);
			if(mainFragment == null) {	
				mainFragment = WebFragment.newInstance(bundle);
			}
		}
		return mainFragment;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		WindowControl mControl = this.mControl;
		// The window control gets the first chance at each key event.
		if (mControl != null && mControl.dispathKey(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainFragment = createFragmentFromIntent(getIntent());
		// A null result means the intent was missing or another page was launched, so the activity
		// closes before any content view is set.
		if (mainFragment == null) {
			finish();
			return;
		}
		initContentView();
		try {
			getCoverFragmentManager().startFragment(mainFragment, contentLayout);
			this.fallbackFragment = null;
		} catch (Exception e) {
			CrashHandler.throwCustomCrash(e);
			getCoverFragmentManager().startFragment(fallbackFragment, contentLayout);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BaseFragment fragment = createFragmentFromIntent(intent);
		// For a new intent that yields nothing, the current page is left as it is.
		if (fragment == null) {
			return;
		}
		try {
			getCoverFragmentManager().startFragment(fragment);
			this.fallbackFragment = null;
		} catch (Exception e) {
			CrashHandler.throwCustomCrash(e);
			getCoverFragmentManager().startFragment(fallbackFragment);
		}
	}

	@Override
	public boolean isEnableGuesture() {
		// Either flag turns off the swipe gesture.
		if(intentExtras != null && (intentExtras.getBoolean("closeback", false) || intentExtras.getBoolean("backfrom", false))){
			return false;
		}
		return super.isEnableGuesture();
	}
	
    @Override
	public void finish() {
    	if(intentExtras != null){
    		// With "backfrom", the first finish only clears the flag and moves the task to the
    		// back. A later finish then closes normally.
    		if(intentExtras.getBoolean("backfrom", false)){
    			intentExtras.putBoolean("backfrom", false);
    			this.moveTaskToBack(true);
    			return;
    		}
    		else if(intentExtras.getBoolean("closeback", false)){
				// With "closeback", the activity is unregistered, its exit animation is turned off
				// and the app exit runs, then finishing continues.
				TorbedorActivityManager.getInstance().removeActivity(this);
				mIsDisableExitAnim = true;
				APP.onAppExit();
			}

    	}
		// A book list detail returns its collect (favNum) and doLike (likeNum) counts as RESULT_OK.
		if(getCoverFragmentManager().getFragmentByIndex(0) instanceof BookListDetailFragment) {
			BookListDetailFragment fragment = (BookListDetailFragment) getCoverFragmentManager().getFragmentByIndex(0);
			if(fragment != null && fragment.getBookListDetail() != null) {
				Intent intent = new Intent();
				intent.putExtra("collect", fragment.getBookListDetail().favNum);
				intent.putExtra("doLike", fragment.getBookListDetail().likeNum);
				setResult(RESULT_OK, intent);
			}
		}

    	// Exceptions thrown while finishing are logged rather than passed to the caller.
    	try
		{
			super.finish();
			// No transition is used when the exit animation was turned off, for example after
			// launching a routed page or on "closeback". Otherwise the screen slides out to the
			// right.
			if (mIsDisableExitAnim) {
				Util.overridePendingTransition(this, 0, 0);
			}else {
				Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
			}
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}
	}
}
