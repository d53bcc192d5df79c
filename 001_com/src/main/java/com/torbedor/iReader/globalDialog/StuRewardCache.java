/*
 * Keeps a per-user JSON list of pushed reward messages on disk and queues a StuRewardDialog for
 * each one. An entry leaves the list when its dialog shows. Entries failing
 * AccumulatePointCache.isValid are dropped whenever the list is read or rewritten. Adds use the
 * push's receiveUsr file, while removal, the no-argument reader and load use the logged-in
 * account's file.
 */
package com.torbedor.iReader.globalDialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.bean.PushStuRewardData;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.model.InternIten;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AccumulatePointCache;

public class StuRewardCache {

    /**
     * This uses the same hash naming as the read-plan cache, with a different prefix so the two
     * files stay apart.
     */
    private static String cacheFileFor(String userId) {
        return PATH.getCacheDir() + ("stu_reward_dialog" + userId).hashCode();
    }

    /**
     * Walks backwards so that remove(i) never shifts an item not yet visited. It removes invalid
     * entries and every entry whose mData string equals the shown one, so duplicates go too.
     */
    private static void removeFromCache(InternIten data) {
        if (data != null) {
            List<InternIten> dataMaps = getInternItensFromFile();
            int len = dataMaps != null ? dataMaps.size() : 0;
            if (len > 0) {
                for (int i = len - 1; i >= 0; i--) {
                    InternIten dataMap = dataMaps.get(i);
                    if (!AccumulatePointCache.isValid(dataMap)) {
                        dataMaps.remove(i);
                    } else if (dataMap.mBody.mData.equals(data.mBody.mData)) {
                        dataMaps.remove(i);
                    }
                }
            }
            String uid = Account.getInstance().getkUser();
            // saveToFile skips an empty list, so an emptied cache must be deleted here instead.
            if (dataMaps == null || dataMaps.size() <= 0) {
                FILE.delete(cacheFileFor(uid));
            } else {
                saveToFile(dataMaps, uid);
            }
        }
    }

    /**
     * The list is read from and written to uid's file.
     */
    private static void addToCache(InternIten data, String uid) {
        if (!AccumulatePointCache.isValid(data)) {
            return;
        }
        // This is a read-append-rewrite. A push that is already cached is appended again as a
        // duplicate.
        List<InternIten> pushStuRewardDatas = getInternItensFromFile(uid);//先从file读数据
        if (pushStuRewardDatas == null) {
            pushStuRewardDatas = new ArrayList<>();
        }
        pushStuRewardDatas.add(data);
        saveToFile(pushStuRewardDatas, uid);
    }

    /**
     * 存储推送的奖励消息到缓存并弹出弹出窗。
     */
    public static void onPushReceived(InternIten data) {
        try {
            if (!AccumulatePointCache.isValid(data)) {
                return;
            }
            // receiveUsr picks the cache file, and a payload without it is neither cached nor
            // shown.
            PushStuRewardData pushStuRewardData = JSON.parseObject(data.mBody.mData, PushStuRewardData.class);
            if (pushStuRewardData == null || TextUtils.isEmpty(pushStuRewardData.receiveUsr)) {
                return;
            }
            addToCache(data, pushStuRewardData.receiveUsr);
            // The dialog is queued only for the logged-in receiver, even though the push was just
            // cached. The cached copy is removed on show, so load will not repeat it.
            if (PluginRely.isLoginSuccess()
                    && pushStuRewardData.receiveUsr.equals(Account.getInstance().getkUser())) {
                showRewardDialog(data);
            }
        } catch (Throwable e1) {
            LOG.e(e1);
        }

    }

    private static void saveToFile(List<InternIten> datas, String uid) {
        // An empty list writes nothing and leaves any existing file unchanged.
        if (datas == null || datas.size() == 0) {
            return;
        }
        String text = JSON.toJSONString(datas);
        FILE.writeFile(text.getBytes(), cacheFileFor(uid));
    }

    private static void showRewardDialog(InternIten data) {
        try {
            if (!AccumulatePointCache.isValid(data)) {
                return;
            }
            // If parsing yields null, setData ignores it, and the dialog's canShow stays false
            // while logged in.
            PushStuRewardData pushStuRewardData = JSON.parseObject(data.mBody.mData, PushStuRewardData.class);
            final StuRewardDialog stuRewardDialog = new StuRewardDialog();
            stuRewardDialog.setData(pushStuRewardData);
            // 弹出后从本地缓存中移除该消息
            stuRewardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    onRewardShown(data);
                }
            });
            DialogManager.getInstance().add(stuRewardDialog);
        } catch (Throwable e1) {
            LOG.e(e1);
        }
    }

    /**
     * 弹出缓存的未展示的应奖励弹框
     */
    private static void showAllPending(List<InternIten> datas) {
        // Queues one dialog per pending entry, and each one removes its own entry when it shows.
        if (datas != null && datas.size() > 0) {
            for (InternIten data : datas) {
                showRewardDialog(data);
            }
        }
    }

    /**
     * 获取账号对应的未展示过的应领奖的弹框列表
     */
    private static List<InternIten> getInternItensFromFile() {
        return getInternItensFromFile(Account.getInstance().getkUser());
    }

    /**
     * Returns null when the file is missing or empty, or when parsing throws. In the throw case
     * the file is kept. Otherwise it returns the list with invalid entries removed, deleting the
     * file when none remain, so it can also return an empty list.
     */
    private static List<InternIten> getInternItensFromFile(String userId) {
        String file = cacheFileFor(userId);
        String data = FILE.read(file);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        List<InternIten> result;
        try {
            result = JSON.parseArray(data, InternIten.class);
            int size = result != null ? result.size() : 0;
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    if (!AccumulatePointCache.isValid(result.get(i))) {
                        result.remove(i);
                    }
                }
            }
            if (result == null || result.size() == 0) {
                FILE.delete(file);
            }
            return result;
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * 尝试显示当前登录用户缓存中的弹出窗。
     *
     * @return 显示了弹出窗返回true，否则返回false。
     */
    public static boolean load() {
        // Returns true when at least one valid entry was queued, even if its dialog never shows.
        if (PluginRely.isLoginSuccess()) {
            List<InternIten> datas = getInternItensFromFile();
            if (datas != null && datas.size() > 0) {
                showAllPending(datas);
                return true;
            }
        }
        return false;
    }

    public static void onRewardShown(InternIten data) {
        removeFromCache(data);
    }
}
