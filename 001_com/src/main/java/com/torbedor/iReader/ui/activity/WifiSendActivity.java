/*
 * Runs a Wi-Fi book-transfer screen. When the network type reads as 3 and Wi-Fi has a nonzero IP,
 * it shows an http address on port 10123, draws that address as a QR bitmap and starts the
 * WifiServerManager server; otherwise it shows the no-Wi-Fi layout. A net-change broadcast
 * receiver is registered in onCreate and unregistered in onDestroy, and each broadcast re-runs
 * updateNetState. File names passed to onFileReceived widen a layout in the toolbar and slide each
 * name in; names that arrive during an animation are queued in pendingFiles and shown one per
 * animation end. A delayed handler message hides the layout after 4000 ms, and is posted again
 * while the presenter reports pending files.
 */
package com.torbedor.iReader.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.read.edu.R;

import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

import app.core.ImageDecoder;
import app.core.StringUtil;
import app.core.WifiServerManager;

public class WifiSendActivity extends ActivityBase  implements BaseView<WifiSendPresenter> {
	public RelativeLayout noWifiLayout;
	public RelativeLayout pcSendLayout;
	public RelativeLayout qrSendLayout;
	public TextView httpIpText;
	public TextView httpIpNoWifiText;
	private WifiSendPresenter presenter;

	/**
	 * These are the only two states updateNetState handles; any other value leaves every view
	 * unchanged.
	 */
	public static final int WIFI_STATE_OFF = 0;
	public static final int WIFI_STATE_ON = 1;

	/**
	 * Must run before initNetState, because updateNetState touches these views and copyButton;
	 * onCreate keeps that order.
	 */
	private void initViews() {
		noWifiLayout = (RelativeLayout) findViewById(R.id.linWifiNotConnect);
		pcSendLayout = (RelativeLayout) findViewById(R.id.wifi_pc_sendbook);
		qrSendLayout = (RelativeLayout) findViewById(R.id.wifi_qr_sendbook);

		httpIpNoWifiText = (TextView) findViewById(R.id.httpip_no_wifi);
		httpIpText = (TextView) findViewById(R.id.httpip);
		receiveLayout = findViewById(R.id.wifi_receive_layout);
		copyButton = (TextView) findViewById(R.id.copy);
		copyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toast appears only when Util.copyText reports success, but the click event
				// below is logged either way.
				if(Util.copyText(httpIpText.getText())){
					APP.showToast(getResources().getString(R.string.copy_success));
				}

				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("page_type", "transfer_wifi");
				map.put("page_name", "wifi传书");
				map.put("cli_res_type", "copy");
				map.put("cli_res_name", "复制链接");

				BEvent.clickEvent(map,true,null);
			}
		});

		// Logs a set_up click with is_wifi taken from network type 3, then opens the system Wi-Fi
		// settings screen.
		httpIpNoWifiText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventMapData data = new EventMapData();
				data.page_type = "transfer_wifi";
				data.page_name = "wifi传书";
				data.cli_res_type = "set_up";
				SimpleArrayMap<String, String> map = new ArrayMap<>();
				map.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
				data.ext = map;
				Util.clickEvent(data);

				Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(mIntent);
			}
		});
	}

	private BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			LOG.E("devTest", "onReceive aa:");
			String action = intent.getAction();
			// Only the app's own net-change action is handled; any other action is ignored.
			if (action.equals("com.torbedor.iReader.net.change")) {
				int newState = Device.getNetType() == 3 ? WIFI_STATE_ON : WIFI_STATE_OFF;
				updateNetState(newState);
			}
		}
	};

	private void registerNetReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.torbedor.iReader.net.change");
			// The permission argument limits delivery to senders that hold
			// CONSTANT.PERMISSION_BROADCAST; a failure is logged and swallowed, so the screen
			// still works without live updates.
			registerReceiver(netChangeReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	private void unregisterNetReceiver() {
		try {
			// Registration may have failed earlier, in which case unregistering throws; that
			// exception is logged and swallowed so onDestroy continues.
			unregisterReceiver(netChangeReceiver);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	private String getHttpIp() {
		String mHttp = "";
		try {
			if (StringUtil.isEmpty(getLocalIPAddress()))
				return "";
			mHttp = "http://" + getLocalIPAddress() + ":10123";
		} catch (SocketException e) {
			LOG.e(e);
		}
		return mHttp;
	}

	/**
	 * Returns "" unless Wi-Fi is enabled and the connection reports a nonzero int address, which
	 * Util.intToInet converts to dotted text.
	 */
	private String getLocalIPAddress() throws SocketException {
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
			if (ipAddress != 0) {
				return Util.intToInet(ipAddress).getHostAddress();
			}
		}
		return "";
	}


	private void initNetState() {
		// The current state is applied before the receiver is registered, so the screen is correct
		// even if no broadcast ever arrives.
		int state = (Device.getNetType() == 3) ? WIFI_STATE_ON : WIFI_STATE_OFF;
		updateNetState(state);
		registerNetReceiver();
	}

	private void releaseResources() {
		unregisterNetReceiver();
		// Stops the server that updateNetState starts in the Wi-Fi-on case.
		WifiServerManager.getInstance().stopServer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_sendbook);
		initViews();
		initNetState();
		EventMapData data = new EventMapData();
		data.page_type = "transfer_wifi";
		data.page_name = "wifi传书";
		data.cli_res_type = "show";
		SimpleArrayMap<String, String> map = new ArrayMap<>();
		map.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
		data.ext = map;

		Util.showEvent(data);

		// The presenter is set only here, so playHideAnimation and onDestroy rely on onCreate
		// having reached this line.
		setPresenter(new WifiSendPresenter(this));
		presenter.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the blue toolbar colours each time the activity resumes, in addition to
		// assembleToolbar.
		mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
		mToolbar.setTitleTextColor(APP.getResources().getColor(com.apm.applog.R.color.white));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The hide message runs playHideAnimation; the show message is consumed without action;
		// any other message returns false.
		switch (msg.what) {
			case MSG_HIDE_RECEIVED_FILE_INFO :
				playHideAnimation();
				return true;
			case MSG_SHOW_RECEIVED_FILE_INFO :
				return true;
		}
		return false;
	}


	private TextView toolbarTitle;
	private TextView copyButton;
	private View receiveLayout;
	private ValueAnimator expandAnimator;
	private ValueAnimator shrinkAnimator;
	private AnimatorSet animatorSet;
	private List<String> pendingFiles;

	@Override
	public void assembleToolbar() {
		toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
		toolbarTitle.setText(R.string.bookshelf_wifi_transfer);
		toolbarTitle.setTextColor(APP.getResources().getColor(com.apm.applog.R.color.white));
		mToolbar.setNavigationIcon(
				R.drawable.titlebar_navi_icon_white);
		mToolbar.setBackgroundColor( getResources().getColor(R.color.color_wifi_blue));

	}


	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Message codes posted to getHandler(); only the hide code is ever sent with a delay.
	 */
	private static final int MSG_HIDE_RECEIVED_FILE_INFO = 214;
	private static final int MSG_SHOW_RECEIVED_FILE_INFO = 213;

	@Override
	public int getStatusBarBgColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public void onDestroy() {
		// The receiver and server are released first. pendingFiles is cleared before the animators
		// are cancelled, because cancelling the set also ends it, and its end handler would
		// otherwise dequeue a name and post a hide message.
		releaseResources();
		super.onDestroy();
		presenter.onDestroy();
		pendingFiles = null;

		if (animatorSet != null) {
			animatorSet.cancel();
		}
		if (expandAnimator != null) {
			expandAnimator.cancel();
		}

		if (shrinkAnimator != null) {
			shrinkAnimator.cancel();
		}
		// Removed last, because cancelling the set above can post a new hide message through its
		// end handler.
		getHandler().removeMessages(MSG_HIDE_RECEIVED_FILE_INFO);
	}

	@Override
	public boolean isThemeToolbar() {
		return false;
	}

	public void playHideAnimation() {
		// While the presenter reports pending files, hiding is deferred by posting the same
		// message again in 4000 ms.
		if (!presenter.hasNoPendingFiles()) {
			getHandler().sendEmptyMessageDelayed(MSG_HIDE_RECEIVED_FILE_INFO, 4000);
			return;
		}

		// Shrinks from the free toolbar width down to 40 dp over 600 ms while fading out. For
		// example, with a 1080 px toolbar, a first child ending at 144 and a density of 3, the
		// width goes from 846 down to 120.
		final int endValue = Util.dipToPixel(getResources(), 40);
		shrinkAnimator = ValueAnimator.ofInt(mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight()
				- Util.dipToPixel(getResources(), 30), endValue);
		shrinkAnimator.setDuration(600);
		shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				receiveLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
				receiveLayout.setAlpha(1 - animation.getAnimatedFraction());
				receiveLayout.requestLayout();

				// At the end the toolbar title returns and the layout is removed from layout
				// passes.
				if (animation.getAnimatedFraction() >= 1) {
					toolbarTitle.setVisibility(View.VISIBLE);
					receiveLayout.setVisibility(View.GONE);
				}
			}
		});
		shrinkAnimator.start();
	}

	public void showFileAnimated(String fileName) {
		// A pending hide is dropped so it cannot fire while the new name animates.
		getHandler().removeMessages(MSG_HIDE_RECEIVED_FILE_INFO);

		TextView receivedFile= (TextView) findViewById(R.id.wifi_receive_file);
		if (receivedFile != null) {
			receivedFile.setText(fileName);
			receivedFile.setVisibility(View.VISIBLE);
			// The text slides up 100 px into place, then the second animator holds translationY at
			// 0. setDuration gives each child 800 ms, so one name takes about 1600 ms.
			ObjectAnimator object = ObjectAnimator.ofFloat(receivedFile,
					"translationY", 100,0);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(receivedFile,
					"translationY", 0,0);
			animatorSet = new AnimatorSet();
			animatorSet.play(alpha).after(object);
			animatorSet.setDuration(800);
			animatorSet.start();

			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Clearing the set lets onFileReceived see that no text animation is running.
					animatorSet = null;
					// The next queued name is chained here, and hiding is scheduled 4000 ms after
					// this end.
					if (pendingFiles != null && pendingFiles.size() > 0) {
						showFileAnimated(pendingFiles.remove(0));
					}
					getHandler().sendEmptyMessageDelayed(MSG_HIDE_RECEIVED_FILE_INFO, 4000);
				}
				@Override
				public void onAnimationCancel(Animator animator) {
					// Dropping hide messages on cancel keeps a cancelled set from hiding the
					// layout later.
					getHandler().removeMessages(MSG_HIDE_RECEIVED_FILE_INFO);
				}
			});
		}
	}



	/**
	 * There are three cases. A running shrink is cancelled. If the layout is expanded or
	 * expanding, the name is queued when an expand or text animation is running, and shown at once
	 * otherwise. If not, the layout expands first and then shows the name.
	 */
	public void onFileReceived(final String fileName) {
		toolbarTitle.setVisibility(View.GONE);
		// A shrink in progress is dropped so the layout expands again below.
		if (shrinkAnimator != null && shrinkAnimator.isRunning()) {
			shrinkAnimator.cancel();
			receiveLayout.setVisibility(View.GONE);
		}
		if (expandAnimator != null || receiveLayout.getVisibility() == View.VISIBLE) {
			if ((expandAnimator != null &&expandAnimator.isRunning()) || (animatorSet != null && animatorSet.isRunning())) {
				// The queue is created lazily and only drained from showFileAnimated's end
				// handler.
				if (pendingFiles == null) {
					pendingFiles = new LinkedList<>();
				}
				pendingFiles.add(fileName);
			} else {
				showFileAnimated(fileName);
			}
			return;
		} else {
			TextView receivedFile = (TextView) findViewById(R.id.wifi_receive_file);
			if (receivedFile != null) {
				// The text stays INVISIBLE, not GONE, during the expand, so it keeps its space
				// until showFileAnimated reveals it.
				receivedFile.setVisibility(View.INVISIBLE);
			}
		}
		receiveLayout.setVisibility(View.VISIBLE);

		// Expands from 40 dp to the same target width that playHideAnimation shrinks from, with
		// alpha rising with the fraction, over 600 ms.
		final int startValue = Util.dipToPixel(getResources(), 40);
		expandAnimator = ValueAnimator.ofInt(startValue, mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight()
				- Util.dipToPixel(getResources(), 30));
		expandAnimator.setDuration(600);
		expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				receiveLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
				receiveLayout.setAlpha( animation.getAnimatedFraction());
				receiveLayout.requestLayout();
				// Clearing expandAnimator here matters because onFileReceived treats a non-null
				// expandAnimator as "expanded or expanding".
				if (animation.getAnimatedFraction() >= 1) {
					showFileAnimated(fileName);
					expandAnimator = null;
				}
			}
		});
		expandAnimator.start();
	}

	@Override
	public void setPresenter(WifiSendPresenter presenter) {
		this.presenter = presenter;
	}

	public void updateNetState(int newState) {
		// The on state falls back to the off state when no address is available; that recursion
		// goes only one level deep.
		switch (newState) {
			case WIFI_STATE_ON:
				String http = getHttpIp();
				if (StringUtil.isEmpty(http)) {
					updateNetState( WIFI_STATE_OFF);
					return;
				}
				noWifiLayout.setVisibility(View.GONE);
				pcSendLayout.setVisibility(View.VISIBLE);
				qrSendLayout.setVisibility(View.VISIBLE);
				copyButton.setVisibility(View.VISIBLE);
				httpIpText.setVisibility(View.VISIBLE);
				httpIpText.setText(http);
				ImageView qrIv = (ImageView) findViewById(R.id.qr_iv);
				Resources resources = getResources();
				// The QR bitmap is a 127 dp square in the Wi-Fi blue colour, with a cache path
				// named from the current time in milliseconds.
				int widthPx = Util.dipToPixel(resources, 127);
				int heightPx = widthPx;

				Bitmap bitmap = ImageDecoder.createQrBitmap(http, widthPx, heightPx,resources.getColor(R.color.color_wifi_blue), null,
						PATH.getCacheDir()+System.currentTimeMillis());
				qrIv.setImageBitmap(bitmap);

				// Runs each time the on state is applied, including every net-change broadcast
				// that reports Wi-Fi.
				WifiServerManager.getInstance().startServer();
				break;
			case WIFI_STATE_OFF:
				// The off state only swaps views; any server started earlier keeps running until
				// releaseResources.
				noWifiLayout.setVisibility(View.VISIBLE);
				pcSendLayout.setVisibility(View.GONE);
				qrSendLayout.setVisibility(View.GONE);
				copyButton.setVisibility(View.INVISIBLE);
				httpIpText.setVisibility(View.GONE);
				break;
		}
	}
}
