/*
 * Reader settings screen reachable under a second class name, with identical behaviour.
 */
package com.torbedor.iReader.setting.ui;

public class ActivitySettingDefault extends ActivityReaderSetting {
}
