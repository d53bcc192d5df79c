package com.torbedor.iReader.grade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.LoopbackServer;

/** Grade choice: a pupil without an account picks a grade on the grade screen, and the choice is kept; a signed-in pupil's grade is the server's. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // rows and buttons measure as on the phone
public class GradeChoiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @After
    public void forgetGrade() throws Exception { // SPHelper outlives a test
        K12Rely.setSelectedGradeId("");
        if (server != null) {
            server.stop();
            SignedInPupil.session(null); // the session the test put in place goes with it
        }
    }

    @Test
    @Config(instrumentedPackages = "server")
    public void signedInPupilsGradeIsTheServersAndMeShowsTheNewOne() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        SignedInPupil.signIn(server, "13900000002", "pw2", "pupil2", "Lu");
        SignedInPupil.session("s1"); // as the real server's sign-in answer leaves it (the stand-in makes no key)
        new URL(server.host() + "/k12user/out/info/setGrade?usr=" + Account.getInstance().getUserName() + "&gradeId=7").openStream().close();

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityBookShelf.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityController<ActivityBookShelf> shelf = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        ActivityBookShelf main = shelf.get();
        main.getCoverFragmentManager().startFragment(new MineFragment());
        TextView row = main.findViewById(R.id.mine_grade);
        waitFor(() -> row.getText().toString().endsWith("初一")); // Me shows the grade the server holds
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the start opened
        start.ProgramStart.touch(row);
        Intent picker = shadowOf(main).getNextStartedActivity();
        shelf.pause().stop();
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class, picker).setup().get();
        click(activity.getWindow().getDecorView(), "初二");
        start.ProgramStart.touch(activity.findViewById(R.id.select_grade_confirm_btn));
        waitFor(activity::isFinishing);
        shelf.restart().resume();
        waitFor(() -> row.getText().toString().endsWith("初二"));
        assertEquals("", K12Rely.getSelectedGradeId()); // a signed-in choice is the server's alone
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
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
