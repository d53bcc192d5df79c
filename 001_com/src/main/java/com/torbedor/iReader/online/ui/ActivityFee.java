/*
 * Shows an order page as a transparent window anchored to the bottom of the screen, inside the web
 * view of the first WebFragment. onStart picks the page content from the intent extras or from
 * AutoOrderFeeManager's current task. Results come in through handleMessage. Code 601 succeeds: it
 * sets RESULT_OK and broadcasts "action_fee" with isFee true. Codes 602, 603 and 119 go through
 * cancelFee and finish. A static instance lets a new order window cancel and close the one before
 * it. Back closes the window only after a 500 ms timer that starts on each resume.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.FeeConfig;
import app.core.AutoOrderFeeManager;
import app.core.HttpEventListener;
import app.core.StringUtil;
import app.core.UserUrlHelper;

public class ActivityFee extends ActivityOnline {

	/**
	 * Holds the first fragment's web view and is assigned at the end of onCreate. handleMessage
	 * and onKeyUp read it.
	 */
	public CustomWebView webView;
	
	/**
	 * These are the intent extra keys that onCreate reads.
	 */
	public static final String FEE_KEY = "feeKey";
	public static final String FEE_INFO = "feeInfo";
	public static final String FEE_URL = "feeUrl";
	public final static String START_FROM = "start_from";

	private String feeKey;
	private String feeInfo;
	private String feeUrl;
	private int startFrom;
	/**
	 * This flag is false from onPause until message 910042 arrives. While it is false, back on the
	 * first page does nothing.
	 */
	private boolean timedOut;
	
	@SuppressLint("StaticFieldLeak")
	private static ActivityFee instance;
	/**
	 * Cancels and finishes whichever order window is current. onCreate calls this before storing
	 * itself, so a new window replaces the older one.
	 */
	public static void init() {
		if(instance != null){
			instance.cancelFee();
			instance.finish();
		}
	}

	public static TextView getOrderTitleView(ActivityFee activity) {
		return activity.orderTitleView;
	}
	
	private TextView orderTitleView;
	private ViewGroup titleContainer;
	/**
	 * Type 4 carries the page title as a String, which is shown in the order title view.
	 */
	private OnWebViewEventListener feeWebListener = new OnWebViewEventListener() {

		@Override
		public void onWebViewEvent(CustomWebView v, int type, Object data) {
			switch(type) {
			case 4:
				String title = (String) data;
				getOrderTitleView(ActivityFee.this).setText(title);
				break;
			}
		}
	};

	/**
	 * In multi-window mode the top margin is a fixed 100 dip. Otherwise it is a quarter of the
	 * screen's longer side; for example, 1080x1920 gives 480 px. When startAnimation is false, the
	 * params object is only changed in place without setLayoutParams; onCreate does this before
	 * the first layout.
	 */
	private void adjustTopMargin(boolean startAnimation) {
		RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams)titleContainer.getLayoutParams();
		if (APP.isInMultiWindowMode) {
			lp.topMargin = Util.dipToPixel2(this, 100);
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int max = Math.max(dm.widthPixels, dm.heightPixels);
			lp.topMargin = max/4;
		}
		if (startAnimation) {
			titleContainer.setLayoutParams(lp);
		}
	}

	/**
	 * Reports a cancel three ways: RESULT_CANCELED to the caller, an "action_fee" broadcast with
	 * isFee false, and a cancel for the same feeKey to VoiceFeeManager.
	 */
	private void cancelFee() {
		setResult(RESULT_CANCELED, new Intent());
		sendFeeBroadcast(false);
		
		com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().handleCancel(feeKey);
	}
	
	private void fetchShopProductsCount() {
		String userName = Account.getInstance().getUserName();
		// Runs only when an account user name exists, which is appended to the request URL.
		if (!TextUtils.isEmpty(userName)) {
			CacheHttpClient httpClient = new CacheHttpClient();
			httpClient.setOnHttpEventListener(new HttpEventListener() {
				
				@Override
				public void onHttpEvent(com.torbedor.net.HttpChannel request, int eventType, Object param) {
					switch (eventType) {
					case 5: {
						// Event 5 carries the response body as a String. Only status 0 stores
						// "num" (default 0), while other statuses are ignored and bad JSON is
						// logged.
						String data = (String) param;
						try {
							JSONObject json = new JSONObject(data);
							int status = json.optInt("status", -1);
							if (status == 0) {
								int num = json.optInt("num", 0);
								SPHelperTemp.getInstance().setInt("online_shop_products_count", num);
							}
						} catch (JSONException e) {
							LOG.e(e);
						}						
					}
					break;

					default:
						break;
					}
				}

			});
			String url = URL.appendURLParam(URL.URL_ONLINE_SHOP_GET_PRODUCTS_COUNT + userName);
			httpClient.get2(url);
		}
	}
	
	private void sendFeeBroadcast(boolean isFee) {
		// Receivers match on the action "action_fee" and read feeKey and isFee.
		Intent feeIntent = new Intent("action_fee");
		feeIntent.putExtra("feeKey", feeKey);
		feeIntent.putExtra("isFee", isFee);
		sendBroadcast(feeIntent);
	}
	
	@Override
	public void initContentView() {
		setContentView(R.layout.online);
	    // A transparent frame lets whatever lies behind the order panel stay visible.
	    findViewById(R.id.online_frame).setBackgroundColor(getResources().getColor(R.color.transparent));
		contentLayout = (ViewGroup) findViewById(R.id.online_layout);
		orderTitleView = ((TextView) findViewById(R.id.tv_order_title));
	}

	@Override
	public boolean isEnableGuesture() {
		return false;
	}

	@Override
	public boolean isSupportTranslucentBar() {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// When FeeConfig.skipEnterAnim is set, the window closes with no animation at all.
		if (!FeeConfig.skipEnterAnim) {
			Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
		}else {
			Util.overridePendingTransition(this, 0, 0);
		}
	}

	public int getStartFrom(){
		return startFrom;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A message this method consumes is not passed to the base class.
		boolean eat = false;
		switch(msg.what) {
		case 603:
			hideProgressDialog();
			AutoOrderFeeManager.getInstance().cancelCurrDownload();
			cancelFee();
			finish();
			eat = true;
			break;
		case 601: {
			// For TYPE_FEE_TWO, the base class handles the message and this window stays open.
			if (msg.arg1 == TYPE_FEE_TWO) {
				return super.handleMessage(msg);
			}
			
			hideProgressDialog();
			AutoOrderFeeManager.getInstance().markAutoOrderPending();
			
			// An arg2 of 1 asks AutoOrderFeeManager to refresh the chapter book before the success
			// result is reported.
			boolean update = (msg.arg2 == 1);
			if (update) {
				AutoOrderFeeManager.getInstance().refreshChapterBook();
			}
			setResult(RESULT_OK);
			sendFeeBroadcast(true);
			finish();
			eat = true;
			break;
		}
		case 602:
			if (msg.arg1 == TYPE_FEE_TWO) {
				// The current download is cancelled even when the base class handles the failure.
				AutoOrderFeeManager.getInstance().cancelCurrDownload();
				return super.handleMessage(msg);
			}
			
			hideProgressDialog();
			AutoOrderFeeManager.getInstance().cancelCurrDownload();
			APP.showToast(getResources().getString(R.string.oder_fail));
			cancelFee();
			finish();
			eat = true;
			break;
		case 101: {
			// Code 101 closes the window only when the page has no history. Otherwise it is
			// consumed and nothing else happens.
			if (!webView.canGoBack()) {
				AutoOrderFeeManager.getInstance().cancelCurrDownload();
				cancelFee();
				
				finish();
			}
			eat = true;
		}
			break;
		case 90018:
			APP.showToast(APP.getString(R.string.quit_auto_read));
			eat = true;
			break;
		case 119:
			hideProgressDialog();
			AutoOrderFeeManager.getInstance().cancelCurrDownload();
			APP.showToast(APP.getString(R.string.pack_accept_fail));
			cancelFee();
			finish();
			eat = true;
			break;
		case 910042: {
			// posted shortly after onResume; from then on back may close the order window
			timedOut = true;
		}
			break;
		}
		// Message 910042 is not consumed, so it also reaches the base class.
		return eat || super.handleMessage(msg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before instance is assigned, or the new window would cancel itself.
		ActivityFee.init();
		instance = this;
		feeKey = this.getIntent().getStringExtra(FEE_KEY);
		feeInfo = this.getIntent().getStringExtra(FEE_INFO);
		feeUrl = this.getIntent().getStringExtra(FEE_URL);
		startFrom = this.getIntent().getIntExtra(START_FROM, 0);
		titleContainer = ((ViewGroup) findViewById(R.id.online_title));
		titleContainer.setVisibility(View.VISIBLE);
		adjustTopMargin(false);
		WebFragment webFragment = (WebFragment) getCoverFragmentManager().getFragmentByIndex(0);
		webFragment.getWebView().init(feeWebListener);
		webFragment.getTitleBar().setVisibility(View.GONE);
		webFragment.getProgressWebView().disableProgress();
		// CDN switching stays on unless onStart loads the fee URL directly.
		PackRangeDownloadManager.getInstance().setSwitchCdn(true);
		
		// The window is anchored to the bottom and fills the screen, laid out within the screen
		// and its decor insets.
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.gravity = Gravity.BOTTOM;
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
				  
        getWindow().setAttributes(wl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
        	getWindow().setElevation(0);
        }
        // The close button sends 603, which handleMessage answers by cancelling the order and
        // finishing.
        findViewById(R.id.online_fee_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				APP.sendEmptyMessage(603);
			}
		});
        // A touch outside the window does not close it, so an order ends only through a message or
        // the back key.
        setFinishOnTouchOutside(false);
        webView = ((WebFragment) getCoverFragmentManager().getFragmentByIndex(0)).getWebView();
        com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().setShowOrder(true);
	}

	/**
	 * These are the values of msg.arg1 that handleMessage compares against.
	 */
	public static final int TYPE_FEE_ONE = 1;
	public static final int TYPE_FEE_TWO = 2;
	
	@Override
	public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
		super.onCustomMultiWindowChanged(isInMultiWindowMode);
		adjustTopMargin(true);
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
		// This turns off the order flag that onCreate turned on.
		com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().setShowOrder(false);
	}	
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The inherited started flag makes the page load only once, not again when the activity is
		// restarted.
		if(!started){
			started = true;
			AutoOrderFeeManager fm = AutoOrderFeeManager.getInstance();
			FeeTask currFee = fm.getCurrFee();
			// Content is chosen in order. A non-blank feeKey renders the intent's feeInfo HTML
			// with feeUrl as the base. Otherwise the current FeeTask's HTML is rendered. Otherwise
			// feeUrl is loaded directly. With none of these, the order is cancelled.
			if (!StringUtil.isBlank(feeKey)) {
				String url = URL.appendURLParam(feeUrl);
				url = UserUrlHelper.resolveUrl(url);
				try {
					webView.loadDataWithBaseURL(url,feeInfo,"text/html","utf-8",url);  
			    } catch (Throwable e) {
			    	LOG.e(e);
			    }
			}else if(currFee != null){
				String url = currFee.getFeeUrl();
				url = URL.appendURLParam(url);
				url = UserUrlHelper.resolveUrl(url);
				try {
					webView.loadDataWithBaseURL(url,currFee.getFeeInfo(),"text/html","utf-8",url); 
			    } catch (Throwable e) {
			    	LOG.e(e);
			    }
			}else if(!StringUtil.isEmpty(feeUrl)){
				String url = URL.appendURLParam(feeUrl);
				url = UserUrlHelper.resolveUrl(url);
				PackRangeDownloadManager.getInstance().setSwitchCdn(false);
				webView.loadUrl(url);
			}else{
				cancelFee();
				finish();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing clears the flag and drops any pending timer, so back cannot close the window
		// until 500 ms after the next resume.
		timedOut = false;
		getHandler().removeMessages(910042);
	}

	@Override
	public void onResume() {
		super.onResume();
		getHandler().sendEmptyMessageDelayed(910042, 500);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
		// Volume keys are swallowed on both key down and key up, so they have no effect while
		// ordering.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// With a single fragment, back walks the web history first. On the first page it sends
			// 603 only once timedOut is set, and the key is consumed either way. With more
			// fragments, the base class handles back.
			if (getCoverFragmentManager().getFragmentCount() == 1) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					if (timedOut) {
						APP.sendEmptyMessage(603);
					}
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 24576 makes the page run its clientWindowClose script.
		if (resultCode == 24576) {
			webView.loadUrl("javascript:clientWindowClose()");
		}
	}

}
