/*
 * Caches pushed read-plan JSON in a file per receiving user and queues a ReadPlanDialog for it.
 * The file is deleted when the dialog actually shows. load replays a cached plan for the logged-in
 * user. Payloads are parsed with fastjson into ReadPlanData.
 */
package com.torbedor.iReader.globalDialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class ReadPlanDialogHelper {

    /**
     * The file name is the cache directory plus the hashCode of the prefix joined with userId. For
     * example, "read_plan_dialog" + "42" hashes to a single int, so the name is numeric.
     */
    private static String cacheFileFor(String userId) {
        return PATH.getCacheDir() + ("read_plan_dialog" + userId).hashCode();
    }

    private static void saveData(String data, String userId) {
        // An empty payload is not written, and any earlier file is left in place.
        if (TextUtils.isEmpty(data)) return;
        FILE.writeFile(data.getBytes(), cacheFileFor(userId));
    }

    /**
     * Parse or setup failures are logged, and no dialog is queued. The bookmark call runs before
     * the dialog is built.
     */
    private static void showReadPlanDialog(String data) {
        try {
            final ReadPlanData planData = JSON.parseObject(data, ReadPlanData.class);
            K12Rely.addBookMarkData(planData.bookId, 2);
            final ReadPlanDialog dialog = new ReadPlanDialog();
            dialog.setData(planData);
            // 弹出后删除本地缓存
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The cache is deleted only when the dialog is actually shown. A plan that is
                    // queued but never displayed stays on disk for load. The file name
                    // uses receiveUsr from the payload, the same id that onPlanReceived saved
                    // under.
                    FILE.delete(ReadPlanDialogHelper.getCacheFile(planData.receiveUsr));
                }
            });
            DialogManager.getInstance().add(dialog);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 缓存推送的阅读计划并弹出弹出窗。
     */
    public static void onPlanReceived(String data) {
        ReadPlanData planData = null;
        try {
            // A parse failure leaves planData null, so the method returns below without caching.
            planData = JSON.parseObject(data, ReadPlanData.class);
        } catch (Throwable e) {
            LOG.e(e);
        }
        if (planData == null || TextUtils.isEmpty(planData.receiveUsr)) {
            return;
        }
        // The plan is saved under receiveUsr whoever is logged in, and saving happens before
        // queuing so the onShow delete finds the file.
        saveData(data, planData.receiveUsr);
        showReadPlanDialog(data);
        MineRely.requestNewMsgNum();
    }

    /**
     * 尝试显示当前登录用户缓存中的弹出窗。
     *
     * @return 显示了弹出窗返回true，否则返回false。
     */
    public static boolean load() {
        // Only the logged-in account's file is checked. Returns true once a dialog is queued, not
        // when it is displayed.
        if (PluginRely.isLoginSuccess()) {
            String file = cacheFileFor(Account.getInstance().getkUser());
            if (FILE.isExist(file)) {
                String data = FILE.read(file);
                if (!TextUtils.isEmpty(data)) {
                    showReadPlanDialog(data);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exposes the same name, so the onShow callback deletes exactly the file that saveData wrote.
     */
    public static String getCacheFile(String userId) {
        return cacheFileFor(userId);
    }
}
