/*
 * Drives the backup settings menus: a local menu for backup, restore and reset to defaults, and a
 * cloud menu for shelf backup and restore. Each menu is a ListDialogHelper dialog whose item ids
 * choose a branch in an OnZYItemClickListener; local branches confirm through APP.showDialog
 * before they start DataBackupThread or reset ConfigMgr. Before a restore or reset, the current
 * reader skin is saved in readerSkin, so applyTheme can later tell whether the skin changed and
 * return to it if the new skin file is missing. Night mode is captured in onCreate and compared in
 * applyTheme, which posts to the view's handler when it flips. Handler messages reload config,
 * reapply the theme or show the update dialog.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.OpenModeManager;

public class SettingBackupPresenter extends FragmentPresenter<FragmentSettingBackup> {


    /**
     * Helper for whichever menu was shown last; onMultiWindowChanged dismisses through it.
     */
    private ListDialogHelper listDialogHelper;
    /**
     * Menu dialog built last; the local menu's listener dismisses it through getDialog before
     * handling a choice.
     */
    private AlertDialog dialog;
    /**
     * Night mode last applied, compared with the config in applyTheme to detect a change.
     */
    private boolean nightMode;
    /**
     * Skin saved before restore or reset; applyTheme uses it to skip theme work when unchanged and
     * as a fallback when the new skin's file is missing.
     */
    private String readerSkin;
    private OnZYItemClickListener backupItemClickListener = new OnZYItemClickListener() {
        @Override
        public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int pos, long id) {
            getDialog(SettingBackupPresenter.this).dismiss();
            // Ids 2, 3 and 4 match the keys that showBackupMenu puts in its item map.
            switch ((int) id) {
                case 2:
                    // An existing backup file brings up an overwrite confirmation showing its
                    // last-modified time; with no file, the backup starts at once.
                    File file = new File(PATH.getBackupDir() + "iReader.db");
                    if (file.exists()) {
                        // Util.mDate is a shared Date whose time is overwritten here just before
                        // it is formatted.
                        Date date = Util.mDate;
                        date.setTime(file.lastModified());
                        APP.showDialog(APP.getString(R.string.backup_information), APP.getString(R.string.confirm_cover_curr_backup) + "\n" + Util.mDateFormatter.format(date) + "\n" + APP.getString(R.string.confirm_curr_backup), new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int what, Object msg) {
                                if (what == 1) {// no
                                    return;
                                }
                                // Only code 11 starts work, and only when the tag handed to
                                // showDialog matches this branch.
                                Boolean btnIndex = what == 11;// yes
                                if (msg == "bak") {
                                    if (btnIndex) {
                                        // The flag is set before the thread starts; the first
                                        // constructor argument is true here for backup and false
                                        // in the restore branch.
                                        ConfigMgr.getInstance().mBakDBBookOpening = true;
                                        new DataBackupThread(true, PATH.getBackupDir(), (String) msg).start();
                                    }
                                }
                            }
                        }, "bak");
                    } else {
                        ConfigMgr.getInstance().mBakDBBookOpening = true;
                        new DataBackupThread(true, PATH.getBackupDir(), "bak").start();
                    }
                    break;
                case 3:
                    final File f = new File(PATH.getBackupDir() + "iReader.db");
                    // Restore needs an existing backup file; without one only a toast is shown.
                    if (!f.exists()) {
                        Util.mDate.setTime(System.currentTimeMillis());
                        APP.showToast(R.string.confirm_curr_backUp_exsit);
                    } else {
                        Date date_ = Util.mDate;
                        date_.setTime(f.lastModified());
                        APP.showDialog(APP.getString(R.string.setting_soft_recovery), APP.getResources().getString(R.string.curr_backup_now) + " \n" + Util.mDateFormatter.format(date_), new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int what, Object msg) {
                                if (what == 1) {// no
                                    return;
                                }
                                Boolean t = what == 11;// yes
                                if (msg == "restore") {
                                    if (t) {
                                        // The current skin is saved before restoring, so
                                        // applyTheme can compare against it and fall back to it.
                                        setReaderSkin(SettingBackupPresenter.this, ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                        new DataBackupThread(false, PATH.getBackupDir(), (String) msg).start();
                                    }
                                }
                            }
                        }, "restore");
                    }

                    break;
                case 4:
                    APP.showDialog(APP.getString(R.string.reset_default_setting), APP.getString(R.string.tip_reset), new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int what, Object msg) {
                                    if (what == 1) {// no
                                        return;
                                    }
                                    Boolean t = what == 11;// yes
                                    if (t) {
                                        // The skin is saved first, then both configs are reset and
                                        // reloaded; the lock flag is cleared and the receiver is
                                        // unregistered, with any exception, such as one for a
                                        // receiver that is not registered, swallowed.
                                        setReaderSkin(SettingBackupPresenter.this, ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                        APP.showToast(R.string.tip_hint_resetting);
                                        ConfigMgr.getInstance().getGeneralConfig().reset();
                                        ConfigMgr.getInstance().getReadConfig().reset();
                                        ConfigMgr.getInstance().load();
                                        APP.appIsLock = false;
                                        try {
                                            if (APP.receiver != null)
                                                APP.getAppContext().unregisterReceiver(APP.receiver);
                                        } catch (Throwable e) {
                                        }
                                        // The theme version is reset to the new skin, the activity
                                        // is asked to finish, and the eye-protection filter
                                        // service is started or stopped to match the reset read
                                        // config.
                                        APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                        getView().getActivity().finish();
                                        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                                            ScreenFilterService.start(getView().getActivity());
                                        } else {
                                            ScreenFilterService.stop(getView().getActivity());
                                        }
                                        com.torbedor.iReader.PDF.ui.LocalBookmarkDBHelper.getInstance().resetStatus();
                                        OpenModeManager.getInstance().reset();
                                        APP.showToast(R.string.tip_reset_state);
                                        // Applies the night-mode and skin changes that the reset
                                        // produced.
                                        refreshTheme(SettingBackupPresenter.this);
                                    }
                                }
                            },
                            "reset");
                    break;
            }
        }
    };

    public SettingBackupPresenter(FragmentSettingBackup view) {
        super(view);
    }

    /**
     * Static accessors let the anonymous listeners reach the private fields.
     */
    public static AlertDialog getDialog(SettingBackupPresenter settingBackupPresenter) {
        return settingBackupPresenter.dialog;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    public static String setReaderSkin(SettingBackupPresenter settingBackupPresenter, String src) {
        settingBackupPresenter.readerSkin = src;
        return src;
    }

    public static String getReaderSkin(SettingBackupPresenter settingBackupPresenter) {
        return settingBackupPresenter.readerSkin;
    }

    public static void refreshTheme(SettingBackupPresenter settingBackupPresenter) {
        settingBackupPresenter.applyTheme();
    }
    private void applyTheme(){
        // Acts only when night mode differs from the last value seen: the view's handler gets
        // message 910029 with the new Boolean, and global observers are told.
        if(nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            Message msg = getView().getHandler().obtainMessage();
            msg.what = 910029;
            msg.obj = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            getView().getHandler().sendMessage(msg);
            GlobalObserver.getInstance().notifyNightChange();
        }
        // A non-empty configured skin equal to the saved one skips skin work; an empty skin always
        // goes on to the UI-thread step.
        if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
            if (ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(readerSkin)){
                return;
            }
        }
        // On the UI thread, the default skin sets theme mode 0 with no path; any other skin uses
        // its unzipped zy.skin file with mode 4 if that file exists, otherwise the config is
        // switched back to the saved skin.
        PluginRely.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) {
                    ThemeManager.getInstance().setThemeMode(0, null,
                            null);
                } else {
                    String dst = FileDownloadConfig
                            .getSkinUnzipDstPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                            + File.separator
                            + "zy.skin";
                    if (FILE.isExist(dst))
                        ThemeManager.getInstance().setThemeMode(
                                4, dst,
                                null);
                    else
                        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(getReaderSkin(SettingBackupPresenter.this));
                }
            }
        });
    }
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // Reloads config, then reapplies theme version and the eye filter using the
            // application context rather than the activity.
            case 2004:
                ConfigMgr.getInstance().load();
                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                result = true;
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ScreenFilterService.start(APP.getAppContext());
                } else {
                    ScreenFilterService.stop(APP.getAppContext());
                }
                break;
            case 910037:
                applyTheme();
                result = true;
                break;
            case 1111113:{

                com.torbedor.iReader.core.softUpdate.SoftUpdateManager.showDialogInActivity(getView().getActivity());
                result = true;

                break;
            }

        }
        // Codes handled here return true without the superclass; all others go to the superclass.
        return result || super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Baseline for the night-mode comparison in applyTheme.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    public void showBackupMenu() {
        // LinkedHashMap keeps insertion order, so the rows appear in this order; the keys match
        // the ids switched on in backupItemClickListener.
        Map<Integer, String> items = new LinkedHashMap<>();
        items.put(2, APP.getString(R.string.setting_soft_backUp));
        items.put(3, APP.getString(R.string.setting_soft_recovery));
        items.put(4, APP.getString(R.string.setting_data_reset));
        listDialogHelper = new ListDialogHelper(getView().getActivity(), items);
        dialog = listDialogHelper.buildDialogSys(getView().getActivity(), backupItemClickListener);
        dialog.show();
    }
    public void onMultiWindowChanged(Configuration cfg){
        // The open menu is dismissed only in multi-window mode; cfg is not read.
        if (APP.isInMultiWindowMode) {
            if (listDialogHelper != null) {
                listDialogHelper.tryDimissAlertDialog();
            }
        }
    }
    public void showShelfSyncMenu() {
        Map<Integer, String> items = new LinkedHashMap<>();
        items.put(1, APP.getString(R.string.setting_shelf_data_backup));
        items.put(2, APP.getString(R.string.setting_shelf_data_restore));
        listDialogHelper = new ListDialogHelper(getView().getActivity(), items);
        OnZYItemClickListener shelfSyncListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(final ZYDialog zyDialog, AdapterView<?> parent, View view, int pos, long id) {
                // A fresh map on each click collects the analytics fields sent with
                // BEvent.clickEvent.
                ArrayMap<String, String> params = new ArrayMap<>();
                switch ((int) id) {
                    case 1:
                        // On first use, an explanation dialog appears and code 11 starts the
                        // backup; the flag is set right after showing, so later uses back up
                        // directly, and closing the first dialog any other way backs up nothing.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_tip_title), APP.getString(R.string.bookshelf_sync_tip_content), R.array.shelf_sync_tip, new IDefaultFooterListener() {

                                @Override
                                public void onEvent(int code, Object o) {
                                    switch (code) {
                                        case 11:
                                            CloudSyncManager.getInstance().autoBackupIfNeeded(false);
                                            break;
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
                        } else {
                            CloudSyncManager.getInstance().autoBackupIfNeeded(false);
                        }
                        // The click is logged on both paths, and cli_res_type tells backup from
                        // recovery.
                        params.put("cli_res_type", "backup");
                        params.put("block_name", "书籍备份弹窗");
                        params.put("block_type", "window");
                        params.put("status", "click");
                        params.put("page_type", "backup_set");
                        params.put("page_name", "书籍备份设置");
                        BEvent.clickEvent(params, true, null);
                        break;
                    case 2:
                        // Same one-time tip pattern with its own flag; confirming requests the
                        // cloud download.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_restore_title), APP.getString(R.string.bookshelf_sync_restore_content), R.array.shelf_sync_tip, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int code, Object o) {
                                    switch (code) {
                                        case 11:
                                            CloudSyncManager.getInstance().requestDownload(false);
                                            break;
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                        } else {
                            CloudSyncManager.getInstance().requestDownload(false);
                        }
                        // Logged with the same block and page fields as the backup branch.
                        params.put("cli_res_type", "recovery");
                        params.put("block_name", "书籍备份弹窗");
                        params.put("block_type", "window");
                        params.put("status", "click");
                        params.put("page_type", "backup_set");
                        params.put("page_name", "书籍备份设置");
                        BEvent.clickEvent(params, true, null);
                        break;
                }
            }
        };
        // This listener does not dismiss the dialog itself, unlike the local backup menu's
        // listener.
        dialog = listDialogHelper.buildDialogSys(getView().getActivity(), shelfSyncListener);
        dialog.show();
    }
}
