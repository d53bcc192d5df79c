/*
 * Caches reading-plan JSON per receiving user and turns it into queued ReadPlanDialog popups.
 * savePending parses incoming JSON, writes it under the receiver's cache path, queues a dialog and
 * asks for a new message count. loadPending replays the logged-in user's cached JSON. The file is
 * deleted when the dialog shows, and each save overwrites the last. So each user keeps at most one
 * pending plan.
 */
package app.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.globalDialog.bean.ReadPlanData;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class ReadPlanHelper {

    public static String getCachePath(String userName) {
        return buildCachePath(userName);
    }

    /**
     * 如果当前登录使用者有合适的数据就显示弹窗
     */
    public static boolean loadPending() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }

        String name = Account.getInstance().getUserKey();
        String path = buildCachePath(name);

        // With no cached file, nothing is pending for this user.
        if (!FILE.isExist(path)) {
            return false;
        }

        String content = FILE.read(path);
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        // Returns true once content is handed over, even if parsing fails inside showDialog.
        showDialog(content);
        return true;
    }

    public static void savePending(String content) {
        ReadPlanData data = null;
        try {
            data = JSON.parseObject(content, ReadPlanData.class);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // Unparseable JSON or a missing receiver leaves the cache unchanged.
        if (data == null || TextUtils.isEmpty(data.receiveUsr)) {
            return;
        }
        // A dialog is queued even when the receiver is not logged in. ReadPlanDialog.canShow
        // filters that case later.
        writeCache(content, data.receiveUsr);
        showDialog(content);
        MineRely.requestNewMsgNum();
    }

    public static String buildCachePath(String userName) {
        // The file name is the decimal hash of prefix plus user name, and may be negative.
        return PATH.getCacheDir() + ("read_plan_dialog" + userName).hashCode();
    }

    public static void writeCache(String content, String user) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String path = buildCachePath(user);
        FILE.writeFile(content.getBytes(), path);
    }

    public static void showDialog(String content) {
        try {
            final ReadPlanData data = JSON.parseObject(content, ReadPlanData.class);
            // If parsing yields null, the exception is caught below and no dialog is queued.
            K12Rely.addBookMarkData(data.bookId, 2);

            ReadPlanDialog dialog = new ReadPlanDialog();
            dialog.setReadPlanData(data);
            dialog.setOnShowListener2(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The cached copy is deleted only when the dialog actually shows, so an
                    // unshown plan can be replayed by loadPending.
                    String path = ReadPlanHelper.getCachePath(data.receiveUsr);
                    FILE.delete(path);
                }
            });
            DialogManager.getInstance().add(dialog);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
