/*
 * Shows two backup rows, bookshelf sync and local backup, and opens the matching presenter menu
 * when one is tapped. The presenter is created in the constructor, so it exists before onCreate
 * inflates the screen and attaches the click listeners. Configuration changes reach the presenter
 * only while APP reports multi-window mode.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class FragmentSettingBackup extends AbsFragmentSetting<SettingBackupPresenter> implements Preference.OnPreferenceClickListener, IToolbar, IAddThemeView, OnThemeChangedListener {

    private Preference shelfBackupPref;
    private Preference localBackupPref;

    /**
     * Setting the presenter here, before any lifecycle call, means onPreferenceClick and
     * onConfigurationChanged can use it without waiting for onCreate.
     */
    public FragmentSettingBackup() {
        setPresenter(new SettingBackupPresenter(this));
    }

    private void initPreferences() {
        shelfBackupPref = (Preference) findPreference(getString(R.string.setting_key_shelf_backup_restore));
        localBackupPref = (Preference) findPreference(getString(R.string.setting_key_local_backup_restore));

        shelfBackupPref.setOnPreferenceClickListener(this);
        localBackupPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (APP.isInMultiWindowMode) {
            if (presenter != null) {
                presenter.onMultiWindowChanged(newConfig);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_backup);

        initPreferences();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Taps judged too quick by Util.inQuickClick(200) are consumed without opening a menu. The
        // window here is shorter than the 500 used on the main settings screen.
        if (Util.inQuickClick(200)) {
            return true;
        }

        if (preference == localBackupPref) {
            presenter.showBackupMenu();
        } else if (preference == shelfBackupPref) {
            presenter.showShelfSyncMenu();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
