package com.torbedor.iReader.globalDialog;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.bean.AccumulatePointDialogNocket;
import com.torbedor.iReader.mine.UserCoinFetcher;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.window.TopScoreDialog;
import com.torbedor.iReader.ui.window.TopTipWindow;
import com.torbedor.nocket.model.InternIten;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AccumulatePointCache;

/**
 * Handles points pushes. Each push is cached per receiving user, and a TopScoreDialog is shown
 * when the receiver is the logged-in user.
 */
public class GlobalDialogLoader {

    private static void showScoreDialog(final InternIten nocket, final String cacheKey) {
        try {
            // Parse or display failures are logged and swallowed, so one bad push does not stop
            // the others.
            AccumulatePointDialogNocket data = JSON.parseObject(nocket.mBody.mData, AccumulatePointDialogNocket.class);
            TopScoreDialog topScoreDialog = new TopScoreDialog();
            topScoreDialog.setData(data);
            topScoreDialog.setOnWindowShowListener(new TopTipWindow.OnWindowShowListener() {
                @Override
                public void onWindowShow(View contentView) {
                    // The cache is told only once the window actually shows; queueing alone does
                    // not mark the push.
                    AccumulatePointCache.removeItem(nocket, cacheKey);
                }
            });
            DialogManager.getInstance().add(topScoreDialog);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void handlePush(InternIten nocket) {
        try {
            if (!AccumulatePointCache.isValid(nocket)) {
                return;
            }
            AccumulatePointDialogNocket data = JSON.parseObject(nocket.mBody.mData, AccumulatePointDialogNocket.class);
            if (data == null || TextUtils.isEmpty(data.receiveUsr)) {
                return;
            }
            // The push is cached before the login and user checks, so pushes for an absent or
            // different user wait under that user's key.
            String cacheKey = getCacheKey(data.receiveUsr);
            List<InternIten> list = AccumulatePointCache.readList(cacheKey);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(nocket);
            AccumulatePointCache.saveList(list, cacheKey);
            if (!PluginRely.isLoginSuccess()) {
                return;
            }
            String accountId = Account.getInstance().getkUser();
            if (TextUtils.isEmpty(accountId) || !accountId.equals(data.receiveUsr)) {
                return;
            }
            showScoreDialog(nocket, cacheKey);
            // Coins are refreshed only on this live path, not when cached pushes are replayed.
            UserCoinFetcher.fetch(true);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Same checks as handlePush, but it does not append to the cache. It is used to replay items
     * already cached.
     */
    public static void handleOwnedPush(InternIten nocket) {
        try {
            if (!AccumulatePointCache.isValid(nocket)) {
                return;
            }
            AccumulatePointDialogNocket data = JSON.parseObject(nocket.mBody.mData, AccumulatePointDialogNocket.class);
            if (data == null || TextUtils.isEmpty(data.receiveUsr)) {
                return;
            }
            if (!PluginRely.isLoginSuccess()) {
                return;
            }
            String accountId = Account.getInstance().getkUser();
            if (TextUtils.isEmpty(accountId) || !accountId.equals(data.receiveUsr)) {
                return;
            }
            showScoreDialog(nocket, getCacheKey(accountId));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Returns true whenever the cached list is non-empty, even if no item ends up shown.
     */
    public static boolean load() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }
        String cacheKey = getCacheKey(Account.getInstance().getkUser());
        List<InternIten> list = AccumulatePointCache.readList(cacheKey);
        if (list != null && list.size() != 0) {
            for (InternIten item : list) {
                handleOwnedPush(item);
            }
            return true;
        }
        return false;
    }

    private static String getCacheKey(String receiveUsr) {
        // The key is the cache dir plus the hash of "acc_point_d" + user. The hash may be
        // negative, which puts a "-" in the path.
        return PATH.getCacheDir() + ("acc_point_d" + receiveUsr).hashCode();
    }
}
