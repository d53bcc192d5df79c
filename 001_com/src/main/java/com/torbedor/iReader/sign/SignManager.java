package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.net.HttpChannel;

import java.util.concurrent.locks.ReentrantLock;

import app.sign.SignData;
import app.core.HttpEventListener;
import app.core.ReadTimeActivityInfo;
import app.core.LifecycleCallbacks;

/**
 * Lazily created singleton that holds the shelf digest and the sign state.
 */
public class SignManager {
	private DigestData bookDigest;
	private boolean signOn;
	private boolean showingSign;
	private SignData signData;
	public static final String SHELF_READ_DATE_KEY = "shelfReadDate";
	public static final String SHELF_TOTAL_TIME_KEY = "shelfTotalTime";
	public static final String SHELF_READ_TIME_KEY = "shelfReadTime";

	private static final String SHOW_SIGN_DATE_KEY = "showSignDate";
	public static final String DEFAULT_BOOK_DIGEST_KEY = "default_bookdigest";

	private static final String TAG = "SignController";
	private BroadcastReceiver receiver;
	private LifecycleCallbacks signListener;
	private Handler handler;
	private ReadTimeActivityInfo readTimeData;
	private static final String URL_SUFFIX = "&pk=client_ShfDe_Punch";

	private static SignManager instance;

	/**
	 * getDigest reads bookDigest while holding this lock.
	 */
	private ReentrantLock digestLock = new ReentrantLock();

	public class HttpListener implements HttpEventListener {
		private boolean shown;

		/**
		 * The flag is fixed when the listener is constructed.
		 */
		public HttpListener(boolean b) {
			shown = b;
		}

		@Override
		public void onHttpEvent(HttpChannel httpChannel, int eventCode, Object msg) {

		}
	};

	private SignManager() {
	}

	public boolean isSignOn() {
		return signOn;
	}

	/**
	 * May be null. DigestLayout then leaves its view unchanged.
	 */
	public DigestData getBookDigest() {
		return bookDigest;
	}

	public ReadTimeActivityInfo getReadTimeData() {
		return readTimeData;
	}

	public SignData getSignData() {
		return signData;
	}

	private boolean isNetworkAvailable() {
		// -1 is the no-network net type, the same value DigestLayout checks on
		// Device.getNetType().
		return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
	}

	private void loadSignState() {
	}

	private void saveSignState() {
	}

	private void setDigest(final DigestData digestData) {
	}

	/**
	 * Reads bookDigest while holding digestLock.
	 */
	private DigestData getDigest() {
		try {
			digestLock.lock();
			DigestData digestData;
			{
				digestData = bookDigest;
			}
			return digestData;
		} finally {
			digestLock.unlock();
		}
	}

	/**
	 * The lock is taken only while instance is still null. The second check inside the lock stops
	 * two threads from each creating an instance.
	 */
	public static SignManager getInstance() {
		if (instance == null) {
			synchronized (SignManager.class) {
				if (instance == null) {
					instance = new SignManager();
				}
			}
		}
		return instance;
	}

	public void reset() {
	}

	public boolean isDigestShowing() {
		return false;
	}

	private boolean hasUserName() {
		// False for a null or empty user name.
		return !TextUtils.isEmpty(Account.getInstance().getUserName());
	}

	public void requestSign(Context context) {
	}

	/** Opens the sign page of the current sign data, or the default one. */
	public void doSign() {
		Activity activity = APP.getCurrActivity();
		if (activity == null) {
			return;
		}
		String url = (signData == null || TextUtils.isEmpty(signData.url)) ? URL.URL_SIGN_JUMP_DEFAULT : signData.url;
		Intent intent = new Intent(activity, ActivityWeb.class);
		intent.putExtra("url", url + URL_SUFFIX);
		activity.startActivity(intent);
	}

	public void requestReadTime(Context context) {
	}

	public void loadDigest() {
	}

	public void refreshDigest() {
	}

	public void setSignListener(LifecycleCallbacks signListener) {
		this.signListener = signListener;
	}

	private void startSignTimer() {
	}

	private void stopSignTimer() {
	}

	private void registerReceiver(final Context context) {
	}

	private void unregisterReceiver(Context context) {
	}

	public void setSignShown(boolean signShown) {
	}

	public void setDigestShown(boolean digestShown) {
	}

	public void clearSignData() {
	}

	public void init() {
	}

	public void setIsSwitchOn(boolean isSwitchOn) {
	}
}
