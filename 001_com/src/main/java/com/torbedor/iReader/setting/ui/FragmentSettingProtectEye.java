/*
 * Protect-eyes settings screen with a switch, three seek bars for colour, intensity and dimming, a
 * help link and a reset item, all read from and written to ConfigMgr's read config. onCreate
 * inflates the XML, caches the items, registers this fragment as every listener, then refreshAll
 * pushes stored values into the switch and bars. Bar callbacks relabel and save the value, then
 * either restart ScreenFilterService when protect-eyes is on or ask Util to turn it on.
 * waitingPermission carries that request until a later oper 3 callback resyncs the switch.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 护眼模式设置：开关、色温、强度、屏幕亮度及恢复默认
 */
public class FragmentSettingProtectEye extends AbsFragmentSetting implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, PreferenceSeekBar.OnSeekBarPrefsChangeListener {

    private Preference howItem;
    private PreferenceSwitch protectEyesSwitch;
    private PreferenceSeekBar colorSeekBar;
    private PreferenceSeekBar intensitySeekBar;
    private PreferenceSeekBar dimSeekBar;
    private PreferenceRightIcon recoverDefaultItem;

    /**
     * Set when a bar move asked Util to turn protect-eyes on, and cleared by the next oper 3
     * callback once the switch is resynced from config.
     */
    private boolean waitingPermission;

    public long lastTimestamp;

    private void initViews() {
        howItem = findPreference(getString(R.string.setting_key_protect_eyes_how));
        protectEyesSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_protect_eyes_switch));
        colorSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_color));
        intensitySeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_alpha));
        dimSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_screenbrightness));
        recoverDefaultItem = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_protect_default));
        // The callback recolours the reset item's title with the accent colour each time the item
        // invokes it.
        recoverDefaultItem.setIBindView(new PreferenceRightIcon.BindListener() {
            @Override
            public void onBind() {
                Resources resources = getResources();
                int color = resources.getColor(com.apm.applog.R.color.colorAccent);
                recoverDefaultItem.setTitleColor(color);
            }
        });
    }

    private void initIntensity() {
        intensitySeekBar.setTitle(getResources().getString(R.string.setting_protect_eyes_alpha));
        // Range 1..100, labelled with a percent sign by onPrefsChanged. The stored
        // mProtectEyesIntensity becomes the start position.
        intensitySeekBar.setMax(100);
        intensitySeekBar.setMin(1);
        int protectEyesIntensity = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
        intensitySeekBar.setProgress(protectEyesIntensity);
    }

    private void initColor() {
        colorSeekBar.setTitle(getResources().getString(R.string.setting_protect_eyes_color));
        // Range 1000..3500, labelled with a k suffix by onPrefsChanged. For example, progress 2700
        // is shown as 2700k.
        colorSeekBar.setMax(3500);
        colorSeekBar.setMin(1000);
        int protectEyesColor = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
        colorSeekBar.setProgress(protectEyesColor);
    }

    private void syncSwitchState() {
        boolean protectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // Guards a null switch, such as one whose key is missing from the XML. The bars have no
        // such guard.
        if (null != protectEyesSwitch) {
            protectEyesSwitch.setChecked(protectEyes);
        }
    }

    private void initDim() {
        dimSeekBar.setTitle(getResources().getString(R.string.setting_protect_eyes_screenBrightness));
        // Range 0..80, so the dimming value shown never goes above 80%.
        dimSeekBar.setMax(80);
        dimSeekBar.setMin(0);
        int protectEyesDim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
        dimSeekBar.setProgress(protectEyesDim);
    }

    private void refreshAll() {
        // Reloads the switch and all three bars from config. It is used at creation and after any
        // activity result.
        syncSwitchState();
        initColor();
        initIntensity();
        initDim();
    }

    @Override
    public void onPrefsChanged(Preference preference, int oper, int progress, boolean fromUser) {
        // For each bar, oper 2 relabels and saves the value, while oper 0 only relabels. A change
        // with fromUser false is saved only while protect-eyes is on, so such a move with the mode
        // off leaves config untouched.
        if (preference == colorSeekBar) {
            if (oper == 2) {
                colorSeekBar.setValue(progress + "k");
                if (fromUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesColor(progress);
                }
            } else if (oper == 0) {
                colorSeekBar.setValue(progress + "k");
            }
        } else if (preference == intensitySeekBar) {
            if (oper == 2) {
                intensitySeekBar.setValue(progress + "%");
                if (fromUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesIntensity(progress);
                }
            } else if (oper == 0) {
                intensitySeekBar.setValue(progress + "%");
            }
        } else if (preference == dimSeekBar) {
            if (oper == 2) {
                dimSeekBar.setValue(progress + "%");
                if (fromUser || ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesDim(progress);
                }
            } else if (oper == 0) {
                dimSeekBar.setValue(progress + "%");
            }
        }
        // After an oper 2 change, the screen filter service is started with the new values if
        // protect-eyes is on. If it is off and the user moved a bar, the helper is asked to turn it
        // on, and both callbacks uncheck the switch.
        if (oper == 2) {
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes && oper != 0) {
                if (!ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
                }

                // Restarts the filter service so it picks up the values just saved.
                ScreenFilterService.start(APP.getAppContext());

            } else if (fromUser && oper != 0) {
                Util.changeProtectEyesMIUILocal(protectEyesSwitch, true, new Runnable() {
                            @Override
                            public void run() {
                                protectEyesSwitch.setChecked(false);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                protectEyesSwitch.setChecked(false);
                            }
                        });
                // Remembered so that the next oper 3 callback resyncs the switch with whatever
                // state the request left in config.
                waitingPermission = true;
            }
        }
        // 之前尝试开启过护眼时，重新同步开关状态
        if (oper == 3 && waitingPermission) {
            syncSwitchState();
            waitingPermission = false;
        }
    }

    public boolean onSwitchChanged(Preference preference, Object newValue) {
        Boolean checked = (Boolean) newValue;
        boolean returnValue = true;
        if (protectEyesSwitch == preference) {

            // Util's return value decides whether the switch keeps the toggle, and both runnables
            // uncheck it.
            returnValue = Util.changeProtectEyesMIUILocal(protectEyesSwitch, checked, new Runnable() {
                        @Override
                        public void run() {
                            protectEyesSwitch.setChecked(false);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            protectEyesSwitch.setChecked(false);
                        }
                    });

            // The description comes from config after the helper has run, not from newValue, so it
            // reflects the state the helper actually stored.
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                Util.setContentDesc(protectEyesSwitch, "eye_protect/on");
            } else {
                Util.setContentDesc(protectEyesSwitch, "eye_protect/off");
            }
        }

        return returnValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity triggers a full reload, whatever the request or result code.
        refreshAll();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.setting_protecteyes);

        initViews();
        // Listeners are attached before refreshAll sets each bar's progress, so any callback a bar
        // raises for these initial values reaches onPrefsChanged.
        registerListeners();
        refreshAll();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only SwitchPreference changes are handled. Any other preference's change is refused by
        // returning false.
        if (preference instanceof SwitchPreference) {
            return onSwitchChanged(preference, newValue);
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return onPreferenceClicked(preference);
    }

    public boolean onPreferenceClicked(Preference preference) {

        if (howItem == preference) {
            // Opens the protect-eyes introduction page in the in-app web screen.
            OnlineLauncher.openWebActivity(getActivity(), URL.EYES_PROTECT_INTRODUCTION_URL, false);
        } else if (recoverDefaultItem == preference) {
            // Config is reset first, and the stored defaults are then pushed into the bars. The
            // filter service takes the defaults only when protect-eyes is on.
            ConfigMgr.getInstance().getReadConfig().recoveryProtectEyesSetting();
            // The values are read back after the reset so the bars show whatever
            // recoveryProtectEyesSetting stored.
            int protectEyesColor = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
            int protectEyesIntensity = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
            int protectEyesDim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
            colorSeekBar.setProgress(protectEyesColor);
            intensitySeekBar.setProgress(protectEyesIntensity);
            dimSeekBar.setProgress(protectEyesDim);
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                ScreenFilterService.start(getActivity());
            }
            // This call runs on every reset, whether or not protect-eyes is on.
            ConfigMgr.getInstance().getReadConfig().changeProtectEyesPop(true);
        }
        return true;
    }


    /**
     * This fragment listens to every item. The seek bars report through their own listener
     * interface rather than the preference change listener.
     */
    public void registerListeners() {
        howItem.setOnPreferenceClickListener(this);
        protectEyesSwitch.setOnPreferenceChangeListener(this);
        recoverDefaultItem.setOnPreferenceClickListener(this);
        colorSeekBar.setOnSeekBarPrefsChangeListener(this);
        intensitySeekBar.setOnSeekBarPrefsChangeListener(this);
        dimSeekBar.setOnSeekBarPrefsChangeListener(this);
    }

    /**
     * Turns the host activity's gestures off while a bar is being dragged and back on when
     * tracking stops. The host must be an ActivityBase, or the cast throws ClassCastException.
     */
    @Override
    public void onTracking(boolean tracking) {
        ((ActivityBase)getActivity()).setGuestureEnable(!tracking);
    }

    @Override
    public void setPresenter(Object presenter) {

    }

}
