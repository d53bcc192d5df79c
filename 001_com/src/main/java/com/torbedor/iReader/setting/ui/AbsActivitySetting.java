/*
 * Base for settings activities. It handles two handler message codes, refreshing the shared
 * adapter or reporting a network failure, and it closes the progress dialog when the screen
 * pauses.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 设置页面Activity基类
 */
public abstract class AbsActivitySetting extends ActivityBase implements View.OnClickListener, APP.ProgressDialogListener {

    public BaseAdapter adapter;

    public abstract void onDataUpdated();

    @Override
    public boolean handleMessage(Message msg) {
        int result = 0;
        switch (msg.what) {
            // Cancels any pending what=3 messages and closes the dialog, then redraws the adapter
            // before calling onDataUpdated, so subclasses see the refreshed list. adapter must be
            // assigned before a 128 message arrives.
            case 128:
                getHandler().removeMessages(3);
                hideProgressDialog();
                adapter.notifyDataSetChanged();
                onDataUpdated();
                result = 1;
                break;
            case 131:
                hideProgressDialog();
                APP.showToast(R.string.tip_internet_error);
                result = 1;
                break;
        }
        // Codes other than 128 and 131 fall through to the superclass handler.
        return result == 1 || super.handleMessage(msg);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is applied after super.finish().
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
