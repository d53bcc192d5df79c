/*
 * Drives the reader's floating gift pendant. A type string becomes a State, a PendantDataManager
 * is created only for enabled states, and a PendantManager is built lazily once data arrives. Most
 * public methods return early unless initDataManager has set the state to LOCAL or OFFICIAL, so
 * that call must come first. Tapping a pendant item opens a gift dialog whose image is fetched by
 * apply. Tapping that image, once it has loaded and the user is logged in, calls drawGift, and
 * DrawGiftHandler removes the gift when the draw succeeds.
 */
package reading.pendant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.pendant.PendantActivity;
import app.pendant.PendantDataManager;
import app.pendant2.PendantManager;
import app.support.BitmapUtils;

import java.util.List;
import java.util.Map;

public class ReadingPendant implements PendantDataManager.DataCallback, View.OnClickListener, PendantManager.Callback2 {

	public static final String TAG = "readingPendant";

	public PendantDataManager dataManager;
	public PendantManager viewManager;

	public Activity activity;
	public ViewGroup container;
	/**
	 * Holds only the most recently built dialog; dismissGiftDialog dismisses it and clears the
	 * field.
	 */
	public AlertDialog giftDialog;
	public String pendantType;

	/**
	 * Written by apply: false while the dialog image loads, and true once a valid bitmap arrives
	 * for the current cache key.
	 */
	public boolean giftReady;
	/**
	 * Starts as UNKNOWN, so the pendant stays disabled until updateType sets it.
	 */
	public State state = State.UNKNOWN;


	public ReadingPendant(@NonNull Activity activity, @NonNull ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}

	private boolean isEnabled() {
		return state == State.LOCAL || state == State.OFFICIAL;
	}

	/**
	 * The type must be empty or a decimal integer, because Integer.valueOf throws otherwise. Any
	 * positive value is OFFICIAL: "5" gives OFFICIAL, "0" gives LOCAL, and "-1" or "" give
	 * UNKNOWN.
	 */
	private void updateType(String type) {
		pendantType = type;
		if (TextUtils.isEmpty(pendantType)) {
			state = State.UNKNOWN;
		} else {
			int official = Integer.valueOf(pendantType);
			if (official > 0) {
				state = State.OFFICIAL;
			} else if (official == 0) {
				state = State.LOCAL;
			} else {
				state = State.UNKNOWN;
			}
		}
	}

	private void showGiftDialog(final PendantActivity mData) {
		if (mData == null) {
			return;
		}
		View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_gift_info, null);
		giftDialog = new AlertDialog.Builder(activity, R.style.Pendant_DrawGift_Dialog)
				.setView(mView).create();
		giftDialog.setCanceledOnTouchOutside(false);
		// Runs on every dismissal, including the one from dismissGiftDialog, and posts an app-wide
		// message each time.
		giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				APP.sendEmptyMessage(920008);
			}
		});

		final ImageView imageView = (ImageView) mView.findViewById(R.id.gift_pic);

		apply(imageView, mData.imagePic);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.I(TAG, "onClick");

				if (Util.inQuickClick()) {
					return;
				}
				Map<String, String> clientInfo = new ArrayMap<>();
				clientInfo.put("page_type", "reading");
				clientInfo.put("page_key", mData.bookId);
				clientInfo.put("cli_res_type", "window");
				clientInfo.put("cli_res_id", String.valueOf(mData.activityId));
				clientInfo.put("cli_res_name", mData.name);
				BEvent.clickEvent(clientInfo, true, null);
				// An image that has not loaded is treated as a network failure: the dialog closes
				// and the no-network toast is shown.
				if (!giftReady) {
					dismissGiftDialog();
					APP.showToast(R.string.readingpendant_draw_gift_not_net);
					return;
				}

				// Without a login, the login screen is started for a result from the current
				// activity, and the dialog stays open.
				if (!PluginRely.isLoginSuccess()) {
					// 领取福利 未登陆时调用
					Intent intent = new Intent(APP.getAppContext(), LoginActivity.class);
					APP.getCurrActivity().startActivityForResult(intent,
							28672);
					return;
				}
				// drawGift does nothing when the pendant is disabled or has no data manager, but
				// the dialog is dismissed either way.
				drawGift(mData);
				dismissGiftDialog();
			}
		});
		giftDialog.show();
		// In multi-window mode the dialog is widened to the width of the host activity's decor
		// view after it is shown.
		if (APP.isInMultiWindowMode) {
			int width = activity.getWindow().getDecorView().getWidth();
			WindowManager.LayoutParams lp = giftDialog.getWindow().getAttributes();
			lp.width = width;
			giftDialog.getWindow().setAttributes(lp);
			LOG.I(TAG, "width_getOwnerActivity:" + width);
		}
		// The show event carries the same fields as the click events and is logged once the dialog
		// is visible.
		Map<String, String> clientInfo = new ArrayMap<>();
		clientInfo.put("page_type", "reading");
		clientInfo.put("page_key", mData.bookId);
		clientInfo.put("cli_res_type", "window");
		clientInfo.put("cli_res_id", String.valueOf(mData.activityId));
		clientInfo.put("cli_res_name", mData.name);
		BEvent.showEvent(clientInfo, true, null);
	}

	@Override
	public void onItemsSelected(List<PendantActivity> activities) {
		if (activities != null && !activities.isEmpty()) {
			loadGifts(activities);
		}
	}

	/**
	 * The view manager is created only for a non-empty list; once it exists, every later load,
	 * including empty or null ones, goes straight to it.
	 */
	@Override
	public void onDataLoaded(List<PendantActivity> activities) {
		if (viewManager != null) {
			viewManager.setItems(activities);
			return;
		}

		if (activities != null && activities.size() > 0) {
			initViewManager();
			viewManager.setItems(activities);
		}
	}

	public void closeMenu() {
		LOG.I(TAG, "closeMenu");

		if (!isEnabled()) {
			return;
		}

		if (viewManager != null) {
			viewManager.closeMenu();
		}
	}

	public void fetchGift(final PendantActivity activity) {
		if (!isEnabled() || dataManager == null) {
			return;
		}
		dataManager.deleteActivity(activity, new PendantDataManager.DeleteGiftCallback() {
			@Override
			public void onResult(int code, List<PendantActivity> allGifts) {
			}
		});
	}

	/**
	 * Like fetchGift, this passes the list to the data manager for deletion, and the callback's
	 * result is not used here.
	 */
	public void loadGifts(List<PendantActivity> activities) {
		if (!isEnabled() || dataManager == null) {
			return;
		}
		dataManager.deleteActivities(activities, new PendantDataManager.DeleteGiftCallback() {
			@Override
			public void onResult(int code, List<PendantActivity> allGifts) {
			}
		});
	}

	public void removeGift(PendantActivity activity) {
		if (!isEnabled() || dataManager == null) {
			return;
		}
		dataManager.removeActivity(activity);
	}

	public void dismissGiftDialog() {
		if (giftDialog != null) {
			giftDialog.dismiss();
			giftDialog = null;
		}
	}

	public void drawGift(PendantActivity activity) {
		if (!isEnabled() || dataManager == null) {
			return;
		}
		APP.showProgressDialog(APP.getString(R.string.readingpendant_draw_gift_process));
		dataManager.drawGift(activity, new DrawGiftHandler());
	}

	/**
	 * Calls release on the data manager but keeps the reference, so the null checks in other
	 * methods still pass.
	 */
	public void refreshData() {
		if (dataManager != null) {
			dataManager.release();
		}
	}

	public void hidePendantView() {
		LOG.I(TAG, "hideReadingPendantView");

		if (!isEnabled()) {
			return;
		}

		if (viewManager != null) {
			viewManager.hideFloatView();
		}
	}

	/**
	 * The state is updated even for a disabled type, so a dataManager created for an earlier
	 * enabled type is kept, but the methods guarded by isEnabled then return early.
	 */
	public void initDataManager(@NonNull String type, int chapIndex) {
		updateType(type);

		if (!isEnabled()) {
			return;
		}
		dataManager = new PendantDataManager(type, state, chapIndex);
		dataManager.setCallback(this);
		LOG.I(TAG, "initDataManager:" + type);
	}

	/**
	 * Repeat calls keep the existing manager, and nothing is built without both an activity and a
	 * container.
	 */
	public void initViewManager() {
		LOG.I(TAG, "intViewManager");

		if (activity == null || container == null) {
			return;
		}
		if (viewManager == null) {
			viewManager = new PendantManager(activity, container);
			viewManager.setClickListener(this);
			viewManager.setCallback(this);
		}
	}

	public boolean isDataReady() {
		if (!isEnabled() || dataManager == null) {
			return false;
		}
		return dataManager.hasActivities();
	}

	/**
	 * In multi-window mode a configuration change also closes any open gift dialog.
	 */
	public void onConfigChanged(Configuration config) {
		LOG.I(TAG, "onConfigurationChanged");

		if (!isEnabled()) {
			return;
		}

		if (viewManager != null) {
			viewManager.handleConfigChange(config);
			if (APP.isInMultiWindowMode) {
				dismissGiftDialog();

			}
		}
	}

	@Override
	public void onClick(View v) {
		// -1 means no network connection
		if (Device.getNetworkType() != -1) {
			// The tag is cast to PendantActivity and a view with no tag does nothing; the dialog
			// opens before the icon click is logged.
			Object object = v.getTag();
			if (object != null) {
				PendantActivity mData = (PendantActivity) object;
				showGiftDialog(mData);
				Map<String, String> clientInfo = new ArrayMap<>();
				clientInfo.put("page_type", "reading");
				clientInfo.put("page_key", mData.bookId);
				clientInfo.put("cli_res_type", "icon");
				clientInfo.put("cli_res_id", String.valueOf(mData.activityId));
				clientInfo.put("cli_res_name", mData.name);
				BEvent.clickEvent(clientInfo, true, null);

			}
		} else {
			APP.showToast(R.string.readingpendant_draw_gift_not_net);
		}
	}

	public void onMultiWindowChanged(boolean inMultiWindow) {
		LOG.I(TAG, "onCustomMultiWindowChanged");

		if (!isEnabled()) {
			return;
		}

		if (viewManager != null) {
			viewManager.handleMultiWindow(inMultiWindow);
		}
	}

	public class DrawGiftHandler implements PendantDataManager.DrawGiftCallback {

		@Override
		public void onResult(int code, String msg, PendantActivity activity) {
			// The progress dialog opened in drawGift is hidden first. Any code other than -1
			// counts as success and removes the gift, and msg is toasted in both cases.
			APP.hideProgressDialog();
			if (code != -1) {
				removeGift(activity);
			}
			APP.showToast(msg);
		}
	}

	public void setPageIndex(int chapIndex) {
		if (!isEnabled()) {
			return;
		}
		if (dataManager != null) {
			dataManager.setChapterAndRefresh(chapIndex);
		}
	}

	public void showPendantView() {
		LOG.I(TAG, "showReadingPendantView");

		if (!isEnabled()) {
			return;
		}

		if (viewManager != null) {
			viewManager.showFloatView();
		}
	}

	private void apply(final ImageView imageView, final String url) {
		// The flag is reset so that a tap made before this image finishes loading is refused.
		giftReady = false;
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			Drawable d = APP.getResources().getDrawable(R.drawable.draw_gift_dailog_default);
			d.setColorFilter(Util.getNightModeColorFilter());
			imageView.setImageDrawable(d);
		} else {
			imageView.setImageResource(R.drawable.draw_gift_dailog_default);
		}
		// The key is the cache directory with the url's hash appended. It is stored on the view so
		// that a response for an older url, which carries a different key, is ignored.
		String mCacheKey = PATH.getCacheDir() + url.hashCode();
		imageView.setTag(R.id.bitmap_str_key, mCacheKey);
		VolleyLoader.getInstance().get(url, mCacheKey, new ImageListener() {
			@Override
			public void onErrorResponse(ErrorVolley error) {
				// A failed load leaves giftReady false, so a tap on the image shows the no-network
				// toast.
				LOG.I("error", error.toString());
			}

			@Override
			public void onResponse(ImageContainer response, boolean isCache) {
				if (!BitmapUtils.isInvalid(response.mBitmap)) {
					if (response.mCacheKey.equals(imageView.getTag(R.id.bitmap_str_key))) {
						// In night mode the placeholder and the loaded bitmap get the same color
						// filter.
						if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
							Drawable drawableTemp = new BitmapDrawable(response.mBitmap);
							drawableTemp.setColorFilter(Util.getNightModeColorFilter());
							imageView.setImageDrawable(drawableTemp);
						} else {
							imageView.setImageBitmap(response.mBitmap);
						}
						giftReady = true;
					}
				}
			}
		});
	}

	/**
	 * The codes follow the type values, but updateType maps any positive type, not just 1, to
	 * OFFICIAL.
	 */
	public enum State {

		UNKNOWN(-1),
		LOCAL(0),
		OFFICIAL(1);

		public int code;

		State(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
