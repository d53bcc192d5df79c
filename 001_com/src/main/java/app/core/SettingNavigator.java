package app.core;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;

/** Opens the settings screens. */
public class SettingNavigator {

    public static void startSetting(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ActivityMySetting.class));
        }
    }

    /** The reading settings of one kind of book: default, cartoon, chm or pdf. */
    public static void openReadSetting(Activity activity, String settingType) {
        if (activity != null) {
            Intent intent = new Intent(activity, ActivityReaderSetting.class);
            intent.putExtra(ActivityReaderSetting.EXTRA_SETTING_TYPE, settingType);
            activity.startActivity(intent);
        }
    }
}
