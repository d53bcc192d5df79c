/*
 * Settings screen that, whatever tag is requested, adds a FragmentSettingPDF tagged "pdf" into the
 * activity_setting container.
 */
package com.torbedor.iReader.PDF.ui;

import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.FragmentSettingPDF;
import com.torbedor.read.edu.R;

public class ActivitySettingPDF extends ActivityReaderSetting {

    @Override
    public void showSettingFragment(String tag) {
        // Uses the transaction field inherited from ActivityReaderSetting.
        transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_setting, new FragmentSettingPDF(), "pdf");
        transaction.commit();
    }
}
