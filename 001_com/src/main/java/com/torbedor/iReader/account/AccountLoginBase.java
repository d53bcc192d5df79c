/*
 * Shared base for login-type requests: it parses the server's JSON login reply, checks that the
 * returned account fits the current scene, and writes the profile into the Account singleton. It
 * also tracks which request is the current one. A request calls resetState or markActive before
 * sending, which stamps both a per-instance value and a class-wide value. A reply is worth
 * handling only while isActive finds the two equal, and markSyncTime or a newer request's stamp
 * makes older requests inactive. The static sign helpers add a timestamp and a sign computed over
 * the sorted parameter string.
 */
package com.torbedor.iReader.account;

import android.os.SystemClock;

import com.vellelor.iReader.ui.activity.StartupState;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

import app.core.Dismissable;
import app.core.UserProfile;

public abstract class AccountLoginBase implements Dismissable {

    /**
     * Negative codes set on the client side, kept apart from the server's own code values;
     * parseLoginResponse writes ERROR_ACCOUNT_MISMATCH itself.
     */
    public static final int ERROR_LOCAL_CANCEL = -10;
    public static final int ERROR_ACCOUNT_MISMATCH = -2;
    public static final int ERROR_UNKNOWN = -1;

    /**
     * Class-wide stamp of the latest markActive or markSyncTime; read and written only under the
     * AccountLoginBase class lock.
     */
    private static long lastSyncTime = 0;

    public LoginType loginScene;
    public UserProfile                session;
    /**
     * Result code of the last parsed reply: the server's code, or ERROR_ACCOUNT_MISMATCH when the
     * scene check fails; resetState sets it back to 0.
     */
    public int mErrorno;

    public String message;
    public String pcodeSid;
    /**
     * Passed to saveLastLogin together with loginScene after a successful reply.
     */
    public String pendingAccount;
    /** Account compared against in the NeedBindPhone scene */
    public String pendingPhone = "";
    /**
     * When true, a successful reply skips the profile update, the same as the Forget scene.
     */
    private boolean isForget;
    public boolean              newlyBind;
    public IAccountChangeCallback accountChangeCallback;
    public boolean              mergedFlag;

    /**
     * This instance's copy of the stamp taken in markActive; isActive compares it with
     * lastSyncTime.
     */
    private long                syncStamp;

    /**
     * Only ChangePwd, BundPhone and NeedBindPhone count as non-normal; any other scene, including
     * a null loginScene, is normal.
     */
    public boolean isNormalScene() {
        return !(loginScene == LoginType.ChangePwd || loginScene == LoginType.BundPhone || loginScene == LoginType.NeedBindPhone);
    }

    /**
     * The account a reply must match: the pending phone in the NeedBindPhone scene, otherwise the
     * stored user name.
     */
    private String getLocalAccount() {
        return loginScene == LoginType.NeedBindPhone ? pendingPhone : Account.getInstance().getUserName();
    }

    /**
     * Uses equals on the local account, so a null argument counts as changed.
     */
    public boolean isAccountChanged(String account) {
        return !getLocalAccount().equals(account);
    }

    /**
     * Adds the timestamp first so that it is part of the signed string, then stores the result
     * under KEY_SIGN; the map is changed in place. The sign is whatever Account.decryptString
     * returns for the sorted parameter string.
     */
    public static void signParams(Map<String, String> params) {
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String sortStr = Util.getSortedParamStr(params);
        String sign = Account.getInstance().decryptString(sortStr);
        params.put(KEY_SIGN, sign);
    }

    /**
     * Same steps as signParams, but the sign comes from Security.hash over the sorted string.
     */
    public static void signParamsWithHash(Map<String, String> params) {
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String sortStr = Util.getSortedParamStr(params);
        String sign = Security.hash(sortStr);
        params.put(KEY_SIGN, sign);
    }

    public static final String KEY_SIGN      = "sign";
    public static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Returns true only when the reply's code is 0, the body holds name and reg_type, and neither
     * the scene check nor the callback rejects it. A non-zero code leaves that code and msg in
     * mErrorno and message and returns false. Any parse exception, for example a missing code,
     * msg, body, name or reg_type, is printed and also gives false, with mErrorno holding whatever
     * was set before the failure.
     */
    public boolean parseLoginResponse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            mErrorno = jsonObject.getInt(ResponseKeys.CODE);
            message = jsonObject.getString(AccountLoginBase.ResponseKeys.MSG);
            if (mErrorno == 0) {
                JSONObject obj = jsonObject.getJSONObject(ResponseKeys.BODY);
                String strName = obj.getString(ResponseKeys.NAME);
                String strType = obj.getString(ResponseKeys.REG_TYPE);
                String strToken = obj.optString(ResponseKeys.TOKEN, "");
                String strNick = obj.optString(ResponseKeys.NICK, "");
                String strAvatar = obj.optString(ResponseKeys.AVATAR, "");
                String strZYEID = obj.optString(ResponseKeys.ZYEID, "");
                // pcodeSid becomes null, not an empty string, when the key is absent.
                pcodeSid = obj.optString(ResponseKeys.PCODE_SID, null);
                newlyBind = obj.optBoolean(ResponseKeys.IS_NEWLY_BIND, false);
                mergedFlag = obj.optBoolean(ResponseKeys.MERGED_FLAG, false);
                obj.optString(ResponseKeys.PHONE, "");

                // Example: in ChangePwd with stored user name a, a reply naming b sets mErrorno to
                // -2 and returns false before any profile change.
                if (!isNormalScene()) {
                    // In password change / phone binding the account must stay the same
                    if (isAccountChanged(strName)) {
                        mErrorno = ERROR_ACCOUNT_MISMATCH;
                        return false;
                    }
                } else {
                    // In normal scenes the callback can veto the switch from the stored user name
                    // to the returned one; a veto returns false while mErrorno stays 0.
                    if (accountChangeCallback != null) {
                        if (isNormalScene() && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), strName)) {
                            return false;
                        }
                    }
                }

                // The profile, zyeid and last-login data are written only outside the Forget flow;
                // inside that flow the method still returns true.
                if (loginScene != LoginType.Forget && !isForget) {
                    Account.getInstance().updateUserProfileWithInfo(session, strName, strType, strNick, strAvatar, strToken);
                    Account.getInstance().setAccountZyeid(strZYEID);
                    Account.getInstance().saveLastLogin(pendingAccount, loginScene);

                    showLoginIfNeeded();
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing until StartupState reports ready; after that, if Account still has no logged-in
     * user, it runs AccountRegister.registerAccount.
     */
    public static void showLoginIfNeeded() {
        if (!StartupState.isReady()) {
            return;
        }
        if (!Account.getInstance().isLoggedIn()) {
            AccountRegister register = new AccountRegister();
            register.registerAccount();
        }
    }

    public void setAccountChangeCallback(IAccountChangeCallback cb) {
        accountChangeCallback = cb;
    }

    public class ResponseKeys {
        public static final String CODE          = "code";
        public static final String MSG           = "msg";
        public static final String BODY          = "body";
        public static final String NAME          = "name";
        public static final String REG_TYPE      = "reg_type";
        public static final String NICK          = "nick";
        public static final String AVATAR        = "avatar";
        public static final String TOKEN         = "token";
        public static final String NEW_PHONE     = "newphone";
        public static final String PCODE_SID     = "pcode_sid";
        public static final String IS_NEWLY_BIND = "is_newly_bind";
        public static final String MERGED_FLAG   = "merged_flag";
        public static final String ZYEID         = "zyeid";
        public static final String PHONE         = "phone";
    }

    /** Marks this request as the latest one; earlier requests become stale. */
    @Override
    public void markActive() {
        // Both stamps come from one uptime reading under the class lock, so this instance becomes
        // current and an instance stamped earlier stops being active.
        synchronized (AccountLoginBase.class) {
            lastSyncTime = syncStamp = SystemClock.uptimeMillis();
        }
    }

    /** Whether no newer request or {@link #markSyncTime()} has superseded this one. */
    @Override
    public boolean isActive() {
        synchronized (AccountLoginBase.class) {
            return lastSyncTime == syncStamp;
        }
    }

    /** Clears the result of the previous request and makes this request the current one. */
    public void resetState() {
        // Resets only the fields that parseLoginResponse fills; session, pendingAccount, the scene
        // and the callback stay as they are.
        mErrorno = 0;
        message = null;
        pcodeSid = null;
        newlyBind = false;
        mergedFlag = false;
        markActive();
    }

    public void setIsForget(boolean isForget) {
        this.isForget = isForget;
    }

    /** Invalidates all pending requests. */
    public static void markSyncTime() {
        // Only the class-wide stamp moves, so isActive turns false for any instance stamped at an
        // earlier uptime until that instance calls markActive again.
        synchronized (AccountLoginBase.class) {
            lastSyncTime = SystemClock.uptimeMillis();
        }

    }
}
