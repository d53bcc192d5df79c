/*
 * Keeps the app's single current user account in memory and mirrors it to two stores:
 * SharedPreferences through SPHelper and SPHelperTemp, and a CRC-checked backup file on external
 * storage. refreshAccount first replays a saved login response through parseLoginResponse, which
 * decrypts it and sets the session id and session RSA key. It then rebuilds the profile from
 * preferences, then from the backup file, and finally falls back to an anonymous device-id
 * profile. The update methods that set the name, type, zyeid or key token directly also rebuild
 * the cached query string returned by getUrlParam and save the profile. User switches are
 * bracketed by before and after notifications through AccountChangeNotifier.
 */
package com.torbedor.iReader.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.PrivacyAgreement;
import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AccountHolder;
import app.core.DesCrypto;
import app.core.HttpEventListener;
import app.core.NetworkStateListener;
import app.core.PairCallback;
import app.core.StringUtil;
import app.core.UserProfile;
import app.core.UserUrlHelper;

/**
 * Lazily created singleton; all account state lives in the instance fields below and is reached
 * through getInstance.
 */
public class Account
{
    
    /**
     * RSA public key that parseLoginResponse uses to decrypt the DES key carried in a login
     * response.
     */
    public static final String publicKeyPrimary = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCZF+CVBqmb2PYwAgUc+ag8XP20Egkhak5DwsgkDokYTpERPGgd4uteuSawHncE6YoKaLUfijr3irL7/yKXCT8YjtEFWqk2u68BbTZQYmP/gpEQrNTwdrCG3di7Kr4a8SDaSjP1ylFb8qDpMeuPPWQnW2N8GKR2QYOcKYWMZuKq0wIDAQAB";
    public static final String publicKeySecondary = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB";
    private static final int LOGIN_RETRY_COUNT                                                                                                                                                                                                                                                                                                                                         = 3;
    /**
     * Lowest bit of the response flag; when it is clear, parseLoginResponse requires this device's
     * model hash to appear in the device list.
     */
    private static final int FLAG_ONE                                                                                                                                                                                                                                                                                                                                                  = 1;
    private static final long LOGIN_TIMEOUT_MS                                                                                                                                                                                                                                                                                                                                         = 120000L;
    /**
     * Backup file holding the last login uid and type plus the list of phone numbers used, stored
     * as JSON.
     */
    private static final String loginDbName                                                                                                                                                                                                                                                                                                                                            = "ireaderlg.db";
    /**
     * Backup file of the profile as CRLF-separated key=value lines, written by saveBackupFile and
     * read by loadFromBackupFile.
     */
    private static final String accountDbName                                                                                                                                                                                                                                                                                                                                          = "ireader2.db";
    /**
     * Preference key under which getOrCreateUtdid caches the device id.
     */
    private static final String utdidKey                                                                                                                                                                                                                                                                                                                                               = "utdid";
    /**
     * Secret placed on both sides of the user name in buildSignToken.
     */
    private static final String signSecret                                                                                                                                                                                                                                                                                                                                             = "YOUR_SIGN_SECRET";
    private static Account instance;
    /**
     * True until the first refreshAccount; only that first call records lastLoginResult.
     */
    private boolean firstRun = true;
    /**
     * Current profile; restoreAccount replaces the whole object, while the other methods mutate it
     * in place.
     */
    private UserProfile userInfo;
    /**
     * Session RSA key from the last accepted login response, used by encryptString and
     * decryptString; hasSession requires both it and sessionId to be non-empty.
     */
    private String rsaPublicKey = null;
    private String sessionId = null;
    /**
     * Model hashes allowed by the most recently parsed login response; rebuilt on every parse.
     */
    private ArrayList<String> deviceList = null;
    private String urlParam;
    /**
     * Whether the first restoreAccount found a full login; it starts true, so isLastLoginOk
     * reports true before any refresh.
     */
    private boolean lastLoginResult = true;
    private PairCallback extInfoChangeCallback;
    /**
     * Lets getUserNameNonNull trigger at most one refresh per instance.
     */
    private boolean userNameRequested;
    
    /**
     * Starts with an empty profile; urlParam stays null until buildUrlParam first runs.
     */
    private Account()
    {
        userInfo = new UserProfile();
    }
    
    /**
     * Builds the query fragment that identifies the user, preferring the session id (zysid) over
     * zyeid, always appending usr, rgt and p1, and adding ku and kt only when the key token is
     * valid. For example, with a session, name a, type 1, id x and no key token, the result is
     * zysid=<sid>&usr=a&rgt=1&p1=x.
     */
    private void buildUrlParam()
    {
        boolean useKeyLogin = isTokenValid();
        // The capacity is only a sizing hint; the builder grows as needed.
        StringBuilder sb = new StringBuilder(useKeyLogin ? 135 : 96);
        if (hasSession())
        {
            sb.append("zysid=");
            sb.append(sessionId);
            sb.append("&usr=");
            sb.append(userInfo.userName);
            sb.append("&rgt=");
            sb.append(userInfo.userType);
            sb.append("&p1=");
            sb.append(userInfo.userId);
        }
        else if (hasZyeid())
        {
            sb.append("zyeid=");
            sb.append(userInfo.zyeid);
            sb.append("&usr=");
            sb.append(userInfo.userName);
            sb.append("&rgt=");
            sb.append(userInfo.userType);
            sb.append("&p1=");
            sb.append(userInfo.userId);
        }
        else
        {
            sb.append("&usr=");
            sb.append(userInfo.userName);
            sb.append("&rgt=");
            sb.append(userInfo.userType);
            sb.append("&p1=");
            sb.append(userInfo.userId);
        }
        if (useKeyLogin)
        {
            sb.append("&ku=");
            sb.append(userInfo.kUser);
            sb.append("&kt=");
            sb.append(userInfo.kToken);
        }
        urlParam = sb.toString();
    }
    
    /**
     * Returns the cached device id. If none is cached, it fetches one from UTDevice, but only when
     * phone-state permission is granted and the privacy agreement has been accepted. The fetched
     * value, or the fallback string if fetching throws, is then cached. When permission or
     * agreement is missing, the fallback is returned but not cached, so a later call can still
     * fetch the real id.
     */
    private String getOrCreateUtdid(Context context)
    {
        SPHelper sp = SPHelper.getInstance();
        String deviceId = sp.getString(utdidKey, "");
        if (TextUtils.isEmpty(deviceId))
        {
            if (PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
                    && PrivacyAgreement.isAgreed())
            {
                try
                {
                    // URL-encoded because this value becomes userId and is appended directly as
                    // the p1 query value.
                    deviceId = Util.urlEncode(UTDevice.getUtdid(context));
                }
                catch (Throwable e)
                {
                    deviceId = "ffffffffffffffffffffffff";
                    LOG.E("log", e.getMessage());
                }
                sp.setString(utdidKey, deviceId);
            }
            else
            {
                deviceId = "ffffffffffffffffffffffff";
            }
        }
        return deviceId;
    }
    
    /**
     * Builds an 18-digit id from the two-digit year, month, day, hour, minute and second, followed
     * by six random digits. The generator is seeded with the current time, so calls within the
     * same millisecond produce the same suffix.
     */
    @SuppressLint("DefaultLocale")
    private String generateRequestId()
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = 1 + c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        Random r = new Random(System.currentTimeMillis());
        // The remainder keeps the suffix within the six-digit %06d field; for example, 123 is
        // printed as 000123.
        int nextInt = Math.abs(r.nextInt()) % 1000000;
        return String.format("%02d%02d%02d%02d%02d%02d%06d", year % 100, month, day, hour, minute, second, nextInt);
    }
    
    public static Account getInstance()
    {
        // Creating the instance under the class lock makes concurrent first callers share one
        // object.
        synchronized (Account.class)
        {
            if (instance == null)
            {
                instance = new Account();
            }
        }
        return instance;
        
    }
    
    /**
     * Returns true only when a full login was found, and copies the profile from whichever source
     * had it into the other store so both stay in step. Otherwise it keeps an anonymous profile
     * with a device id and a non-null name, saves it to both stores, and returns false.
     */
    private boolean restoreAccount(Context context)
    {
        UserProfile last = new UserProfile();
        loadFromPreferences(context, last);
        // 第一、SharedPreferences已经登录成功
        if (last.hasFullLogin())
        {
            userInfo = last;
            buildUrlParam();
            saveBackupFile(last);
            return true;
        }
        // 第二、从备份文件中读取数据
        loadFromBackupFile(context, last);
        if (last.hasFullLogin())
        {
            userInfo = last;
            buildUrlParam();
            saveToPreferences(last);
            return true;
        }
        // 匿名登录
        if (StringUtil.isEmpty(last.userId))
        {
            last.userId = getOrCreateUtdid(context);
            if (TextUtils.isEmpty(last.userId))
            {
                last.userId = "ffffffffffffffffffffffff";
            }
        }
        if (StringUtil.isEmpty(last.userName))
        {
            last.userName = "";
        }
        userInfo = last;
        buildUrlParam();
        saveToPreferences(last);
        saveBackupFile(last);
        return false;
    }
    
    private void loadFromBackupFile(Context context, UserProfile profile)
    {
        if (!SDCARD.hasSdcard())
        {
            return;
        }
        String path = PATH.getBackupDir() + accountDbName;
        int len = (int) FILE.getSize(path);
        // The file length includes two bytes beyond the data, so a file of two bytes or less holds
        // nothing to read.
        if (len <= 2)
        {
            return;
        }
        len = len - 2;
        byte[] buf = new byte[len];
        try
        {
            if (Common.FileLoadDataCRC(path, buf, len) < 0)
            {
                return;
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        try
        {
            String text = new String(buf, "utf-8");
            String[] lines = text.split("\r\n");
            if (lines.length < 4)
            {
                return;
            }
            profile.userName = lines[0].substring(lines[0].indexOf('=') + 1);
            profile.userType = lines[2].substring(lines[2].indexOf('=') + 1);
            profile.userId = getOrCreateUtdid(context);
            // saveBackupFile writes ten lines; the five-line form ends at the ZyEid field.
            if (lines.length == 5)
            {
                profile.zyeid = lines[4].substring(lines[4].indexOf('=') + 1);
            }
            else if (lines.length == 10)
            {
                profile.zyeid = lines[4].substring(lines[4].indexOf('=') + 1);
                // substring(3) strips "ku=" and "kt="; substring(6) below strips "phone=",
                // "bindW=" and "bindQ=", which are each six characters long.
                profile.kUser = lines[5].substring(3);
                profile.kToken = lines[6].substring(3);
                profile.phone = lines[7].substring(6);
                profile.wechat = lines[8].substring(6);
                profile.qq = lines[9].substring(6);
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }
    
    /**
     * Fills the profile from preferences, with coin defaulting to -1 and the avatar frame to empty
     * from the temporary store. The zyeid is stored as Base64 of device-keyed encoded JSON. It is
     * accepted only when the user stored with it matches the profile's name, so a zyeid saved for
     * another user is ignored.
     */
    private void loadFromPreferences(Context context, UserProfile profile)
    {
        profile.userId = getOrCreateUtdid(context);
        profile.kUser = SPHelper.getInstance().getString("Userk", "");
        profile.kToken = SPHelper.getInstance().getString("UserKEN", "");
        profile.userName = SPHelper.getInstance().getString("UserName", "");
        profile.userType = SPHelper.getInstance().getString("UserType", "");
        profile.nick = SPHelper.getInstance().getString("Nickname", "");
        profile.avatar = SPHelper.getInstance().getString("UserAvatar", "");
        profile.phone = SPHelper.getInstance().getString("UserPhone", "");
        profile.wechat = SPHelper.getInstance().getString("UserWechat", "");
        profile.qq = SPHelper.getInstance().getString("UserQQ", "");
        profile.coin = SPHelperTemp.getInstance().getInt("userCoin", -1);// 默认值-1
        profile.avatarFrame = SPHelperTemp.getInstance().getString("userAvatarFrame", "");
        String text = SPHelper.getInstance().getString("UserZy", "");
        if (!TextUtils.isEmpty(text))
        {
            byte[] data = BASE64.decode(text);
            if (data != null)
            {
                try
                {
                    // Decodes in place, keyed by the IMEI hash, reversing the DataEncode in
                    // saveToPreferences; if this throws, the bytes stay encoded and the JSON parse
                    // below is what fails and gets logged.
                    Common.DataDecode(data, data.length, DeviceInfor.getIMEI().hashCode());
                }
                catch (Throwable e)
                {
                    LOG.e(e);
                }
                try
                {
                    String t = new String(data, "utf-8");
                    JSONObject o = new JSONObject(t);
                    String user = o.optString(CacheKeys.userKey);
                    String zyeid = o.optString(CacheKeys.zyeidKey);
                    if (user.equals(profile.userName))
                    {
                        profile.zyeid = zyeid;
                    }
                }
                catch (Throwable e)
                {
                    LOG.e(e);
                }
            }
        }
    }
    
    /**
     * Returns the uid and login type stored under "last" by saveLastLogin, where the type is the
     * LoginType ordinal. Returns null if the file is absent, not a JSON object, or has an empty
     * uid.
     */
    private AccountHolder readLastLoginRecord()
    {
        JSONObject o = readLoginBackupJson();
        if (o == null)
        {
            return null;
        }
        JSONObject last = o.optJSONObject(LastLoginKeys.lastKey);
        String uid = null;
        int type = 0;
        if (last != null)
        {
            uid = last.optString(LastLoginKeys.uidKey);
            type = last.optInt(LastLoginKeys.typeKey);
        }
        if (TextUtils.isEmpty(uid))
        {
            return null;
        }
        return new AccountHolder(uid, type);
    }
    
    /**
     * Loads the login backup as a JSON object; returns null for a file of two bytes or less, or
     * for text that does not parse as an object.
     */
    private JSONObject readLoginBackupJson()
    {
        String path = PATH.getBackupDir() + loginDbName;
        int len = (int) FILE.getSize(path);
        if (len <= 2)
        {
            return null;
        }
        len = len - 2;
        byte[] buf = new byte[len];
        Common.FileLoadDataCRC(path, buf, len);
        try
        {
            String text = new String(buf, "utf-8");
            return new JSONObject(text);
        }
        catch (Throwable e)
        {
            LOG.e(e);
            return null;
        }
    }
    
    private boolean tryAutoLogin(Context context)
    {
        return loginWithSavedToken(context);
    }
    
    /**
     * Replays the saved login response with cached set to true, so parseLoginResponse does not
     * write it back. When preferences hold nothing, it falls back to TokenStore slot 1 and copies
     * that value into preferences. Returns true unless reading the stores throws, because
     * parseLoginResponse handles empty or bad input itself.
     */
    private boolean loginWithSavedToken(Context context)
    {
        String accountData = "";
        try
        {
            accountData = SPHelper.getInstance().getString("AT", "");
            // 如果没取到，再从TokenStore取一遍
            if (StringUtil.isEmpty(accountData))
            {
                if (TokenStore.contains(1))
                {
                    accountData = TokenStore.get(1);
                    if (!StringUtil.isEmpty(accountData))
                    {
                        SPHelper.getInstance().setString("AT", accountData);
                    }
                }
            }
            parseLoginResponse(accountData, true);
            return true;
        }
        catch (Throwable e)
        {
            LOG.e(e);
            return false;
        }
    }
    
    /**
     * Writes all ten fields as CRLF-separated key=value lines in the order loadFromBackupFile
     * reads them; the Password line holds a fixed value. Returns false without external storage or
     * on an exception. Otherwise it returns true after the write attempt, even when the write
     * reported failure and the file was deleted.
     */
    private boolean saveBackupFile(UserProfile profile)
    {
        if (!SDCARD.hasSdcard())
        {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("UserName=" + profile.userName + "\r\n");
        sb.append("Password=" + "1" + "\r\n");
        sb.append("UserType=" + profile.userType + "\r\n");
        sb.append("UserID=" + profile.userId + "\r\n");
        sb.append("ZyEid=" + profile.zyeid + "\r\n");
        sb.append("ku=" + profile.kUser + "\r\n");
        sb.append("kt=" + profile.kToken + "\r\n");
        sb.append("phone=" + profile.phone + "\r\n");
        sb.append("bindW=" + profile.wechat + "\r\n");
        sb.append("bindQ=" + profile.qq);
        try
        {
            byte[] buf = sb.toString().getBytes("utf-8");
            String path = PATH.getBackupDir() + accountDbName;
            int ret = Common.FileSaveDataCRC(path, buf, buf.length);
            if (ret < 0)
            {
                FILE.delete(path);
            }
            return true;
        }
        catch (Throwable e)
        {
            LOG.e(e);
            return false;
        }
    }
    
    /**
     * Writes each profile field to preferences, with coin and avatar frame going to the temporary
     * store, and returns true. The zyeid is written only when non-null: as JSON with the user
     * name, encoded with the IMEI hash and then Base64, which loadFromPreferences reverses.
     */
    private boolean saveToPreferences(UserProfile profile)
    {
        SPHelper.getInstance().setString("Userk", profile.kUser);
        SPHelper.getInstance().setString("UserKEN", profile.kToken);
        SPHelper.getInstance().setString("UserName", profile.userName);
        SPHelper.getInstance().setString("UserType", profile.userType);
        SPHelper.getInstance().setString("UserID", profile.userId);
        SPHelper.getInstance().setString("Nickname", profile.nick);
        SPHelper.getInstance().setString("UserAvatar", profile.avatar);
        SPHelper.getInstance().setString("UserPhone", profile.phone);
        SPHelper.getInstance().setString("UserWechat", profile.wechat);
        SPHelper.getInstance().setString("UserQQ", profile.qq);
        SPHelperTemp.getInstance().setInt("userCoin", profile.coin);// 持久化userCoin值
        SPHelperTemp.getInstance().setString("userAvatarFrame", profile.avatarFrame);
        if (profile.zyeid != null)
        {
            try
            {
                JSONObject o = new JSONObject();
                o.put(CacheKeys.userKey, profile.userName);
                o.put(CacheKeys.zyeidKey, profile.zyeid);
                byte[] data = o.toString().getBytes("utf-8");
                Common.DataEncode(data, data.length, DeviceInfor.getIMEI().hashCode());
                String text = BASE64.encode(data);
                SPHelper.getInstance().setString("UserZy", text);
            }
            catch (Throwable e)
            {
                LOG.e(e);
            }
        }
        return true;
    }
    
    /**
     * Merges server JSON into the current profile, saves it to preferences but not the backup
     * file, then passes nick and avatar to the registered callback. Empty input does nothing.
     * Exceptions are printed, so the callback fires only when parsing and saving finish without
     * throwing.
     */
    public void applyAccountJson(String json)
    {
        if (TextUtils.isEmpty(json))
        {
            return;
        }
        try
        {
            UserProfile.parseFromJson(json, userInfo);
            saveToPreferences(userInfo);
            if (extInfoChangeCallback != null)
            {
                extInfoChangeCallback.onPair(userInfo.nick, userInfo.avatar);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Saves to both stores only when nick or avatar differs from the current value; the current
     * nick and avatar must be non-null for the comparison.
     */
    public void updateNickAndAvatar(String nick, String avatar)
    {
        if (!userInfo.nick.equals(nick) || !userInfo.avatar.equals(avatar))
        {
            userInfo.nick = nick;
            userInfo.avatar = Util.convertAvatar(avatar);
            saveToPreferences(userInfo);
            saveBackupFile(userInfo);
        }
    }
    
    /**
     * These binding setters save only to preferences, so the backup file keeps the older phone,
     * wechat and qq until the next saveBackupFile.
     */
    public void setBindQQ(String qq)
    {
        userInfo.qq = qq;
        saveToPreferences(userInfo);
    }
    
    public void setBindWechat(String wechat)
    {
        userInfo.wechat = wechat;
        saveToPreferences(userInfo);
    }
    
    public void setUserPhone(String userPhone)
    {
        userInfo.phone = userPhone;
        saveToPreferences(userInfo);
    }
    
    /**
     * Coin is kept in the temporary store; -1 is the default when nothing is stored, and logout
     * resets it to -1.
     */
    public void setUserCoin(int coinValue)
    {
        userInfo.coin = coinValue;
        saveToPreferences(userInfo);
    }
    
    public void setUserCoinAndAvatarFrame(int coinValue, String avatarFrame)
    {
        userInfo.coin = coinValue;
        userInfo.avatarFrame = avatarFrame;
        saveToPreferences(userInfo);
    }
    
    /**
     * Starts a GET for the user-info URL and returns the client to the caller. Event 5 carries the
     * response text: code 200 applies the body object (or the whole response when there is none)
     * and reports success, while any other code or invalid JSON reports failure. Event 0 reports
     * failure. An empty response and all other events report nothing.
     */
    public CacheHttpClient requestUserInfo(final AccountCallback callback)
    {
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpChannel sender, int event, Object msg)
            {
                switch (event)
                {
                    case 5:
                        String resp = (String) msg;
                        if (StringUtil.isEmpty(resp))
                        {
                            return;
                        }
                        try
                        {
                            JSONObject obj = new JSONObject(resp);
                            int code = obj.optInt("code");
                            if (code == 200)
                            {
                                JSONObject body = obj.optJSONObject("body");
                                applyAccountJson(body != null ? body.toString() : resp);
                                if (callback != null)
                                {
                                    callback.onSuccess();
                                }
                            }
                            else
                            {
                                if (callback != null)
                                {
                                    callback.onFailure();
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            if (callback != null)
                            {
                                callback.onFailure();
                            }
                            LOG.e(e);
                        }
                        break;
                    case 0:
                        if (callback != null)
                        {
                            callback.onFailure();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        client.get2(URL.appendURLParamNoSign(URL.URL_USER_INFOR));
        return client;
    }
    
    /**
     * Returns the MD5 of the secret, the user name and the secret again, joined by '&'; returns
     * null when not fully logged in.
     */
    public String buildSignToken(String userId)
    {
        if (isLoggedIn())
        {
            String verse = String.format("%s&%s&%s", signSecret, getUserName(), signSecret);
            return MD5.getMD5(verse);
        }
        return null;
    }
    
    public boolean isLoggedIn()
    {
        return userInfo.hasFullLogin();
    }
    
    public boolean isLastLoginOk()
    {
        return lastLoginResult;
    }
    
    public boolean isTokenValid()
    {
        return userInfo.hasKeyToken();
    }
    
    /**
     * True only after a login response has been accepted; logout clears both values to empty.
     */
    public boolean hasSession()
    {
        return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(rsaPublicKey);
    }
    
    public boolean hasZyeid()
    {
        return !TextUtils.isEmpty(userInfo.zyeid);
    }
    
    public String getBindQQ()
    {
        return userInfo.qq;
    }
    
    public String getBindWechat()
    {
        return userInfo.wechat;
    }
    
    public AccountHolder getLastLoginRecord()
    {
        return readLastLoginRecord();
    }
    
    public String getNickName()
    {
        return userInfo.nick;
    }
    
    public String getUrlParam()
    {
        return urlParam;
    }
    
    /**
     * Never null; an unset avatar reads as empty.
     */
    public String getUserAvatar()
    {
        return userInfo.avatar == null ? "" : userInfo.avatar;
    }
    
    /**
     * Rereads the temporary store on each call, so the result reflects the store rather than only
     * the in-memory field; empty when unset.
     */
    public String getUserAvatarFrame()
    {
        userInfo.avatarFrame = SPHelperTemp.getInstance().getString("userAvatarFrame", "");
        return userInfo.avatarFrame == null ? "" : userInfo.avatarFrame;
    }
    
    /**
     * Rereads the temporary store on each call; -1 when no coin value is stored.
     */
    public int getUserCoin()
    {
        userInfo.coin = SPHelperTemp.getInstance().getInt("userCoin", -1);// 默认值-1
        return userInfo.coin;
    }
    
    public String getUserID()
    {
        return userInfo.userId;
    }
    
    public String getUserId()
    {
        return getUserID();
    }
    
    public String getUserKey()
    {
        return getUserName();
    }
    
    public String getUserName()
    {
        return userInfo.userName;
    }
    
    /**
     * Multiplies 1701 by each byte of the name in the platform charset, with int overflow, then
     * takes the remainder by 0xFFFF, so the result lies between -65534 and 65534. For example,
     * name "a" (byte 97) gives 1701 * 97 = 164997, and 164997 % 65535 = 33927. An empty name
     * yields 1701, and any zero byte makes the result 0.
     */
    public int getUserNameKey()
    {
        byte[] data = getUserName().getBytes();
        int s = 1701;
        for (int i = 0; i < data.length; i++)
            s *= data[i];
        s %= 0xFFFF;
        return s;
    }
    
    /**
     * The first call that finds an empty name runs a full refreshAccount synchronously; later
     * calls return whatever name is present.
     */
    public String getUserNameNonNull()
    {
        if (!userNameRequested && TextUtils.isEmpty(getUserName()))
        {
            userNameRequested = true;
            refreshAccount(APP.getAppContext(), null);
        }
        return getUserName();
    }
    
    public String getUserPhone()
    {
        return userInfo.phone;
    }
    
    public String getUserSSID()
    {
        return sessionId;
    }
    
    public String getUserType()
    {
        return userInfo.userType;
    }
    
    public String getZyeid()
    {
        return userInfo.zyeid;
    }
    
    public String getkToken()
    {
        return userInfo.kToken;
    }
    
    public String getkUser()
    {
        return userInfo.kUser;
    }
    
    /**
     * Replays the saved token first, so sessionId and rsaPublicKey are set before restoreAccount
     * runs buildUrlParam, letting the rebuilt query include zysid. The listener receives whether
     * the token replay succeeded together with a full login, and whether a full login was found.
     */
    public void refreshAccount(Context context, NetworkStateListener netline)
    {
        boolean loggedWithToken = tryAutoLogin(context);
        boolean restored = restoreAccount(context);
        if (firstRun)
        {
            firstRun = false;
            lastLoginResult = restored;
        }
        if (netline != null)
        {
            netline.onNetworkStateChanged(loggedWithToken && restored, restored);
        }
    }
    
    /**
     * Clears the saved token in preferences (synchronously) and in TokenStore slot 1, along with
     * the key token, coin, avatar frame and session, then rebuilds urlParam without zysid, ku or
     * kt. Name, type, id and zyeid are kept, so the rebuilt query uses zyeid when present.
     * Listeners hear the after-change event before the stores are saved.
     */
    public void logout()
    {
        String oldUser = getUserName();
        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, "");
        UserUrlHelper.clearCache();
        SPHelper.getInstance().setStringSync("AT", "");
        TokenStore.clear(1);
        userInfo.kUser = "";
        userInfo.kToken = "";
        userInfo.coin = -1;
        userInfo.avatarFrame = "";
        rsaPublicKey = "";
        sessionId = "";
        buildUrlParam();
        APP.setSwitchUser(true);
        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, "");
        saveToPreferences(userInfo);
        saveBackupFile(userInfo);
    }
    
    public boolean isPhoneBound()
    {
        // The phone counts as bound whenever the checkRealName flag is off; with the flag on,
        // bound means a non-empty phone.
        if(!SPHelper.getInstance().getBoolean("checkRealName",false)){
            return true ;
        }

        return !StringUtil.isEmpty(userInfo.phone);
    }
    
    public void removeAccountChangeListener(IAccountChangeCallback listener)
    {
        AccountChangeNotifier.getInstance().removeListener(listener);
    }
    
    public void addAccountChangeListener(IAccountChangeCallback listener)
    {
        AccountChangeNotifier.getInstance().addListener(listener);
    }
    
    public void release()
    {
    }
    
    public void setAccountExtInfoChangeCallback(PairCallback callback)
    {
        this.extInfoChangeCallback = callback;
    }
    
    /**
     * Null becomes empty, which hasZyeid treats as absent; because empty is non-null,
     * saveToPreferences still stores it.
     */
    public void setAccountZyeid(String zyeid)
    {
        if (zyeid == null)
        {
            userInfo.zyeid = "";
        }
        else
        {
            userInfo.zyeid = zyeid;
        }
        buildUrlParam();
        saveToPreferences(userInfo);
        saveBackupFile(userInfo);
    }
    
    /**
     * Writes {last:{uid,type}, phones:[...]} to the login backup, keeping the existing phone list.
     * The uid is appended only for phone logins and only when not already present. An empty uid or
     * null type is recorded as an empty phone login, which readLastLoginRecord later reports as
     * null.
     */
    public void saveLastLogin(String uid, LoginType lt)
    {
        if (TextUtils.isEmpty(uid) || lt == null)
        {
            uid = "";
            lt = LoginType.Phone;
        }
        try
        {
            String orgPath = PATH.getBackupDir() + loginDbName;
            JSONObject last = new JSONObject();
            last.put(LastLoginKeys.uidKey, uid);
            last.put(LastLoginKeys.typeKey, lt.ordinal());
            JSONArray phones = null;
            
            JSONObject o = readLoginBackupJson();
            if (o != null)
            {
                phones = o.optJSONArray(LastLoginKeys.phonesKey);
            }
            if (phones == null)
            {
                phones = new JSONArray();
            }
            if (lt == LoginType.Phone && !TextUtils.isEmpty(uid))
            {
                // 号码不在列表中时才追加
                boolean add = true;
                for (int i = 0; i < phones.length(); i++)
                {
                    if (uid.equals(phones.get(i)))
                    {
                        add = false;
                        break;
                    }
                }
                if (add)
                {
                    phones.put(uid);
                }
            }
            JSONObject out = new JSONObject();
            out.put(LastLoginKeys.lastKey, last);
            out.put(LastLoginKeys.phonesKey, phones);
            String text = out.toString();
            byte[] buf = text.getBytes("utf-8");
            Common.FileSaveDataCRC(orgPath, buf, buf.length);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }
    
    /**
     * The response holds a Base64 DES key encrypted with RSA, decrypted here with
     * publicKeyPrimary, plus DES-encrypted data. An accepted response sets sessionId and
     * rsaPublicKey; only non-cached responses are saved, so a replay does not rewrite the stores.
     * Any parse or decrypt failure is logged and leaves the session as it was, although deviceList
     * may already have been replaced.
     */
    public void parseLoginResponse(String text, boolean cached)
    {
        if (TextUtils.isEmpty(text))
        {
            return;
        }
        try
        {
            JSONObject obj = new JSONObject(text);
            String desKey = obj.getString(ResponseKeys.desKeyKey);
            String encData = obj.getString(ResponseKeys.dataKey);
            byte[] key = BASE64.decode(desKey);
            String plainKey = RsaUtil.decryptByPublicKey(key, publicKeyPrimary);
            String decData = DesCrypto.decrypt(encData, plainKey);
            JSONObject dataObj = new JSONObject(decData);
            deviceList = new ArrayList<String>();
            boolean checkDevice = false;
            int flag = 0;
            if (dataObj.has(ResponseKeys.flagKey))
            {
                flag = dataObj.getInt(ResponseKeys.flagKey);
            }
            // 标志位未置位时需校验当前设备
            checkDevice = ((flag & FLAG_ONE) == 0);
            JSONArray devices = dataObj.getJSONArray(ResponseKeys.deviceListKey);
            int len = devices.length();
            for (int i = 0; i < len; i++)
            {
                String device = devices.optString(i);
                if (device != null)
                {
                    deviceList.add(device);
                }
            }
            String model = DeviceInfor.mModelNumber;
            String md5model = null;
            if (!TextUtils.isEmpty(model))
            {
                model = model.trim();
                if (!TextUtils.isEmpty(model))
                {
                    md5model = MD5.getMD5(model);
                }
                if (!TextUtils.isEmpty(md5model))
                {
                    // Only the first 10 hex characters of the model's MD5 are compared, matching
                    // modelHashLength.
                    md5model = md5model.substring(0, 10);
                }
            }
            // With no usable model string the device check is skipped; otherwise an unlisted model
            // wipes the saved token from both stores and keeps the previous session.
            if (checkDevice && !TextUtils.isEmpty(md5model) && !deviceList.contains(md5model))
            {
                SPHelper.getInstance().setString("AT", "");
                TokenStore.clear(1);
                return;
            }
            sessionId = dataObj.getString(ResponseKeys.sessionIdKey);
            rsaPublicKey = dataObj.getString(ResponseKeys.rsaPublicKeyKey);
            if (!cached)
            {
                SPHelper.getInstance().setString("AT", obj.toString());
                TokenStore.put(1, obj.toString());
            }
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }
    
    /**
     * Uses the session key from the last accepted login response, so it requires hasSession to be
     * true.
     */
    public String encryptString(String text)
    {
        return RsaUtil.encrypt(text, rsaPublicKey);
    }
    
    /**
     * zysign of a url or parameter string: its MD5, encrypted with the session's RSA key.
     */
    public String decryptString(String text)
    {
        return RsaUtil.encrypt(MD5.getMD5(text), rsaPublicKey);
    }
    
    /**
     * Changes only name and type; the stores are saved before the after-change notification.
     */
    public void updateUser(String userName, String userType)
    {
        String oldUser = getUserName();
        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, userName);
        userInfo.userName = userName;
        userInfo.userType = userType;
        buildUrlParam();
        saveToPreferences(userInfo);
        saveBackupFile(userInfo);
        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, userName);
    }
    
    /**
     * Sets the profile fields first, then parses the login response in cache with cached false so
     * it is saved, which lets buildUrlParam see the new session. A rejected device or an invalid
     * response leaves the previous session in place, while the new profile is still saved.
     */
    public void updateUserInfo(String kUser, String kToken, String avatar, String userName, String userType,
            String nick, String cache, String bindPhone)
    {
        String oldUser = getUserName();
        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, userName);
        userInfo.kUser = kUser;
        userInfo.kToken = kToken;
        userInfo.userName = userName;
        userInfo.userType = userType;
        userInfo.nick = nick;
        userInfo.phone = bindPhone;
        userInfo.avatar = Util.convertAvatar(avatar);
        parseLoginResponse(cache, false);
        buildUrlParam();
        saveToPreferences(userInfo);
        saveBackupFile(userInfo);
        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, userName);
    }
    
    /**
     * Works like updateUserInfo, except that the base fields come from the given profile through
     * copyBasicFrom before name, type, nick and avatar are overwritten.
     */
    public void updateUserProfileWithInfo(UserProfile profile, String userName, String userType, String nick,
            String avatar, String cache)
    {
        String oldUser = getUserName();
        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldUser, userName);
        userInfo.copyBasicFrom(profile);
        userInfo.userName = userName;
        userInfo.userType = userType;
        userInfo.nick = nick;
        userInfo.avatar = Util.convertAvatar(avatar);
        parseLoginResponse(cache, false);
        buildUrlParam();
        saveToPreferences(userInfo);
        saveBackupFile(userInfo);
        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldUser, userName);
    }
    
    /**
     * Outcome callbacks for requestUserInfo, invoked from the HTTP event listener.
     */
    public interface AccountCallback
    {
        
        void onFailure();
        
        void onSuccess();
        
    }

    /**
     * JSON keys of the login backup file written by saveLastLogin.
     */
    public class LastLoginKeys
    {
        public static final String typeKey   = "type";
        public static final String phonesKey = "phones";
        public static final String uidKey    = "uid";
        public static final String lastKey   = "last";
    }

    /**
     * Keys of the login response and of its decrypted data; modelHashLength is the length of the
     * model hash prefix compared in parseLoginResponse.
     */
    public class ResponseKeys
    {
        public static final String desKeyKey         = "DesKey";
        public static final String deviceListKey     = "device_list";
        public static final String sessionIdKey      = "session_id";
        public static final String rsaPublicKeyKey   = "rsa_public_key";
        public static final String dataKey           = "Data";
        public static final String flagKey           = "flag";
        public static final int    modelHashLength   = 10;
    }

    /**
     * Keys of the encoded JSON stored under the UserZy preference.
     */
    public class CacheKeys
    {
        public static final String userKey  = "user";
        public static final String zyeidKey = "zyeid";
    }
    
}
