package com.torbedor.iReader.family.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_RestMinder;
import com.torbedor.iReader.read.ui.RestMindUnlockDialog;
import com.torbedor.iReader.setting.ui.ActivityContentBlackList;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.LoopbackServer;

/** Family controls: the parent's password, checked by the server, opens the family centre (the pupil's grade, blocked books, reading time) and, once the reading time is up, the rest lock; a wrong one does not. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the centre's rows and the reading-time choices measure as on the phone
public class FamilyLockTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        SignedInPupil.session(null); // the session a test put in place goes with it
    }

    @Test
    public void parentPasswordOpensTheFamilyCentre() throws Exception {
        // the pupil is signed in; the parent set 2468 earlier, confirmed by a text message to their phone
        String phone = "13900000001";
        SignedInPupil.signIn(server, phone, "pw1", "pupil1", "Ma");
        get("/k12user/out/sms/sendSms?phone=" + phone);
        get("/k12user/out/parent/setPassword?usr=" + Account.getInstance().getUserName() + "&passwd=2468&phone=" + phone + "&code=" + server.smsCode(phone));

        // the session as the real server's sign-in answer leaves it (the stand-in makes no key)
        SignedInPupil.session("s1");
        get("/k12user/out/info/setGrade?usr=" + Account.getInstance().getUserName() + "&gradeId=3"); // chosen on the grade screen
        // Me, Family centre: the parent's phone is asked of the server, so the lock asks for the password
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityBookShelf.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        main.getCoverFragmentManager().startFragment(new MineFragment());
        TextView grade = main.findViewById(R.id.mine_grade);
        waitFor(() -> grade.getText().toString().endsWith("三年级"));
        main.findViewById(R.id.mine_family).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity(); // the start's own screens come first
            opened[0] = next != null ? next : opened[0];
            return opened[0] != null && opened[0].getComponent().getClassName().equals(ActivityFamilyPasswordSetup.class.getName());
        });
        Intent intent = opened[0];
        assertEquals(phone, intent.getStringExtra("phoneNumber"));
        Activity activity = Robolectric.buildActivity(ActivityFamilyPasswordSetup.class, intent).setup().get();

        type(activity, "1357"); // mistyped: the lock stays
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(activity.isFinishing());

        type(activity, "2468");
        waitFor(activity::isFinishing);
        Intent centre = shadowOf(activity).getNextStartedActivity();
        assertNotNull(centre); // the family centre page, in a screen of its own that outlives the closed lock
        assertTrue(centre.getBooleanExtra("newActivity", false));
        Activity page = Robolectric.buildActivity(ActivityContainer.class, centre).setup().get();
        assertEquals("三年级", ((TextView) page.findViewById(R.id.family_center_user_grade)).getText().toString());
        TextView blocked = page.findViewById(R.id.family_center_blacklist_count);
        waitFor(() -> "0 books".contentEquals(blocked.getText()));

        // reading time: the parent picks 60 minutes with a finger, and it is kept
        start.ProgramStart.touch(page.findViewById(R.id.family_center_time_management_item));
        View choice = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_option_60);
        assertEquals("60 minutes", ((TextView) choice.findViewById(R.id.dialog_option_60_text)).getText().toString());
        start.ProgramStart.touch(choice);
        assertEquals(60, ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        assertEquals("A 10-minute rest after every 60 minutes of reading",
                ((TextView) page.findViewById(R.id.family_center_time_management_desc)).getText().toString());

        // 60 minutes of reading later the lock comes, its countdown and Select on the screen; Back leaves it
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        Intent rest = shadowOf(page).getNextStartedActivity();
        assertEquals(Activity_RestMinder.class.getName(), rest.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(Activity_RestMinder.class, rest).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(onScreen(lock.findViewById(R.id.countdown)));
        assertTrue(onScreen(lock.findViewById(R.id.btn_select)));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());
        // Select asks for the parent's password: a wrong one is refused, the right one closes the lock
        for (String digits : new String[]{"1357", "2468"}) {
            start.ProgramStart.touch(lock.findViewById(R.id.btn_select));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof RestMindUnlockDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog unlock = ShadowDialog.getLatestDialog();
            type(unlock.findViewById(R.id.remind_unlock_password_input_view), unlock.findViewById(R.id.remind_unlock_password_confirm_btn), digits);
            waitFor(() -> !unlock.isShowing());
            assertEquals(digits.equals("2468"), lock.isFinishing());
        }
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(90);

        // the title bar's back arrow, tapped with a finger, closes the page
        ViewGroup bar = page.findViewById(R.id.family_center_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                start.ProgramStart.touch(bar.getChildAt(i));
            }
        }
        waitFor(page::isFinishing);
    }

    @Test
    public void hiddenContentScreenListsTheParentsBlacklist() throws Exception {
        String ku = Account.getInstance().getkUser();
        get("/k12cloud/out/bookblack/add?ku=" + ku + "&bookIds=9001,9002");
        ActivityContentBlackList screen = Robolectric.buildActivity(ActivityContentBlackList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void setupScreenOpensThePageItsCallerAsksFor() {
        assertEquals(FamilyPasswordCreateFragment.class, firstPage(new Intent())); // no parent phone yet
        assertEquals(FamilyPasswordVerifyFragment.class, firstPage(new Intent().putExtra("phoneNumber", "1")));
        assertEquals(FamilyForgetPasswordVerifyFragment.class, firstPage(new Intent().putExtra("isForgetPasswordMode", true)));
        assertEquals(FamilyTimeManagementUnlockFragment.class, // reading time is up: unlock comes first
                firstPage(new Intent().putExtra("isTimeManagementMode", true).putExtra("isForgetPasswordMode", true)));
    }

    private static Class<?> firstPage(Intent extras) {
        Intent intent = new Intent(IreaderApplication.getInstance(), ActivityFamilyPasswordSetup.class).putExtras(extras);
        ActivityFamilyPasswordSetup activity = Robolectric.buildActivity(ActivityFamilyPasswordSetup.class, intent).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(0).getClass();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void type(Activity activity, String digits) {
        type(activity.findViewById(R.id.family_password_verify_input_view), activity.findViewById(R.id.family_password_verify_confirm_btn), digits);
    }

    private static void type(View input, View confirm, String digits) {
        List<EditText> boxes = new ArrayList<>();
        collect(input, boxes);
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setText(String.valueOf(digits.charAt(i)));
        }
        start.ProgramStart.touch(confirm);
    }

    /** Laid out with a size, wholly inside its window: a finger reaches it. */
    private static boolean onScreen(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight();
    }

    private static void collect(View v, List<EditText> boxes) {
        if (v instanceof EditText) {
            boxes.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), boxes);
            }
        }
    }

    private void get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.host() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"code\":0"));
        }
    }
}
