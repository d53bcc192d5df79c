/*
 * Runs a background sync each time the service is started, on IntentService's worker thread. It
 * first settles the PDF plugin's download record, then requests PDF update info. Once per calendar
 * day it also asks for extra info about books that have none yet. The daily gate keeps the last
 * sync date in SPHelper under BOOK_EXTRA_TIME, and fetchBooksExtraInfo finds the missing books by
 * comparing all book ids with those already in the extra table.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

import app.core.CollectionUtil;
import app.core.PdfUpdateHelper;
import app.core.StringUtil;
import app.core.ThemeItem;

public class SyncIntentService extends IntentService {

    /**
     * Preference key for the date of the last extra-info sync, in DATE.getDateYMD form; empty
     * means no sync has happened yet.
     */
    private static final String BOOK_EXTRA_TIME = "book_extra_time";

    public SyncIntentService() {
        super("ExtraSync");
    }

    private void syncPdfPlugin() {
        try {
            String path = FileDownloadConfig.getDownloadFullPath("plugin_pdf");
            ThemeItem ti = FileDownloadManager.getInstance().getProperty(path);
            if (ti == null) {
                return;
            }

            AbsPlugin p = PluginFactory.createPlugin("plugin_pdf");
            // Only items of type 17 are acted on. Statuses 0 to 3 cancel the download and 4
            // uninstalls asynchronously; any other type or status leaves the item as it is.
            if (ti.type == 17) {
                switch (ti.downloadInfo.downloadStatus) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        FileDownloadManager.getInstance().cancel(ti.getFilePath(), true);
                        break;
                    case 4: // 卸载插件
                        PluginInstaller.getInstance().uninstallAsync(p, ti, false);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, including an Error, is logged, so the later steps in onHandleIntent
            // still run.
            LOG.e(e);
        }
    }

    private void syncExtraInfoOncePerDay() {
        // 当前网络可用，且已登录
        if (Device.getNetType() != -1 && Account.getInstance().hasSession()) {
            // 1、判断上回同步书籍扩展信息的时间
            String bookExtraTime = SPHelper.getInstance()
                    .getString(BOOK_EXTRA_TIME, "");
            if (StringUtil.isEmpty(bookExtraTime)) {
                // 如果从没同步过，则获取bookExtraInfo，同时更新同步时间
                fetchBooksExtraInfo();
                // The date is stored right after fetchBooksExtraInfo returns, whether or not any
                // ids were sent.
                SPHelper.getInstance().setString(BOOK_EXTRA_TIME, DATE.getDateYMD());
            } else if (DATE.compareYMD(DATE.getDateYMD(), bookExtraTime) != 0) {
                // 2、上回同步不是今天，则再次同步书籍扩展信息
                fetchBooksExtraInfo();
                SPHelper.getInstance().setString(BOOK_EXTRA_TIME, DATE.getDateYMD());
            }

        }
    }

    private void fetchBooksExtraInfo() {
        // 1、判断表中是否存在
        // 2、取出书籍集合
        // 3、过滤掉已同步的
        // 4、取出剩余的书籍ID集合
        // 5、将需同步的bookId拼接成字符串
        List<Integer> extraBookids = null;
        if (!DBAdapter.getInstance().tableIsExist("extra")) {
            // When the table is missing it is created here, and extraBookids is left null for the
            // difference below.
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());

        } else {
            extraBookids = DBAdapter.getInstance().getAllExtraBookid();
        }
        List<Integer> allBookIds = DBAdapter.getInstance().getAllBookid();

        List<Integer> needSyncBookIds = CollectionUtil.difference(allBookIds, extraBookids);
        if (needSyncBookIds != null && needSyncBookIds.size() > 0) {
            StringBuilder bookIdsStr = new StringBuilder();
            for (int i = 0; i < needSyncBookIds.size(); i++) {
                int bookId = needSyncBookIds.get(i);
                // Ids of zero or less are skipped; for example, needSyncBookIds [3, 0, 7] yields
                // the string "3,7".
                if (bookId > 0) {
                    if (bookIdsStr.length() == 0) {
                        bookIdsStr.append(bookId);
                    } else {
                        bookIdsStr.append(",")
                                .append(bookId);
                    }

                }
            }

            // 6、调接口获取数据
            APP.getBooksExtraInfo(bookIdsStr.toString());
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Runs in a fixed order (plugin cleanup, PDF update info, daily extra-info sync) and
        // ignores the intent's contents.
        syncPdfPlugin();
        PdfUpdateHelper.getPDFUpdateInfo();
        // 同步书籍扩展信息
        syncExtraInfoOncePerDay();
    }
}
