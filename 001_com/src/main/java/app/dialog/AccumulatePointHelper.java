/*
 * Sends incoming InternIten messages, whose body JSON parses to AccumulatePointDialogNocket, to a
 * per-receiver cache and to queued TopScoreDialog popups. storePending appends a message to the
 * receiver's cache file. If that receiver is the logged-in user, it also queues a dialog and
 * refreshes coins. showPendingDialogs replays the logged-in user's cached messages. Each dialog
 * deletes its own message from the cache when its window shows. A message therefore comes back on
 * a later replay only if it never reached the screen.
 */
package app.dialog;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.bean.AccumulatePointDialogNocket;
import com.torbedor.iReader.mine.UserCoinFetcher;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.window.TopScoreDialog;
import com.torbedor.iReader.ui.window.TopTipWindow;
import com.torbedor.nocket.model.InternIten;

import java.util.ArrayList;
import java.util.List;

public class AccumulatePointHelper {
    /**
     * 如果当前登录使用者有合适的数据就显示弹窗
     */
    public static boolean showPendingDialogs() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }
        String userName = Account.getInstance().getUserKey();
        // readList has already pruned expired items and deleted an empty file.
        List<InternIten> dataList = AccumulatePointCache.readList(buildCachePath(userName));
        if (dataList == null || dataList.size() == 0) {
            return false;
        }
        for (InternIten data : dataList) {
            showForCurrentUser(data);
        }
        // True means at least one cached item was passed on, not that a dialog actually appeared.
        return true;
    }

    public static void showForCurrentUser(InternIten data) {
        try {
            if (!AccumulatePointCache.isValid(data)) {
                return;
            }
            // The receiver is read from the body JSON, not from the InternIten itself.
            AccumulatePointDialogNocket nocketData = JSON.parseObject(data.mBody.mData, AccumulatePointDialogNocket.class);
            if (nocketData == null || TextUtils.isEmpty(nocketData.receiveUsr)) {
                return;
            }

            if (!PluginRely.isLoginSuccess()) {
                return;
            }
            String userName = Account.getInstance().getUserKey();
            // An empty user key or a different receiver skips the popup silently.
            if (!TextUtils.isEmpty(userName) && userName.equals(nocketData.receiveUsr)) {
                showDialog(data, buildCachePath(userName));
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void storePending(final InternIten data) {
        try {
            if (!AccumulatePointCache.isValid(data)) {
                return;
            }
            AccumulatePointDialogNocket nocketData = JSON.parseObject(data.mBody.mData, AccumulatePointDialogNocket.class);
            if (nocketData == null || TextUtils.isEmpty(nocketData.receiveUsr)) {
                return;
            }

            // The cache is keyed by the receiver, so messages for another account wait until that
            // account logs in.
            String path = buildCachePath(nocketData.receiveUsr);
            List<InternIten> cacheList = AccumulatePointCache.readList(path);
            if (cacheList == null) {
                cacheList = new ArrayList<>();
            }
            // No duplicate check: storing the same item twice caches it twice.
            cacheList.add(data);
            // The item is saved before the login check, so it survives for showPendingDialogs when
            // no user is logged in.
            AccumulatePointCache.saveList(cacheList, path);

            if (!PluginRely.isLoginSuccess()) {
                return;
            }
            String userName = Account.getInstance().getUserKey();
            if (!TextUtils.isEmpty(userName) && userName.equals(nocketData.receiveUsr)) {
                showDialog(data, path);
                //当前的立即更新个人中心金币
                UserCoinFetcher.fetch(true);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static String buildCachePath(String userName) {
        // The file name is the decimal String.hashCode of prefix plus user key, so it may start
        // with a minus sign.
        return PATH.getCacheDir() + ("acc_point_d" + userName).hashCode();
    }

    public static void showDialog(final InternIten data, final String path) {
        try {
            final AccumulatePointDialogNocket nocketData = JSON.parseObject(data.mBody.mData, AccumulatePointDialogNocket.class);
            final TopScoreDialog dialog = new TopScoreDialog();
            dialog.setData(nocketData);
            dialog.setOnWindowShowListener(new TopTipWindow.OnWindowShowListener() {
                @Override
                public void onWindowShow(View view) {
                    // Removal happens when the window appears, not when it is dismissed. A queued
                    // dialog that never shows keeps its cache entry.
                    AccumulatePointCache.removeItem(data, path);
                }
            });
            // DialogManager decides when the popup actually appears.
            DialogManager.getInstance().add(dialog);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
