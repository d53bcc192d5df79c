/*
 * Fetches the signed-in user's account profile from the server and applies it to the shared
 * Account. A requester takes an optional LoginCallback; one of the two request methods then builds
 * form parameters, calls onStart and posts them. The network callback passes a reply string to
 * handleAccountInfoResponse, which stores the body in Account and reports success, or an errno and
 * message, through that callback. refreshAccountInfo runs this only when logged in, with a
 * callback that logs out on one specific error code.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpsClient;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import app.core.LoginCallback;
import app.core.NetCallback;

public class AccountInfoRequester
{
    /**
     * Optional, and every use is null-checked: with none set, the account is still updated but
     * nothing is reported.
     */
    private LoginCallback queryCallback;
    private HttpsClient request;

    /**
     * Field names of the reply envelope (code, msg, body) and of the profile fields read inside
     * body.
     */
    public class ResponseKeys
    {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";

        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String SEX = "SEX";
        public static final String PHONE = "phone";
    }

    public class SignParamKeys
    {
        public static final String USER_NAME = "user_name";
        public static final String SESSION_ID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    public static void refreshAccountInfo()
    {
        if (!PluginRely.isLoginSuccess())
        {
            return;
        }

        AccountInfoRequester q = new AccountInfoRequester();
        q.setAccountQueryCallback(loadAccountCallback);
        q.getAccountInfo();
    }

    private static LoginCallback loadAccountCallback = new LoginCallback()
    {

        @Override
        public void onStart()
        {
        }

        @Override
        public void onResult(boolean result, Bundle data)
        {
            try
            {
                // A failed result whose bundle carries the single errno value tested here ends the
                // session through APP.logout; the -1 default keeps a bundle without errno from
                // matching, and all other failures are ignored.
                if (!result && data.getInt("errno", -1) == 31010)
                {
                    APP.logout();
                }
            } catch (Exception e)
            {
                LOG.e(e);
            }
        }
    };

    private void parseUserInfo(String body, Bundle bDate) {
        try
        {
            // Missing profile fields become "" through optString; on a parse error the exception
            // is only printed, and the bundle keeps whatever was already put.
            JSONObject res = new JSONObject(body);

            String strNick = res.optString(ResponseKeys.NICK);
            String strPhone = res.optString("bindPhone");
            bDate.putString(ResponseKeys.NICK, strNick);
            bDate.putString(ResponseKeys.AVATAR, Util.convertAvatar(res.optString(ResponseKeys.AVATAR)));
            bDate.putString("bindPhone", strPhone);
			bDate.putString("bindWechat", res.optString("bindWechat"));
			bDate.putString("bindQQ", res.optString("bindQQ"));

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 返回true，账号信息已保存
     * 返回false，请求失败或处理过程中出现异常
     */
    public boolean handleAccountInfoResponse(String resultStr)
    {
        // code starts at 0 and message at "", so a reply that is not JSON reaches the failure path
        // with errno 0 and an empty errmsg.
        String message = "";
        int code = 0;
        JSONObject res;
        Bundle bDate = new Bundle();
        try
        {
            res = new JSONObject(resultStr);
            code = res.getInt(ResponseKeys.CODE);
            if (code == 0)
            {
                // With org.json, getJSONObject throws when body is absent, so a code-0 reply
                // without a body also ends on the failure path with errno 0.
                JSONObject body = res.getJSONObject(ResponseKeys.BODY);
                if (body != null)
                {
                    // Account is updated whether or not a callback is set; the profile bundle is
                    // built only when someone will receive it.
                    Account.getInstance().applyAccountJson(body.toString());
                    if (queryCallback != null)
                    {
                        parseUserInfo(body.toString(), bDate);
                        queryCallback.onResult(true, bDate);
                    }
                    return true;
                }
            } else
                message = res.optString(ResponseKeys.MSG);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached for a non-zero code, for any exception, and for a code-0 reply that did not
        // return above.
        if (queryCallback != null)
        {
            bDate.putInt("errno", code);
            bDate.putString("errmsg", message);
            queryCallback.onResult(false, bDate);
        }

        return false;
    }

    /**
     * 获取K12账号信息
     */
    public void getAccountInfo()
    {
        ArrayMap<String, String> aParams = new ArrayMap<String, String>();
        // These four entries form the map that signParamsWithHash works on.
        aParams.put("device", DeviceInfor.mModelNumber);
        aParams.put("userName", Account.getInstance().getkUser());
        aParams.put("token", Account.getInstance().getkToken());
        aParams.put("imei", DeviceInfor.getIMEI());

        AccountLoginBase.signParamsWithHash(aParams);
        // channelId and versionId are put after signing, so whatever signParamsWithHash derives
        // from the map leaves them out; moving these lines above that call changes its input.
        aParams.put("channelId", Device.channel);
        aParams.put("versionId", Device.APP_UPDATE_VERSION);

        HttpsClient request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int errorCode, Object obj) {
                // Code 5 delivers obj as the reply string. Code 0 is reported as a failure with
                // errno -1 and no errmsg. Any other code is ignored, so the callback gets no
                // result.
                switch (errorCode) {
                    case 5:
                        handleAccountInfoResponse((String) obj);
                        break;
                    case 0:
                        if (queryCallback != null) {
                            Bundle bDate = new Bundle();
                            bDate.putInt("errno", -1);
                            queryCallback.onResult(false, bDate);
                        }
                        break;
                }
            }
        });
        // onStart is called before postForm, so it comes before any result this request produces.
        if (queryCallback != null)
            queryCallback.onStart();

        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_USER_INFO);
        request.postForm(url, aParams);
    }


    public void getIAccountInfo()
    {
        // Handles the reply the same way as getAccountInfo, but sends the session-based signed
        // parameters from buildSignedParams to a different endpoint.
        Map<String,String> aParams = buildSignedParams();
        HttpsClient request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int errorCode, Object obj) {
                switch (errorCode) {
                    case 5:
                        handleAccountInfoResponse((String) obj);
                        break;
                    case 0:
                        if (queryCallback != null) {
                            Bundle bDate = new Bundle();
                            bDate.putInt("errno", -1);
                            queryCallback.onResult(false, bDate);
                        }
                        break;
                }
            }
        });
        if (queryCallback != null)
            queryCallback.onStart();

        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO);
        request.postForm(url, aParams);
    }

    public Map<String, String> buildSignedParams() {
        // The TreeMap keeps keys sorted, so getSortedParamStr sees them in key order: session_id,
        // timestamp, user_name. The sign is computed from those three before the sign key itself
        // is added, and the millisecond timestamp makes the input differ on every call.
        SortedMap<String, String> aParams = new TreeMap<String, String>();
        aParams.put(SignParamKeys.USER_NAME, Account.getInstance().getUserName());
        aParams.put(SignParamKeys.SESSION_ID, Account.getInstance().getUserSSID());
        aParams.put(SignParamKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        String signStr = Util.getSortedParamStr(aParams);
        String sign = Account.getInstance().decryptString(signStr);
        aParams.put(SignParamKeys.SIGN, sign);

        return aParams;
    }

    public void setAccountQueryCallback(LoginCallback queryCallback)
    {
        this.queryCallback = queryCallback;
    }

}
