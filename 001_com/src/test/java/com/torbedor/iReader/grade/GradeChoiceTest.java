package com.torbedor.iReader.grade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Grade choice: a pupil without an account picks a grade on the grade screen, and the choice is kept. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // rows and buttons measure as on the phone
public class GradeChoiceTest {

    @After
    public void forgetGrade() { // SPHelper outlives a test
        K12Rely.setSelectedGradeId("");
    }

    @Test
    public void gradePickedWithoutAccountIsStoredAndTheScreenReturnsOk() {
        K12Rely.needUpdateChannelList = false;
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        View confirm = activity.findViewById(R.id.select_grade_confirm_btn);
        assertFalse(confirm.isEnabled()); // nothing chosen yet

        click(activity.getWindow().getDecorView(), "初一");
        assertTrue(confirm.isEnabled());
        start.ProgramStart.touch(confirm); // a finger's tap, as the buttons get it on a phone
        ShadowLooper.idleMainLooper();

        assertEquals("7", K12Rely.getSelectedGradeId());
        assertEquals("初一", K12Rely.getGradeNameById(K12Rely.getSelectedGradeId()));
        assertTrue(K12Rely.needUpdateChannelList); // the store's channel list follows the grade
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipStoresNoGradeAndAsksForTheTipLater() {
        K12Rely.needShowGradeSelectTip = false;
        K12Rely.setSelectedGradeId("");
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        start.ProgramStart.touch(activity.findViewById(R.id.select_grade_skip_btn));
        ShadowLooper.idleMainLooper();
        assertTrue(K12Rely.needShowGradeSelectTip);
        assertEquals("", K12Rely.getSelectedGradeId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gradeDialogTellsThePluginTheChannelIdAndName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] got = new String[2];
        K12Rely.showSelectGradeDialog(activity, (dialog, channelId, name) -> {
            got[0] = channelId;
            got[1] = name;
        });
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "三年级");
        assertEquals("3", got[0]);
        assertEquals("三年级", got[1]);
        assertTrue(K12Rely.containsChannelId("3"));
        assertFalse(K12Rely.containsChannelId("0")); // the server's "no grade"
    }

    private static void click(View root, String text) {
        View found = find(root, text);
        assertTrue("no view shows " + text, found != null);
        while (!found.hasOnClickListeners()) { // the row holding the text takes the tap
            found = (View) found.getParent();
        }
        found.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
