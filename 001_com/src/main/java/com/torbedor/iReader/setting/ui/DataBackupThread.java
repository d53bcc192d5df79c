/*
 * Backs up or restores the app's main database, three settings XML files and, when a plugin is
 * installed, a bookmarks database, working on a background thread between the app's data
 * directories and a chosen backup directory. The constructor's flag picks the direction and its
 * type string picks which success or failure toasts appear. run copies the files in a fixed order
 * and stops at the first failed required copy. After a restore it recreates tables, resets configs
 * for settings missing from the backup and checks the shelf table before reporting success.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

import java.io.File;

import app.core.DbSetupTask;
import app.core.DbTableCreator;
import app.core.OpenModeManager;

/**
 * File names are appended straight onto backupDir, so the directory string is expected to end with
 * a path separator.
 */
public class DataBackupThread extends Thread {
    private String backupDir;
    private String type;
    private boolean backup;
    private Handler handler;

    /**
     * type is compared with "bak" and "restore" in the notify methods; any other value makes them
     * show no toast. The handler is bound to the main looper so the voice player can be stopped on
     * the UI thread.
     */
    public DataBackupThread(boolean bak, String backup_dir, String type) {
        backup = bak;
        this.backupDir = backup_dir;
        this.type = type;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Counts sqlite_master rows naming a table "shelfitem" in a read-only open of the given file;
     * a count above zero means valid. Any exception, such as a missing or corrupt file, is logged
     * and leaves count at -1, so the result is false.
     */
    private synchronized boolean isShelfDbValid(String dbFile) {
        boolean result = false;
        int count = -1;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READONLY);
            String tableName = "shelfitem";
            //What you want to check is there or not.
            cursor = db.rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[]{"table", tableName});
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        if (count > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Also runs on the worker thread after a successful copy. A restore additionally refreshes
     * magazine data, closes the settings screen if it is in front and broadcasts message 910037.
     */
    private void notifySuccess() {
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_succ));
        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_succ));
            DBAdapter.getInstance().addOtherMagazine();

            Activity activity = APP.getCurrActivity();
            if (activity != null && activity instanceof ActivityMySetting) {
                activity.finish();
                Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
            }
            Message mr = Message.obtain();
            mr.what = 910037;
            APP.sendMessage(mr);
        }
    }

    private void notifyFailure() {
        if (type.equals("bak")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
        } else if (type.equals("restore")) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.restore_data_fail));
        }
    }

    @Override
    public void run() {
        FileOps fileop = new FileOps();
        // Points at the backup copy, not the live database; after a restore the two files hold the
        // same content, so the shelf check reads the restored data.
        String dbFilePath = backupDir + "iReader.db";
        if (backup) {
            if (!fileop.copyFile(new File(PATH.getDataBaseDir() + "iReader.db"), new File(backupDir + "iReader.db"))) {
                // Unlike the later failures, this shows the backup-failed toast directly, whatever
                // type is set to.
                APP.showToast(APP.getAppContext().getResources().getString(R.string.backup_data_fail));
                return;
            }

            File file_Setting = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            File backFile_Setting = new File(backupDir + "ReadSetting.xml");
            if (file_Setting.exists()) {
                if (!fileop.copyFile(file_Setting, backFile_Setting)) {
                    notifyFailure();
                    return;
                }
            }

            // Deleting a stale backup copy here keeps a later restore from bringing back settings
            // the user no longer has.
            if (!file_Setting.exists()) {
                fileop.removeFile(backFile_Setting);//如果源文件不存在，就删除备份的同名文件
            }

            File file_Skin_Setting = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            File backFile_Skin_Setting = new File(backupDir + "theme_user.xml");
            if (file_Skin_Setting.exists()) {
                if (!fileop.copyFile(file_Skin_Setting, backFile_Skin_Setting)) {
                    notifyFailure();
                    return;
                }
            }
            if (!file_Skin_Setting.exists()) {
                fileop.removeFile(backFile_Skin_Setting);
            }

            File file_General_Setting = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            File backFile_General_Setting = new File(backupDir + "GeneralSetting.xml");
            if (file_General_Setting.exists()) {
                if (!fileop.copyFile(file_General_Setting, backFile_General_Setting)) {
                    notifyFailure();
                    return;
                }
            }
            if (!file_General_Setting.exists()) {
                fileop.removeFile(backFile_General_Setting);
            }
            if (PluginManager.isInstall("pluginwebdiff_k12pdf")) {
                File dbfile = new File(PATH.getDataBaseDir() + "db_local_bookmarks");
                // The copy result is ignored, so a missing bookmarks database does not fail the
                // backup.
                fileop.copyFile(dbfile, new File(backupDir + "db_local_bookmarks"));
            }
            APP.sendEmptyMessage(2005);
            notifySuccess();
        } else {
            File file_Setting = new File(PATH.getDataBaseDir() + "iReader.db");
            if (!fileop.copyFile(new File(backupDir + "iReader.db"), file_Setting)) {
                notifyFailure();
                return;
            }

            // The restored database may predate these tables, so the creation flags are cleared
            // and each table is ensured against the new file before anything reads it.
            DbTableCreator.resetCreateFlags();
            DbTableCreator.ensureSignTable();
            DbTableCreator.ensureIdeaTable();
            DbTableCreator.ensurePercentIdeaTable();
            OpenModeManager.getInstance().ensureTable();

            File file_Read_Setting = new File(PATH.getSharePrefsDir() + "ReadSetting.xml");
            File backFile_Read_Setting = new File(backupDir + "ReadSetting.xml");
            if (backFile_Read_Setting.exists()) {
                if (!fileop.copyFile(backFile_Read_Setting, file_Read_Setting)) {
                    notifyFailure();
                    return;
                }
            }
            if (!backFile_Read_Setting.exists()) {
                //使用备份时，防止是用户原始状态的备份，因而备份中没有阅读设置，
                //那么于恢复的目标配置项，应当是默认配置
                ConfigMgr.getInstance().getReadConfig().reset();
            }

            File file_Skin_Setting = new File(PATH.getSharePrefsDir() + "theme_user.xml");
            File backFile_Skin_Setting = new File(backupDir + "theme_user.xml");
            if (backFile_Skin_Setting.exists()) {
                if (!fileop.copyFile(backFile_Skin_Setting, file_Skin_Setting)) {
                    notifyFailure();
                    return;
                }
            }
            // A missing theme backup resets the general config. GeneralSetting.xml below has no
            // matching reset, so an absent backup of it keeps the current file.
            if (!backFile_Skin_Setting.exists()) {
                ConfigMgr.getInstance().getGeneralConfig().reset();
            }

            File generalSettingFile = new File(PATH.getSharePrefsDir() + "GeneralSetting.xml");
            File backGeneralSettingFile = new File(backupDir + "GeneralSetting.xml");
            if (backGeneralSettingFile.exists()) {
                if (!fileop.copyFile(backGeneralSettingFile, generalSettingFile)) {
                    notifyFailure();
                    return;
                }
            }
            if (PluginManager.isInstall("pluginwebdiff_k12pdf")) {
                File dbfile = new File(backupDir + "db_local_bookmarks");
                fileop.copyFile(dbfile, new File(PATH.getDataBaseDir() + "db_local_bookmarks"));
            }

            CloudSyncManager.getInstance().markDataChanged();

            // If the restored database has no shelfitem table, DbSetupTask runs to rebuild the
            // database structure.
            if (!isShelfDbValid(dbFilePath)) {
                new DbSetupTask().execute();
            }
            APP.sendEmptyMessage(2004);
            notifySuccess();
            ChapterBean chapterBean = VoicePlayManager.getInstance().currentChapter;
            // Playback is stopped only when the chapter being read aloud belongs to a book found
            // in the restored database.
            if (chapterBean != null && DBAdapter.getInstance().queryBookID(chapterBean.mBookId, chapterBean.mType) != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayManager.getInstance().stop();
                    }
                });
            }
        }
    }
}
