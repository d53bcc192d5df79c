/*
 * Full-screen lock screen shown while the whole app is disabled for a daily time window. onCreate
 * inflates the layout, then shifts and resizes the title and tip for the status bar, landscape or
 * tablet. updateContent then fills the tip with the stored start and end times and the app name,
 * with the time range in bold white. It also shows a background image taken from a local cache
 * path or downloaded, or a solid colour when there is none. After creation, playback stops,
 * watcher event 1003 is sent and file operations are locked. Both the exit button and Back quit
 * the whole app instead of returning to earlier screens.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apm.applog.R;
import com.vellelor.iReader.ui.activity.FullViewGroup;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.voice.media.PlayNotificationManager;

import app.core.StatusBarHelper;

/**
 * @description 全局禁用后的Activity
 */
public class Activity_DisableReMinder extends ActivityBase implements View.OnClickListener {

	/**
	 * Receives the background image's height-to-width ratio so the layout can follow the picture's
	 * shape.
	 */
	private FullViewGroup fullViewGroup;
	private ImageView     bgImageView;
	private View          exitButton;
	private TextView      tipView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.torbedor.read.edu.R.layout.app_disableminder);

		fullViewGroup = (FullViewGroup) findViewById(com.torbedor.read.edu.R.id.full_viewgroup);
		bgImageView = (ImageView) findViewById(com.torbedor.read.edu.R.id.iv_bg);
		TextView titleView = (TextView) findViewById(com.torbedor.read.edu.R.id.tv_title);
		tipView = (TextView) findViewById(com.torbedor.read.edu.R.id.tv_tip);

		exitButton = findViewById(com.torbedor.read.edu.R.id.restreminder_exit);
		exitButton.setOnClickListener(this);

		// When content is drawn under the status bar, the title is pushed down by the status bar
		// height so it stays visible.
		if (StatusBarHelper.isContentUnderStatusBar()) {
			((RelativeLayout.LayoutParams) titleView.getLayoutParams()).topMargin += Util.getStatusBarHeight();
		}

		// Landscape adds a 42dp left margin and larger text to both views; a tablet in portrait
		// only enlarges the tip.
		if (K12Rely.isLandscape()) { //横屏
			((RelativeLayout.LayoutParams) titleView.getLayoutParams()).leftMargin += Util.dipToPixel2(42);
			titleView.setTextSize(29);
			tipView.setTextSize(18);
		} else if (DeviceInfor.isTabletDevice()) {
			tipView.setTextSize(18);
		}

		updateContent();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		PlayNotificationManager.getInstance().stopPlayback();
		Watcher.getInstance().notifyWatcher(1003, null);

		FileOps.onAppLocked();
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
			case 920036:
				updateContent();
				break;
			default:
				super.onHandleMessage(msg);
				break;
		}
	}

	private void updateContent() {
		// All three views are assigned in onCreate; the guard makes an earlier call do nothing.
		if (tipView == null || bgImageView == null || fullViewGroup == null) {
			return;
		}

		// 81 is only the initial capacity; the builder grows if the times or app name are longer.
		StringBuilder builder = new StringBuilder(81);
		builder.append("亲爱的小伙伴：\n为了元气满满地迎接第二天的学习和生活\n");
		builder.append("每天");
		// When no window is stored, the defaults 00:00 and 05:00 are shown.
		builder.append(SPHelper.getInstance().getString("key_disable_start", "00:00"));
		builder.append("-");
		builder.append(SPHelper.getInstance().getString("key_disable_end", "05:00"));
		builder.append("，");
		builder.append(APP.getResources().getString(R.string.app_name));
		builder.append("全部功能暂时关闭\n短暂的离开是为了更好的相遇\n等日出之时，我们再见吧！");

		SpannableString ss = new SpannableString(builder.toString());
		// The span starts at "每天" and ends just before the comma that precedes the app name, so
		// with the defaults the bold white part is "每天00:00-05:00".
		int start = builder.toString().indexOf("每天");
		int end = builder.toString().indexOf("，" + APP.getResources().getString(R.string.app_name));
		ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipView.setText(ss);

		String bgUrl = SPHelper.getInstance().getString("key_disable_bgurl", "");
		// An empty stored URL means no custom background, so only the solid colour is shown.
		if (TextUtils.isEmpty(bgUrl)) {
			bgImageView.setBackgroundColor(0xff5cb1f1);
		} else {
			// The local cache path is the image directory plus the URL's hashCode, so the same URL
			// always maps to the same file.
			String url = PATH.getImageSaveDir() + bgUrl.hashCode();
			Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), url);
			// If no usable bitmap is cached, the colour is shown at once and the image is fetched
			// from bgUrl and written to the local path; a valid response replaces the colour.
			if (BitmapUtil.isBitmapInvalid(bitmap)) {
				bgImageView.setBackgroundColor(0xff5cb1f1);
				PluginRely.volleyGetWh(new ImageListener() {

					@Override
					public void onErrorResponse(ErrorVolley error) {

					}

					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
							// Ratio example: a 1080x1920 bitmap gives 1920 / 1080 ≈ 1.78.
							fullViewGroup.setHwRatio(1.0f * response.mBitmap.getHeight() / response.mBitmap.getWidth());
							bgImageView.setImageBitmap(response.mBitmap);
							// Removes the colour placeholder that was set before the fetch
							// started.
							bgImageView.setBackgroundDrawable(null);
						}
					}

				}, bgUrl, url);
			} else {
				// A cached bitmap is applied immediately and no placeholder colour is set.
				fullViewGroup.setHwRatio(1.0f * bitmap.getHeight() / bitmap.getWidth());
				bgImageView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == exitButton) {
			// Exits the app instead of just closing this screen, so the user cannot reach other
			// screens while disabled.
			APP.onAppExit();
		}
	}

	@Override
	public void onBackPressed() {
		APP.onAppExit();
	}

	@Override
	public void finish() {
		super.finish();
		// The screen closes with no transition animation.
		Util.overridePendingTransition(this, 0, 0);
	}

	@Override
	public boolean isSupportStartShowAd() {
		return false;
	}

	@Override
	public boolean isEnableGuesture() {
		return false;
	}
}
