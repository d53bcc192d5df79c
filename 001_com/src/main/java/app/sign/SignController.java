/*
 * Process-wide holder of sign-in state: sign data, digest data, activity info, a callback and a
 * visibility flag, reached through a lazily created singleton. Login is judged by a non-empty
 * account user name, and the network counts as available when the last network type is not -1.
 * Reads of the digest through getDigestLocked take a ReentrantLock, while getDigestData reads the
 * field directly.
 */
package app.sign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.sign.DigestData;

import java.util.concurrent.locks.ReentrantLock;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;

public class SignController {
    public static final String KEY_SHELF_READ_TIME = "shelfReadTime";
    public static final String KEY_SHELF_TOTAL_TIME = "shelfTotalTime";
    public static final String KEY_SHELF_READ_DATE = "shelfReadDate";
    public static final String TAG = "SignController";

    public static SignController instance;

    public static final String KEY_SHOW_SIGN_DATE = "showSignDate";
    public static final String KEY_DEFAULT_DIGEST = "default_bookdigest";
    /**
     * Starts with "&" so it can follow an existing query string.
     */
    public static final String PARAM_PK = "&pk=client_ShfDe_Punch";

    public boolean active;
    public SignCallback callback;
    public SignData signData;
    public DigestData digestData;
    public SignActivityInfo activityInfo;
    public BroadcastReceiver receiver;
    public Handler handler;
    public boolean visible;

    public SignController() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each creating one.
     */
    public static SignController getInstance() {
        if (instance == null) {
            synchronized (SignController.class) {
                if (instance == null) {
                    instance = new SignController();
                }
            }
        }

        return instance;
    }

    public DigestData getDigestData() {
        return digestData;
    }

    /**
     * 获取活动数据
     */
    public SignActivityInfo getActivity() {
        return activityInfo;
    }

    /**
     * 获取签到数据
     */
    public SignData getSignData() {
        return signData;
    }

    public boolean isActive() {
        return active;
    }

    public void setVisible(boolean visible) {

    }

    public void setCallback(SignCallback callback) {
        this.callback = callback;
    }

    public void start() {

    }

    public boolean isSupported() {
        return false;
    }

    public void refresh() {

    }

    public void showDialog(Context context) {

    }

    public void checkSign(Context context) {

    }

    private boolean isLoggedIn() {
        // A null or empty user name counts as logged out.
        return !TextUtils.isEmpty(Account.getInstance().getUserName());
    }

    private boolean isNetworkAvailable() {
        // Any last network type other than -1 counts as connected.
        return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
    }

    private void onStart() {

    }

    private void onStop() {

    }

    private void registerReceiver(Context context) {

    }

    private void unregisterReceiver(Context context) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void requestSign() {

    }

    /**
     * Guards digestData in getDigestLocked; other accessors of the field do not take it.
     */
    public ReentrantLock lock = new ReentrantLock();

    private void loadCache() {

    }

    private DigestData getDigestLocked() {
        try {
            // lock() is called inside the try block, and the unlock in finally also runs on the
            // return path.
            lock.lock();
            return digestData;
        } finally {
            lock.unlock();
        }
    }

    public void setReadingEnabled(boolean visible) {
    }

    public void setSignEnabled(boolean visible) {
    }

    private void saveDigest(DigestData digest) {
    }

    private void reset() {

    }

    public class SignHttpListener implements HttpEventListener {
        /**
         * Flag given at construction and kept on the listener for its event handling.
         */
        public boolean reset;

        public SignHttpListener(boolean reset) {
            this.reset = reset;
        }

        @Override
        public void onHttpEvent(HttpChannel event, int type, Object data) {
        }
    }

}
