/*
 * Prompts the user to open the system date settings, and queues that prompt with DialogManager
 * only when the main tab fragment is alone on the cover stack. The static flags are shared by
 * every instance. eligible gates both showIfEligible and canShow, and showDialog clears it.
 * showing is set when the dialog opens and cleared on dismiss. A checkbox in the dialog stores a
 * never-show flag in SPHelperTemp, and the expose event and each user choice are reported through
 * Util.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.read.edu.R;

public class PhoneTimeTipDialog implements ICustomDialog {
    /**
     * The checkbox in showDialog writes this key, and showIfEligible reads it with a default of
     * false.
     */
    public static final String NEVER_SHOW_KEY = "phone_time_tip_never";

    /**
     * showDialog sets eligible to false, so each time it is set true the prompt can be shown at
     * most once. showing is true from showDialog until the dismiss listener runs.
     */
    public static boolean showing, eligible;

    private static void reportExposeEvent() {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = "expose";
        data.block_type = "window";
        data.block_name = "修改时间弹窗";
        Util.showEvent(data);
    }

    /**
     * res is one of "prompt_no", "set_time" or "cancel", as passed by the listeners in showDialog.
     */
    private static void reportClickEvent(String res) {
        EventMapData data = new EventMapData();
        data.page_type = "window";
        data.cli_res_type = res;
        data.block_type = "window";
        data.block_name = "修改时间弹窗";
        Util.clickEvent(data);
    }

    public static void showIfEligible(BaseFragment fragment) {
        if (!eligible) return;
        if (SPHelperTemp.getInstance().getBoolean(PhoneTimeTipDialog.NEVER_SHOW_KEY, false)) {
            return;
        }
        // With no fragment given, it falls back to the top fragment of the current ActivityBase.
        // If the activity is not an ActivityBase or has no top fragment, nothing is queued.
        if (fragment == null) {
            Activity activity = APP.getCurrActivity();
            if (activity instanceof ActivityBase) {
                ActivityBase activityBase = (ActivityBase) activity;
                fragment = activityBase.getCoverFragmentManager().getTopFragment();
            }
            if (fragment == null) {
                return;
            }
        }
        if (fragment.getCoverFragmentManager() == null) return;
        BaseFragment topFragment = fragment.getCoverFragmentManager().getTopFragment();
        // Queues only when the top fragment is the main tab and nothing is stacked above it (count
        // of 1 or less).
        if (topFragment instanceof MainTabFragment && fragment.getCoverFragmentManager().getFragmentCount() <= 1) {
            // Posting defers the add until after the current call has returned.
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().add(new PhoneTimeTipDialog());
                }
            });
        }
    }

    @Override
    public boolean canShow() {
        return eligible;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public int getPriority() {
        // This is the same priority that StuRewardDialog returns.
        return 100;
    }

    public static void reportPromptChoice(String res) {
        reportClickEvent(res);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances compare equal, as does null, so an equals-based lookup matches
        // whichever instance is stored.
        if (obj == null || obj instanceof PhoneTimeTipDialog) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public boolean showDialog() {
        final Activity activity = APP.getCurrActivity();
        // The alert controller comes from ActivityBase, so any other activity returns false and
        // nothing is shown.
        if (activity == null || !(activity instanceof ActivityBase)) {
            return false;
        }
        ActivityBase activityBase = (ActivityBase) activity;
        AlertDialogController controller = activityBase.getAlertDialogController();
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.alert_phone_time_tip, null);
        Util.applyAlertDialogCenterMargin(root);
        CheckBox checkBox = root.findViewById(R.id.delete_source_checkbox);
        // Every toggle writes the current checked state and reports "prompt_no", including
        // unchecking.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPHelperTemp.getInstance().setBoolean(NEVER_SHOW_KEY, isChecked);
                reportPromptChoice("prompt_no");
            }
        });
        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object data) {
                // Footer event 11 opens the system date settings and reports "set_time". Event 12
                // reports "cancel". Other types are ignored.
                if (type == 11) {
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    activity.startActivity(intent);
                    reportPromptChoice("set_time");
                } else if (type == 12) {
                    reportPromptChoice("cancel");
                }
            }
        };
        // On dismiss, showing is cleared and this entry is removed from DialogManager.
        controller.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object data) {
                showing = false;
                DialogManager.getInstance().remove(PhoneTimeTipDialog.this);
            }
        });
        controller.setListenerResult(listener);
        controller.showDialog(activity, root, activity.getString(R.string.ask_tital), activity.getString(R.string.btn_cancel), activity.getString(R.string.phone_time_modify), true, false);
        // The state is updated only after the controller has been asked to show the dialog.
        showing = true;
        eligible = false;
        reportExposeEvent();
        return true;
    }
}
