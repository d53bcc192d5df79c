package com.torbedor.iReader.ui.view.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.read.edu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Dialogs: a two-button dialog's buttons do what their labels say (11 goes on, 12 cancels, as every caller reads them). */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    @Test
    public void eachButtonReportsWhatItsLabelSays() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        String[] labels = activity.getResources().getStringArray(R.array.alert_cloud_login); // Cancel, Log in
        List<Integer> got = new ArrayList<>();
        for (String label : labels) {
            APP.showDialog("", "Log in to keep your notes", R.array.alert_cloud_login, (IDefaultFooterListener) (what, obj) -> got.add(what), null);
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.isShown() && label.contentEquals(button.getText())) {
                    button.performClick();
                }
            }
            ShadowLooper.idleMainLooper();
        }
        assertEquals("[12, 11]", got.toString()); // Cancel cancels, Log in goes on
    }

    /** A dialog cancelled after a garbage collection still reports its cancel (1). */
    @Test
    public void cancelIsReportedAfterACollection() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ActivitySelectGrade.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        com.torbedor.iReader.DB.SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        Robolectric.buildActivity(ActivitySelectGrade.class).setup();
        List<Integer> got = new ArrayList<>();
        APP.showDialog("", "Log in to keep your notes", R.array.alert_cloud_login, (IDefaultFooterListener) (what, obj) -> got.add(what), null);
        ShadowLooper.idleMainLooper();
        java.lang.ref.WeakReference<Object> probe = new java.lang.ref.WeakReference<>(new Object());
        for (int i = 0; i < 20 && probe.get() != null; i++) System.gc();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("[1]", got.toString());
    }
}
