/*
 * Exposes static helpers, each tagged @VersionCode(730), that pass calls through to app
 * singletons: account data and listeners, message-center counts, reading-cache cleanup and
 * duration upload, avatar-frame data, URL conversion and guide checks. The nested RequestJson and
 * ResponseJson classes hold JSON key names, and buildSignMap uses the RequestJson keys to add
 * identity, timestamp and signature entries to a request map. The class keeps no state of its own;
 * every call reads or writes through the singleton it wraps.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.duration.DurationManager;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.Map;

import app.core.GuideConfig;
import app.core.ThrottleState;
import app.core.RequestDataManager;

public class MineRely {
    /**
     * Callback type that setAvatarRequestListener hands to RequestDataManager.
     */
    @VersionCode(730)
    public interface IRequestListener {
        void onLoadComplete();
    }

    /**
     * Key names that buildSignMap writes into a request map.
     */
    @VersionCode(730)
    public class RequestJson {
        public static final String USER_NAME = "user_name";
        public static final String USER_SSID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    /**
     * Key names for response fields: a code, msg and body envelope plus profile fields.
     */
    @VersionCode(730)
    public class ResponseJson {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";

        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String PHONE = "phone";
        public static final String SEX = "SEX";
    }

    @VersionCode(730)
    public static boolean isShowMsgRedPoint() {
        return MsgCenterManager.getInstance().hasUnreadMsg();
    }

    @VersionCode(730)
    public static void startMyBookList(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityMyBookList.class));
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String redPointLastUpdateTime) {
        // Saves the caller's string as given under "me_red_point", replacing any earlier value.
        SPHelper.getInstance().setString("me_red_point", redPointLastUpdateTime);
    }

    @VersionCode(730)
    public static void uploadTasks() {
        // The cache clearing runs as one task on the FIFO pool, off the calling thread; book
        // caches are cleared before user chapters within that task.
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().clearBookCaches();

                ReadCacheManager.getInstance().clearUserChapters();
            }
        });

        // Called right after queuing the task, so the duration upload starts without waiting for
        // the caches to be cleared.
        DurationManager.startUpload();
    }

    @VersionCode(730)
    public static String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @VersionCode(730)
    public static void logout() {
        APP.logout();
    }

    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener listener) {
        RequestDataManager.getInstance().setRequestListener(listener);
    }

    @VersionCode(730)
    public static String getAvatarFrameUrl() {
        ThrottleState data = RequestDataManager.getInstance().getData();

        // Null is returned both when no data has loaded and when the loaded data is not valid, so
        // callers must handle null.
        if (data != null) {
            if (data.isValid()) {

                return data.frameUrl;
            }
        }

        return null;
    }

    @VersionCode(730)
    public static String getConversionUrl(String url) {
        // URL parameters are appended without a signature first, and the conversion is then
        // applied to that longer URL.
        return URL.toConversion(URL.appendURLParamNoSign(url));
    }

    @VersionCode(730)
    public static void buildSignMap(Map map) {
        map.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        map.put(RequestJson.USER_SSID, Account.getInstance().getUserSSID());
        // Milliseconds at call time, so two calls with the same map produce different timestamps
        // and signatures.
        map.put(RequestJson.TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        // Built after the three entries above are added, so they and any entries the caller put in
        // are part of the signed string. SIGN is added afterwards and is left out of it. Keys that
        // already exist with these names are overwritten.
        String signStr = Util.getSortedParamStr(map);

        map.put(RequestJson.SIGN, Account.getInstance().decryptString(signStr));
    }

    @VersionCode(730)
    public static void updateAccountExtInfo(String json) {
        Account.getInstance().applyAccountJson(json);
    }

    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().addAccountChangeListener(callback);
    }

    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().removeAccountChangeListener(callback);
    }

    @VersionCode(730)
    public static void requestNewMsgNum() {
        MsgCenterManager.getInstance().requestNewMsgNum();
    }

    @VersionCode(730)
    public static void saveMsgNum(int msgNum) {
        MsgCenterManager.getInstance().setMsgNum(msgNum);
    }

    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String dirPath) {
        // Both guide checks pass the same directory and differ only in the code, 1001 here and
        // 1002 for old users.
        return GuideConfig.needShowGuide(dirPath, 1001);
    }

    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String dirPath) {
        return GuideConfig.needShowGuide(dirPath, 1002);
    }
}
