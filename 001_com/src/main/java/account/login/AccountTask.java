/*
 * Keeps the state and helpers shared by account requests. Subclasses call markRequestStart before
 * posting and check isRequestValid when the reply arrives, so only the newest request across all
 * AccountTask instances is acted on, through the static lastTouchTime. parseResponse reads a
 * server reply into errorCode and errorMsg, checks the returned user against the flow, lets
 * accountChangeCallback veto a switch, and then writes the user into the Account instance. The
 * static signParams helpers add a timestamp and a signature to a parameter map before it is sent.
 */
package account.login;

import android.os.SystemClock;

import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

import h1.AgreementManager;

public abstract class AccountTask implements RequestGuard {

    public class AccountResponseKeys {

        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String NAME = "name";
        public static final String REG_TYPE = "reg_type";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String TOKEN = "token";
        public static final String NEW_PHONE = "newphone";
        public static final String PCODE_SID = "pcode_sid";
        public static final String IS_NEWLY_BIND = "is_newly_bind";
        public static final String MERGED_FLAG = "merged_flag";
        public static final String ZYEID = "zyeid";
        public static final String PHONE = "phone";
    }

    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_ACCOUNT_MISMATCH = -2;
    public static final int ERROR_INVALID = -10;
    public LoginStep flowType;
    public UserInfo userInfo;
    public IAccountChangeCallback accountChangeCallback;
    public long requestTime;
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_SIGN = "sign";
    public String errorMsg;
    public int errorCode;
    public boolean skipSave;
    public String pcodeSid;
    public String phone;
    public boolean newlyBound;
    public boolean mergedFlag;
    public static long lastTouchTime = 0L;
    /**
     * Stamps the shared time without touching any task's requestTime, so requests already in
     * flight stop counting as valid, barring one started in the same millisecond.
     */
    public static void markStaticTime() {
        synchronized (AccountTask.class) {
            lastTouchTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * In the NeedBindPhone flow the reply's user is compared with defaultUserName, which is empty
     * unless set, instead of the Account user name.
     */
    private String getCurrentUserName() {
        if (flowType == LoginStep.NeedBindPhone) {
            return defaultUserName;
        }
        return Account.getInstance().getUserName();
    }

    /**
     * Does nothing until the agreement is accepted; after that it starts an automatic registration
     * whenever the account is not valid.
     */
    public static void ensureLoggedIn() {
        if (!AgreementManager.isAgreed()) {
            return;
        }
        if (!Account.getInstance().isValid()) {
            new AccountAutoRegister().startK12Register();
        }
    }

    // Only the most recently started request across all tasks is considered valid
    @Override
    public boolean isRequestValid() {
        synchronized (AccountTask.class) {
            return lastTouchTime == requestTime;
        }
    }

    /**
     * Writes one uptime value to both the shared time and this task's time under the class lock,
     * so the exact equality in isRequestValid holds only for the latest starter.
     */
    @Override
    public void markRequestStart() {
        synchronized (AccountTask.class) {
            lastTouchTime = requestTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * False only for ChangePwd, BundPhone and NeedBindPhone, the flows in which parseResponse
     * demands that the reply's user equal the current one.
     */
    public boolean isLoggedInFlow() {
        return flowType != LoginStep.ChangePwd
            && flowType != LoginStep.BundPhone
            && flowType != LoginStep.NeedBindPhone;
    }

    public boolean isUserChanged(String newUserName) {
        String current = getCurrentUserName();
        return !current.equals(newUserName);
    }

    /**
     * Any missing required key (code, msg, body.name, body.reg_type) or other exception returns
     * false; a nonzero server code returns false with that code and message kept.
     */
    public boolean parseResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            errorCode = json.getInt(AccountResponseKeys.CODE);
            errorMsg = json.getString(AccountResponseKeys.MSG);
            if (errorCode != 0) {
                return false;
            }

            JSONObject body = json.getJSONObject(AccountResponseKeys.BODY);
            String userName = body.getString(AccountResponseKeys.NAME);
            String regType = body.getString(AccountResponseKeys.REG_TYPE);
            String userKey = body.optString(AccountResponseKeys.TOKEN, "");
            String nick = body.optString(AccountResponseKeys.NICK, "");
            String avatar = body.optString(AccountResponseKeys.AVATAR, "");
            String zyeid = body.optString(AccountResponseKeys.ZYEID, "");
            pcodeSid = body.optString(AccountResponseKeys.PCODE_SID, null);
            newlyBound = body.optBoolean(AccountResponseKeys.IS_NEWLY_BIND, false);
            mergedFlag = body.optBoolean(AccountResponseKeys.MERGED_FLAG, false);
            body.optString(AccountResponseKeys.PHONE, "");

            // For example, in ChangePwd a reply naming a different user fails with errorCode -2
            // and nothing is saved.
            if (!isLoggedInFlow() && isUserChanged(userName)) {
                errorCode = ERROR_ACCOUNT_MISMATCH;
                return false;
            }
            // A veto returns false while errorCode is still 0, so callers cannot tell it from
            // success by the code alone.
            if (accountChangeCallback != null
                && isLoggedInFlow()
                && !accountChangeCallback.onBeforeAccountChange(
                Account.getInstance().getUserName(),
                userName)) {
                return false;
            }
            // The Forget flow and skipSave both prevent saving; otherwise user, zyeid and last
            // login are stored before ensureLoggedIn runs.
            if (flowType != LoginStep.Forget && !this.skipSave) {
                Account.getInstance().updateUserInfo(userInfo, userName, regType, nick, avatar, userKey);
                Account.getInstance().setZyEid(zyeid);
                Account.getInstance().saveLastLogin(phone, flowType);
                ensureLoggedIn();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setAccountChangeCallback(IAccountChangeCallback callback) {
        this.accountChangeCallback = callback;
    }

    public void setSkipSave(boolean skip) {
        this.skipSave = skip;
    }

    public String defaultUserName = "";

    /**
     * The timestamp is put first so the signature covers it; sign is added after hashing so it is
     * not part of its own input. The map is changed in place.
     */
    public static void signParams(Map<String, String> params) {
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String sortedParamStr = Util.getSortedParamStr(params);
        params.put(KEY_SIGN, Security.hash(sortedParamStr));
    }

    public static void signParamsWithAccount(Map<String, String> params) {
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String sortedParamStr = Util.getSortedParamStr(params);
        params.put(KEY_SIGN, Account.getInstance().sign(sortedParamStr));
    }
}
