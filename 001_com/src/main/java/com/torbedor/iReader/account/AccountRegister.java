/*
 * Registers the device's account with the server and falls back to an automatic registration
 * request when that fails. registerAccount gates calls with a static in-progress flag and a
 * two-minute window after the last success, then posts signed device parameters. On a rejected
 * reply or a network failure it hands over to requestAutoRegister, which retries network failures
 * until a per-instance counter reaches three. Each parser checks its own reply format, lets the
 * inherited account-change callback veto the switch, and writes the new user into the shared
 * Account. The RegisterCallback gets onStart for each request sent and at most one onResult for
 * the whole chain.
 */
package com.torbedor.iReader.account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.SensorDataManager;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpsClient;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.NetCallback;

public class AccountRegister extends AccountLoginBase {
    private final static int MAX_RETRY_COUNT = 3;
    private final static int RETRY_INTERVAL_MS = 120000;//两分钟
    /**
     * Static, so the two-minute window is shared by every instance; it is set only after a
     * successful registration, so failures do not start a wait.
     */
    private static long lastRegisterTime=0;
    /**
     * Shared across instances: written from the network callbacks and read by registerAccount on
     * the calling thread.
     */
    private static volatile boolean registering;

    public class RegisterParamKeys {
        public static final String CLIENT_ID = "client_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String DEVICE = "device";
        public static final String IS_CREATE_ZYEID = "is_create_zyeid";
        public static final String IMEI = "imei";
    }

    public class RegisterResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";

        public static final String NICK = "nick";
        public static final String PHONE = "phone";
        public static final String REG_TYPE = "reg_type";
        public static final String NAME = "name";
        public static final String ZYEID = "zyeid";
    }

    public class LoginResponseKeys {
        public static final String STATUS = "Status";
        public static final String OK = "OK";
        public static final String DATA = "Data";

        public static final String USER_NAME = "UserName";
        public static final String USER_TOKEN = "UserToken";
        public static final String RGT = "Rgt";
        public static final String NICK_NAME = "NickName";
        public static final String PHONE = "phone";
        public static final String USER_INFO = "userInfo";
        public static final String ZYEID = "zyeid";
    }

    private HttpsClient request;

    private RegisterCallback callback;

    /**
     * Counts network-failure retries for this instance; the register and auto-register callbacks
     * share it.
     */
    private int retryCount;

    /**
     * The static helpers below give the anonymous NetCallbacks access to fields and methods;
     * setRegistering, setLastRegisterTime and addRetryCount return the new value.
     */
    public static boolean setRegistering(boolean registering) {
        AccountRegister.registering = registering;
        return registering;
    }

    public static boolean parseRegistResponse(AccountRegister accountRegister, String resultStr) {
        return accountRegister.applyRegistResponse(resultStr);
    }

    public static void retryAutoRegister(AccountRegister accountRegister) {
        accountRegister.requestAutoRegister();
    }

    public static long setLastRegisterTime(long lastRegisterTime) {
        AccountRegister.lastRegisterTime = lastRegisterTime;
        return lastRegisterTime;
    }

    public static RegisterCallback getRegisterCallback(AccountRegister accountRegister) {
        return accountRegister.callback;
    }

    public static int getRetryCount(AccountRegister accountRegister) {
        return accountRegister.retryCount;
    }

    public static int addRetryCount(AccountRegister accountRegister, int i) {
        return accountRegister.retryCount += i;
    }

    public static boolean parseAutoRegisterResult(AccountRegister accountRegister, String resultStr) {
        return accountRegister.parseAutoRegisterResponse(resultStr);
    }

    private Map<String, String> buildRegistParams() {
        // Every parameter, including is_create_zyeid, is in the map before signParamsWithHash
        // runs, so all of them feed the signing step.
        ArrayMap<String, String> aParams = new ArrayMap<String, String>();
        aParams.put(RegisterParamKeys.IMEI, DeviceInfor.getIMEI());
        aParams.put(RegisterParamKeys.CLIENT_ID, Account.getInstance().getUserID());
        aParams.put(RegisterParamKeys.CHANNEL_ID, Device.channel);
        aParams.put(RegisterParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        aParams.put(RegisterParamKeys.DEVICE, DeviceInfor.mModelNumber);
        aParams.put(RegisterParamKeys.IS_CREATE_ZYEID, "1");
        signParamsWithHash(aParams);

        return aParams;
    }

    /**
     * Expects {"code":0,"body":{...}}. mErrorno is stored before the check, so callers can
     * read a non-zero code. name and reg_type are required (getString throws, giving false); nick,
     * zyeid and phone default to "".
     */
    private boolean applyRegistResponse(String resultStr) {

        try {
            JSONObject res = new JSONObject(resultStr);
            mErrorno = res.getInt(RegisterResponseKeys.CODE);
            if (mErrorno != 0) {
                return false;
            }
            JSONObject data = res.getJSONObject(RegisterResponseKeys.BODY);

            final String userName = data.getString(RegisterResponseKeys.NAME);
            final String userRegName = data.getString(RegisterResponseKeys.REG_TYPE);
            final String userNick = data.optString(RegisterResponseKeys.NICK, "");
            final String userZyEID = data.optString(RegisterResponseKeys.ZYEID, "");
            final String userPhone = data.optString(RegisterResponseKeys.PHONE, "");

            // The inherited accountChangeCallback can veto the switch from the current user name
            // to the new one; a veto returns false and leaves Account untouched.
            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                return false;
            }

            // This reply carries no token, so the token argument is "" here, while the
            // auto-register path passes UserToken.
            Account.getInstance().updateUserInfo("", "", null, userName, userRegName, userNick, "", userPhone);
            Account.getInstance().setAccountZyeid(userZyEID);
            return true;

        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    private boolean parseAutoRegisterResponse(String respStr) {
        try {
            // A reply whose top-level value is not an object fails the cast, which is caught below
            // and gives false.
            JSONObject respObj = (JSONObject) new JSONTokener(respStr).nextValue();
            String status = respObj.getString(LoginResponseKeys.STATUS);
            // Uses a different envelope from applyRegistResponse: Status is matched
            // case-insensitively against OK, then Data must hold UserName and Rgt.
            if (status == null || !status.equalsIgnoreCase(LoginResponseKeys.OK)) {
                return false;
            }

            JSONObject data = respObj.getJSONObject(LoginResponseKeys.DATA);
            final String userName = data.getString(LoginResponseKeys.USER_NAME);
            final String userRegName = data.getString(LoginResponseKeys.RGT);
            final String userNick = data.optString(LoginResponseKeys.NICK_NAME, "");
            final String userToken = data.optString(LoginResponseKeys.USER_TOKEN, "");
            final String userZyEID = data.optString(RegisterResponseKeys.ZYEID, "");

            String userPhone = "";
            // The phone number is optional and nested under userInfo; without that object it stays
            // "".
            JSONObject userInfo = data.optJSONObject(LoginResponseKeys.USER_INFO);
            if (userInfo != null) {
                userPhone = userInfo.optString(LoginResponseKeys.PHONE, "");
            }

            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                return false;
            }

            Account.getInstance().updateUserInfo("", "", null, userName, userRegName, userNick, userToken, userPhone);
            Account.getInstance().setAccountZyeid(userZyEID);
            return true;
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    private void requestAutoRegister() {
        // resetState comes from the base class and runs before every auto-register request,
        // retries included.
        resetState();

        // Replaces the request field, so each retry drops the reference to the previous client.
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int errorCode, Object obj) {
                switch (errorCode) {
                    case 5:
                            // The flag is cleared before the scene check, so a result dropped here
                            // still ends the in-progress state, and no callback is made.
                            setRegistering(false);
                            if (!isNormalScene()) {
                                return;
                            }
                        String respStr = (String) obj;
                        boolean success = parseAutoRegisterResult(AccountRegister.this, respStr);
                        if (getRegisterCallback(AccountRegister.this) != null) {
                            getRegisterCallback(AccountRegister.this).onResult(success, AccountRegister.this.mErrorno);
                        }

                        // Only a success starts the two-minute window, so registerAccount can run
                        // again at once after a failed parse.
                        if (success) {
                            setLastRegisterTime(System.currentTimeMillis());
                        }
                        break;
                    case 0:

                            if (!isNormalScene()) {
                                setRegistering(false);
                                return;
                            }

                            // Example: a first network failure in registerAccount raises the count
                            // from 0 to 1 and tries auto-register. Later failures raise it to 2
                            // and then 3. The next failure finds 3 not below MAX_RETRY_COUNT and
                            // reports onResult(false, -1).
                            if (getRetryCount(AccountRegister.this) < MAX_RETRY_COUNT) {
                                addRetryCount(AccountRegister.this, 1);
                                retryAutoRegister(AccountRegister.this);
                            } else {
                                setRegistering(false);
                                if (getRegisterCallback(AccountRegister.this) != null) {
                                    getRegisterCallback(AccountRegister.this).onResult(false, -1);
                                }
                            }

                        break;
                }
            }
        });

        Map<String, String> aParams = buildRegistParams();

        if (callback != null) {
            callback.onStart();
        }

        String registerUrl = URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER);
        request.postForm(registerUrl, aParams);
    }

    /**
     * Ignored while a chain is running or within RETRY_INTERVAL_MS of the last success. For
     * example, with last 1,000,000 and now 1,060,000 the gap of 60,000 is under 120,000, so the
     * call is ignored. Math.abs also treats a time up to two minutes before lastRegisterTime as
     * recent, and with the initial value 0 the window check passes.
     */
    public void registerAccount() {
        //短时间内操作
        if(registering==true||Math.abs(System.currentTimeMillis()-lastRegisterTime)<RETRY_INTERVAL_MS){
            return;
        }
        // Set before the request. Cleared when the chain ends, including any auto-register fallback.
        registering=true;
        request =  new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int errorCode, Object obj) {
                switch (errorCode) {
                    case 5:
                        String respStr = (String) obj;
                        // A rejected or unparseable reply does not end the chain: it falls through
                        // to auto-register without spending a retry, and registering stays true
                        // meanwhile.
                        boolean success = parseRegistResponse(AccountRegister.this, respStr);

                        if (!success) {
                            retryAutoRegister(AccountRegister.this);
                        } else {
                            setRegistering(false);
                            // The analytics login id is set only on this path, from Account's user
                            // name after the update.
                            SensorDataManager.setLoginId(Account.getInstance().getUserName());
                            setLastRegisterTime(System.currentTimeMillis());
                            if (getRegisterCallback(AccountRegister.this) != null) {
                                getRegisterCallback(AccountRegister.this).onResult(success, AccountRegister.this.mErrorno);
                            }
                        }

                        break;
                    case 0:

                        // Unlike the auto-register callback, this branch retries without checking
                        // isNormalScene first.
                        if (getRetryCount(AccountRegister.this) < MAX_RETRY_COUNT) {
                            addRetryCount(AccountRegister.this, 1);
                            retryAutoRegister(AccountRegister.this);
                        } else {
                            setRegistering(false);
                            if (getRegisterCallback(AccountRegister.this) != null) {
                                getRegisterCallback(AccountRegister.this).onResult(false, -1);
                            }
                        }
                        break;
                }
            }
        });

        Map<String, String> aParams = buildRegistParams();

        if (callback != null) {
            callback.onStart();
        }

        String registerUrl = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_REGIST);
        request.postForm(registerUrl, aParams);

    }

    public void setRegisterCallback(RegisterCallback callback) {
        this.callback = callback;
    }
}
