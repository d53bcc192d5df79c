/*
 * Selects a ListPreference entry from a stored reader setting value and then shows the chosen
 * entry as its summary. Each helper ignores a null preference. A value that matches no case leaves
 * the current selection as it is, and the summary is still refreshed from it.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.ListPreference;

public abstract  class AbsReaderFragmentSetting extends AbsFragmentSetting {
    /**
     * Maps flip values 0, 5, 15 and 12000 to indices 0 to 3. For example, 15 selects the third
     * entry, so the entry order in the preference's arrays must follow this sequence.
     */
    public void setFlipTimeIndex(ListPreference listPreference, int flipValue) {
        if (listPreference == null) {
            return;
        }
        switch (flipValue) {
            case 0:
                listPreference.setValueIndex(0);
                break;
            case 5:
                listPreference.setValueIndex(1);
                break;
            case 15:
                listPreference.setValueIndex(2);
                break;
            case 12000:
                listPreference.setValueIndex(3);
                break;
        }
        // Runs after the switch, so an unmatched value still shows the previously selected entry,
        // or null when none is selected.
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * 设置阅读屏幕模式
     *
     * @param listPreference
     * @param nightMode
     */

    public void setOrientationIndex(ListPreference listPreference, int nightMode) {
        // Despite the parameter name, values 0 and 1 simply select the entry with the same index.
        if (listPreference == null) {
            return;
        }
        switch (nightMode) {
            case 0:
                listPreference.setValueIndex(0);
                break;
            case 1:
                listPreference.setValueIndex(1);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }

    public void setAutoScrollSpeedIndex(ListPreference listPreference, int speed) {
        if (listPreference == null) {
            return;
        }
        // 0 maps to the last index, 3, while 45, 90 and 120 map to 0, 1 and 2. For example, 90
        // selects the second entry.
        switch (speed) {
            case 0:
                listPreference.setValueIndex(3);
                break;
            case 45:
                listPreference.setValueIndex(0);
                break;
            case 90:
                listPreference.setValueIndex(1);
                break;
            case 120:
                listPreference.setValueIndex(2);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }
}
