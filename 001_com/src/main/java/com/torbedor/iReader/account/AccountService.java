/*
 * Exposes an IAccountProvider binder that lets callers in other processes obtain account data.
 * Each call first identifies the caller by package name, taken from the calling pid with a
 * fallback to the calling uid, and by that package's signature; a caller that cannot be identified
 * is rejected. setAuthToken and saveAccount start AuthorActivity in a new task and then block on
 * the shared authLock until it is notified, after which they read the outcome from the static
 * lastAuthResult and pendingTokens. saveAccount also reuses and stores tokens in the private
 * "auth" SharedPreferences. getAppData, getSessionId and getUserToken each serve only callers
 * whose signature matches one fixed value, and every binder method is synchronized on the stub, so
 * one blocking authorization holds up all other calls on it.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountService extends Service {

    /**
     * Written outside this class and read by setAuthToken and saveAccount right after authLock
     * wakes them. It must be set before authLock is notified; otherwise the waiting call sees the
     * previous value.
     */
    public static boolean lastAuthResult = false;

    /**
     * Keyed by appId. After a successful wait, the entry's uid, token, expire and error number are
     * copied into the caller's token.
     */
    public static ArrayMap<String, AuthToken> pendingTokens = new ArrayMap<String, AuthToken>();

    /**
     * Monitor that the binder calls launching AuthorActivity wait on. Whoever completes the
     * authorization has to notify it, or the binder thread stays blocked.
     */
    public static Object authLock = new Object();

    // 允许获取 zyeid 的客户端签名
    private static final String gameSignature = "7934ddf98821f51128f8cdeda3171277";
    // 允许获取用户名的客户端签名
    private static final String readerSignature = "669f6cf679b3865988a6eb4173d0b909";

    /**
     * Holds one cached token per appId, each stored as a JSON string using the Keys fields.
     */
    private static final String AUTH_PREF_NAME = "auth";

    /**
     * Runs APP.initAPPData() when the service object is created, before onBind can hand out the
     * binder.
     */
    public AccountService() {
        APP.initAPPData();
    }

    private final IAccountProvider.Stub binder = new IAccountProvider.Stub() {

        // Sent to AuthorActivity as the "showLogin" extra. It starts as true and changes only
        // through setAutoLogin, so every caller of this binder shares it.
        private boolean showLogin = true;

        // Returns true and fills token only when a cached entry exists for appId and it passes
        // every check: its uid equals buildSignToken(appId) for the current account, its package
        // name and signature match the caller's, and it has not expired. A missing field throws
        // JSONException and counts as no token. Expiry is stored in absolute milliseconds and
        // converted back to seconds left: saved at T with expire 7200 it holds T+7,200,000, and
        // loading at T+3,600,000 sets expire to 3600.
        private final boolean loadValidToken(String appId, String pkgName, String pkgSign, AuthToken token) {
            try {
                String authToken = getSharedPreferences(AUTH_PREF_NAME, Context.MODE_PRIVATE).getString(appId, null);
                String uid = Account.getInstance().buildSignToken(appId);
                if (!TextUtils.isEmpty(authToken)) {
                    JSONObject json = new JSONObject(authToken);
                    String savedUid = json.getString(Keys.UID);
                    String savedPackageName = json.getString(Keys.NAME);
                    String savedPackageSign = json.getString(Keys.SIGN);
                    String savedToken = json.getString(Keys.TOKEN);
                    long savedExpires = json.getLong(Keys.EXPIRES);
                    if (uid.equals(savedUid) && pkgName.equals(savedPackageName)
                            && pkgSign.equals(savedPackageSign) && savedExpires >= System.currentTimeMillis()) {
                        token.setUid(savedUid);
                        token.setToken(savedToken);
                        token.setExpire((savedExpires - System.currentTimeMillis()) / 1000);
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        // Stores the expiry as an absolute time, now plus token.getExpire() seconds in
        // milliseconds, so loadValidToken can compare it with the clock. Any error returns false
        // and does not fail the calling flow.
        private final boolean saveToken(String appId, String pkgName, String pkgSign, AuthToken token) {
            try {
                SharedPreferences sp = getSharedPreferences(AUTH_PREF_NAME, Context.MODE_PRIVATE);
                JSONObject newTokenObj = new JSONObject();
                newTokenObj.put(Keys.NAME, pkgName);
                newTokenObj.put(Keys.SIGN, pkgSign);
                newTokenObj.put(Keys.UID, token.getUid());
                newTokenObj.put(Keys.TOKEN, token.getToken());
                newTokenObj.put(Keys.EXPIRES, System.currentTimeMillis() + token.getExpire() * 1000);
                Util.setSetting(sp, appId, newTokenObj.toString());
                return true;
            } catch (Exception e) {

            }
            return false;
        }

        // The pid lookup is tried first. The uid lookup runs only when the pid lookup finds
        // nothing and the SDK level is above KITKAT_WATCH (API 20). A null result makes every
        // binder method refuse the caller.
        private final String getCallingPackageName() {
            String clientPkgName = Util.getPackageNameByPid(AccountService.this, Binder.getCallingPid());
            if (clientPkgName == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                clientPkgName = Util.getPackageNameByUidForZyGame(AccountService.this, Binder.getCallingUid());
            }
            return clientPkgName;
        }

        @Override
        public synchronized boolean setAuthToken(String appId, AuthToken token) throws RemoteException {
            // 检测客户端包名
            String clientPkgName = getCallingPackageName();
            if (clientPkgName == null) {
                return false;
            }
            // 检测客户端签名
            String clientPkgSign = Util.getPackageSignatureByPackageName(AccountService.this, clientPkgName);
            if (clientPkgSign == null) {
                return false;
            }
            // authFlag 0：不使用缓存
            Intent intent = new Intent(AccountService.this, AuthorActivity.class);
            // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK, because
            // there is no existing activity task to join.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("packageSign", clientPkgSign);
            intent.putExtra("packageName", clientPkgName);
            intent.putExtra("showLogin", showLogin);
            intent.putExtra("authFlag", 0);
            AccountService.this.startActivity(intent);
            boolean lastAuthResult = false;
            // The binder thread blocks here until authLock is notified. An interrupt is only
            // logged and leaves the result false, and the static flag is copied while the lock is
            // held.
            synchronized (authLock) {
                try {
                    authLock.wait();
                    lastAuthResult = AccountService.lastAuthResult;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
            // pendingTokens is consulted only after a successful result. An entry without a valid
            // uid and token still passes back its error number. The return value is
            // token.isValid(), so a true flag without a usable pending token still yields false.
            if (lastAuthResult) {
                AuthToken pendingToken = AccountService.pendingTokens.get(appId);
                if (null != pendingToken && pendingToken.isValid()) {
                    token.setUid(pendingToken.getUid());
                    token.setToken(pendingToken.getToken());
                    token.setExpire(pendingToken.getExpire());
                    token.setErrorNo(pendingToken.getErrorNo());
                } else if (pendingToken != null) {
                    token.setErrorNo(pendingToken.getErrorNo());
                }
            }
            return token.isValid();
        }

        @Override
        public synchronized void setAutoLogin(boolean show) throws RemoteException {
            // Affects only launches that begin after this call, because showLogin is read each
            // time an intent is built.
            showLogin = show;
        }

        @Override
        public synchronized boolean saveAccount(String appId, boolean forcePage, AuthToken token)
                throws RemoteException {
            // 检测客户端包名
            String clientPkgName = getCallingPackageName();
            if (clientPkgName == null) {
                return false;
            }
            // 检测客户端签名
            String clientPkgSign = Util.getPackageSignatureByPackageName(AccountService.this, clientPkgName);
            if (clientPkgSign == null) {
                return false;
            }
            // With forcePage false, a matching unexpired cached token is returned without any UI.
            // With forcePage true, the call always goes through AuthorActivity.
            if (!forcePage) {
                if (loadValidToken(appId, clientPkgName, clientPkgSign, token)) {
                    return true;
                }
            }
            // authFlag 1：使用缓存
            Intent intent = new Intent(AccountService.this, AuthorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("packageSign", clientPkgSign);
            intent.putExtra("packageName", clientPkgName);
            intent.putExtra("showLogin", showLogin);
            intent.putExtra("authFlag", 1);
            AccountService.this.startActivity(intent);
            boolean lastAuthResult = false;
            synchronized (authLock) {
                try {
                    authLock.wait();
                    lastAuthResult = AccountService.lastAuthResult;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
            if (lastAuthResult) {
                AuthToken pendingToken = AccountService.pendingTokens.get(appId);
                if (null != pendingToken && pendingToken.isValid()) {
                    token.setUid(pendingToken.getUid());
                    token.setToken(pendingToken.getToken());
                    token.setExpire(pendingToken.getExpire());
                    token.setErrorNo(pendingToken.getErrorNo());
                } else if (pendingToken != null) {
                    token.setErrorNo(pendingToken.getErrorNo());
                }
            }
            // Only a token with a non-empty uid and token is cached, and it replaces any earlier
            // entry for this appId.
            boolean valid = token.isValid();
            if (valid) {
                saveToken(appId, clientPkgName, clientPkgSign, token);
            }
            return valid;
        }

        @Override
        public synchronized String getAppData(String port) throws RemoteException {
            String clientPkgName = getCallingPackageName();
            if (clientPkgName == null) {
                return null;
            }
            String clientPkgSign = Util.getPackageSignatureByPackageName(AccountService.this, clientPkgName);
            if (clientPkgSign == null) {
                return null;
            }
            // Only a caller whose signature equals readerSignature receives the current user name;
            // every other caller gets null.
            if (!readerSignature.equals(clientPkgSign)) {
                return null;
            }
            return Account.getInstance().getUserName();
        }

        @Override
        public synchronized String getSessionId(String appId) throws RemoteException {
            String clientPkgName = getCallingPackageName();
            if (clientPkgName == null) {
                return null;
            }
            String clientPkgSign = Util.getPackageSignatureByPackageName(AccountService.this, clientPkgName);
            if (clientPkgSign == null) {
                return null;
            }
            // Only a caller signed with gameSignature gets a session ID. That ID comes from
            // AuthOpenCodeManager.requestAuthorization, using the caller's appId, package name and
            // signature.
            if (!gameSignature.equals(clientPkgSign)) {
                return null;
            }
            AuthOpenCodeManager client = new AuthOpenCodeManager();
            return client.requestAuthorization(appId, clientPkgName, clientPkgSign);
        }

        @Override
        public synchronized String getUserToken(String port) throws RemoteException {
            String clientPkgName = getCallingPackageName();
            if (clientPkgName == null) {
                return null;
            }
            String clientPkgSign = Util.getPackageSignatureByPackageName(AccountService.this, clientPkgName);
            if (clientPkgSign == null) {
                return null;
            }
            // the token is signed from the user name, which only the reader client may get
            if (!readerSignature.equals(clientPkgSign)) {
                return null;
            }
            // The port argument goes straight to buildSignToken, the same call loadValidToken
            // makes with an appId.
            return Account.getInstance().buildSignToken(port);
        }

        // JSON field names of a cached token record. loadValidToken reads exactly the fields that
        // saveToken writes.
        public class Keys {

            public static final String NAME = "name";
            public static final String SIGN = "sign";
            public static final String UID = "uid";
            public static final String TOKEN = "token";
            public static final String EXPIRES = "expires";

        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
