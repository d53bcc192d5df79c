package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import server.LoopbackServer;

/** Settings: a setting switched on its screen is kept where the program reads it, and the screen shows it again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private LoopbackServer server;

    @Before
    public void freshConfig() {
        ConfigMgr.getInstance().load(); // the config holder outlives one test's app
    }

    @Test
    @Config(instrumentedPackages = "server")
    public void accountSecurityOpensOverTheSettingsAndShowsTheBoundPhoneMasked() throws Exception {
        ActivityMySetting settings = signedInSettings("13800000021");
        tapRow(screenOf(settings), R.string.setting_key_account_safe);
        View page = settings.getCoverFragmentManager().getTopFragment().getView();
        assertEquals(android.graphics.PixelFormat.OPAQUE, page.getBackground().getOpacity()); // the settings rows do not show through
        TextView phone = page.findViewById(R.id.tv_phone_desc);
        for (int i = 0; i < 200 && !"138****0021".contentEquals(phone.getText()); i++) pause(); // the phone the server has bound, masked
        assertEquals("138****0021", phone.getText().toString());
    }

    @Test
    public void nightModeSwitchedOnIsKeptAndShownAgain() {
        Activity activity = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        assertEquals(activity.getString(R.string.dialog_menu_setting), ((ZYToolbar) activity.findViewById(R.id.toolbar_layout_id)).getTitle());
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
        assertFalse(switchOf(screen, R.string.setting_key_night_mode).isChecked());
        fingerOnWords(screen, R.string.setting_key_night_mode); // the row's words, not the switch

        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        assertTrue(Config_General.load().mEnableNight); // what the program reads at its next start
        activity.finish();
        Activity again = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        assertTrue(switchOf((PreferenceFragment) again.getFragmentManager().findFragmentById(R.id.activity_setting), R.string.setting_key_night_mode).isChecked());
    }

    @Test
    public void readSettingsKeepOnlyTheirOwnItemsAndStoreWhatIsSwitched() {
        Activity text = Robolectric.buildActivity(ActivityReaderSetting.class).setup().get();
        PreferenceFragment textScreen = (PreferenceFragment) text.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_DEFAULT);
        tap(textScreen, R.string.setting_key_auto_download_font_string);
        assertFalse(Config_General.load().mAutoDownloadFont);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReaderSetting.class).putExtra(ActivityReaderSetting.EXTRA_SETTING_TYPE, ActivityReaderSetting.TYPE_CARTOON);
        Activity comic = Robolectric.buildActivity(ActivityReaderSetting.class, intent).setup().get();
        PreferenceFragment comicScreen = (PreferenceFragment) comic.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_CARTOON);
        assertNull(comicScreen.findPreference(comic.getString(R.string.setting_key_auto_download_font_string)));
        assertTrue(switchOf(comicScreen, R.string.setting_key_double_click_zoom).isChecked());
        tap(comicScreen, R.string.setting_key_double_click_zoom);
        assertFalse(Config_Read.load().mCartoonDoubleClickZoomable);
        assertTrue(Config_Read.load().mCartoonSensorEnable);
    }

    @Test
    public void readSettingsTurnedOverShowOneScreen() {
        ActivityController<ActivityReaderSetting> text = Robolectric.buildActivity(ActivityReaderSetting.class).setup();
        text.recreate(); // a tablet turned: the activity is made again from its saved state
        assertEquals(1, ((android.view.ViewGroup) text.get().findViewById(R.id.activity_setting)).getChildCount());
    }

    @Test
    public void accountSecuritySignedOutOffersToBindAPhone() {
        ActivityMySetting settings = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        settings.getCoverFragmentManager().startFragment(new AccountSafeFragment()); // as the web page's bridge opens it
        ShadowLooper.idleMainLooper();
        View page = settings.getCoverFragmentManager().getTopFragment().getView();
        assertEquals(settings.getString(R.string.login_phone_bind_btn), ((TextView) page.findViewById(R.id.tv_phone_bind)).getText().toString());
        assertEquals(settings.getString(R.string.setting_bind_phone_tip), ((TextView) page.findViewById(R.id.tv_phone_desc)).getText().toString());
    }

    @Test
    public void pushSwitchedOffIsStoredAndTheSettingsScreenReportsItWhenClosed() {
        Activity notice = Robolectric.buildActivity(ActivitySettingNotification.class).setup().get();
        tap((PreferenceFragment) notice.getFragmentManager().findFragmentById(R.id.activity_setting), R.string.setting_key_push_message);
        assertFalse(Config_General.load().mEnablePush);

        ActivityController<ActivityMySetting> main = Robolectric.buildActivity(ActivityMySetting.class).setup();
        main.get().onBackPressed(); // with no unlock dialog open, back closes the screen
        assertTrue(main.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main.get()).getResultCode()); // push off
    }

    @Test
    public void eyeColourMovedOnItsBarIsStoredAndRestoreDefaultsPutsItBack() {
        Activity activity = Robolectric.buildActivity(ActivitySettingProtectEyes.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
        int before = Config_Read.load().mProtectEyesColor;
        View bar = row(screen, R.string.setting_key_protect_eyes_color).findViewById(R.id.seekbarpreference_seek);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        int moved = Config_Read.load().mProtectEyesColor;
        assertTrue(moved > before);
        assertEquals(moved + "k", ((TextView) row(screen, R.string.setting_key_protect_eyes_color).findViewById(R.id.seekbarpreference_value)).getText().toString());

        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        View restore = row(screen, R.string.setting_key_protect_default);
        list.performItemClick(restore, list.getPositionForView(restore), 0);
        assertEquals(Config_Read.DEFAULT_PROTECT_EYES_COLOR, Config_Read.load().mProtectEyesColor);
    }

    @Test
    public void eyeColourMovedWhileProtectionIsOnKeepsTheFilterShowing() {
        ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
        PreferenceFragment screen = screenOf(Robolectric.buildActivity(ActivitySettingProtectEyes.class).setup().get());
        View bar = row(screen, R.string.setting_key_protect_eyes_color).findViewById(R.id.seekbarpreference_seek);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()); // the filter takes the new colour
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the settings on top
        top.topActivity = new ComponentName(app, ActivityMySetting.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Activity activity = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
        assertEquals(ActivityAllFont.class.getName(), opened(screen, R.string.setting_key_my_font));
        assertEquals(ActivitySkin.class.getName(), opened(screen, R.string.setting_key_my_theme));
        assertEquals(ActivitySettingBackup.class.getName(), opened(screen, R.string.setting_key_my_backup));
        assertTrue(switchOf(screen, R.string.setting_key_push_message).isChecked());
        tap(screen, R.string.setting_key_push_message);
        assertFalse(Config_General.load().mEnablePush);

        Activity text = Robolectric.buildActivity(ActivityReaderSetting.class).setup().get();
        PreferenceFragment textScreen = (PreferenceFragment) text.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_DEFAULT);
        assertEquals(ActivitySettingAutoBuy.class.getName(), opened(textScreen, R.string.setting_key_read_auto_buy));
    }

    /** The About row opens About, whose customer-service entry is a row in words on the screen; a tap dials the service. */
    @Test
    public void aboutNamesItsCustomerServiceRowAndATapDials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the settings on top
        top.topActivity = new ComponentName(app, ActivityMySetting.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Intent about = tapRow(screenOf(Robolectric.buildActivity(ActivityMySetting.class).setup().get()), R.string.setting_key_my_about);
        Activity page = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, "Call customer service", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!found.isEmpty() && found.get(0).getGlobalVisibleRect(new android.graphics.Rect())); // on the screen, not pushed below it
        found.get(0).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    @Config(instrumentedPackages = "server")
    public void pictureUploadedToTheAddressOfTheProfilePageBecomesTheAvatar() throws Exception {
        ActivityMySetting settings = signedInSettings("13800000022");
        // Edit my profile shows the profile page; its button hands the upload address to the app (web bridge "photo")
        tapRow(screenOf(settings), R.string.setting_key_my_info_edit);
        android.webkit.WebView web = webOf(settings.getCoverFragmentManager().getTopFragment().getView());
        String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        Object bridge = shadowOf(web).getJavascriptInterface("TorbeDorJS");
        bridge.getClass().getMethod("do_command", String.class).invoke(bridge, new org.json.JSONObject(page.replaceAll("(?s).*do_command\\(JSON.stringify\\((.*?)\\)\\)'.*", "$1")).toString());
        ShadowLooper.idleMainLooper();
        File picture = Files.createTempFile("crop", ".jpg").toFile(); // the picture picked and cropped: the crop screen uploads it
        Files.write(picture.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        com.torbedor.iReader.uploadicon.UploadIconUtils.uploadWithDefaultUrl(settings, picture.getPath(), false);
        final String[] avatar = {""};
        for (int i = 0; i < 100 && avatar[0].isEmpty(); i++) { // then the Me tab asks for the user's data
            pause();
            com.torbedor.iReader.mine.MineDataLoader.loadMineData(new com.torbedor.iReader.mine.MineDataLoader.LoadCallback() {
                public void onLoadSuccess(com.torbedor.iReader.mine.MineData data) {
                    avatar[0] = data.userInfo.avatar;
                }

                public void onLoadFail(Exception e) {
                }
            });
        }
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), new java.net.URL(avatar[0]).openStream().readAllBytes()));
    }

    /** A photo taken from the avatar picker goes to the crop screen, and what the crop screen returns goes back to the picker's caller. */
    @Test
    public void photoTakenInTheAvatarPickerIsCroppedAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the picker on top
        top.topActivity = new ComponentName(app, com.torbedor.iReader.uploadicon.ActivityUploadIcon.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        com.torbedor.iReader.uploadicon.ActivityUploadIcon picker = Robolectric.buildActivity(com.torbedor.iReader.uploadicon.ActivityUploadIcon.class).setup().get();
        for (int i = 0; i < 100 && picker.findViewById(R.id.upload_icon_gridview).getVisibility() != View.GONE; i++) {
            pause(); // the album query, on a pool thread, ends in the no-photo page that offers the camera
        }
        picker.onActivityResult(186, Activity.RESULT_OK, null); // the camera's answer
        Intent crop = shadowOf(picker).getNextStartedActivity();
        assertEquals(com.torbedor.iReader.uploadicon.ActivityUploadIconEdit.class.getName(), crop.getComponent().getClassName());
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("upload_state", "done"));
        assertTrue(picker.isFinishing());
        assertEquals("done", shadowOf(picker).getResultIntent().getStringExtra("upload_state"));
    }

    /** The settings screen of a pupil signed in on the server, with the session the real server's answer leaves. */
    private ActivityMySetting signedInSettings(String phone) throws Exception {
        server = LoopbackServer.start(Files.createTempDirectory("srv").toFile());
        RuntimeEnvironment.getApplication().getSharedPreferences(com.torbedor.iReader.app.ServerEnvConfig.PREFS_NAME, com.torbedor.iReader.app.APP.getPreferenceMode())
                .edit().putString(com.torbedor.iReader.app.ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        com.torbedor.iReader.app.ServerEnvConfig.applyConfig();
        SignedInPupil.signIn(server, phone, "pw", "pupil" + phone.substring(9), "Mia");
        SignedInPupil.session("s1");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the settings on top
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityMySetting.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return Robolectric.buildActivity(ActivityMySetting.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        SignedInPupil.session(null); // the session a test put in place goes with it
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private static android.webkit.WebView webOf(View v) {
        if (v instanceof android.webkit.WebView && v.isShown()) return (android.webkit.WebView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView w = webOf(((android.view.ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    static PreferenceFragment screenOf(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.activity_setting);
    }

    static String opened(PreferenceFragment screen, int key) throws InterruptedException {
        Intent started = tapRow(screen, key);
        return started == null ? null : started.getComponent().getClassName();
    }

    static Intent tapRow(PreferenceFragment screen, int key) throws InterruptedException {
        Thread.sleep(600); // taps closer than half a second are ignored
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        View row = row(screen, key);
        list.performItemClick(row, list.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A finger on a row's title, the row scrolled onto the screen as a finger would. */
    static void fingerOnWords(PreferenceFragment screen, int key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        int at = 0;
        while (list.getAdapter().getItem(at) != screen.findPreference(screen.getString(key))) at++;
        list.setSelection(at);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        start.ProgramStart.touch(list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.item_title));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the list clicks after its pressed state
    }

    static CompoundButton switchOf(PreferenceFragment screen, int key) {
        return (CompoundButton) row(screen, key).findViewById(R.id.switch_button);
    }

    static void tap(PreferenceFragment screen, int key) {
        row(screen, key).findViewById(R.id.switch_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View row(PreferenceFragment screen, int key) {
        Preference preference = screen.findPreference(screen.getString(key));
        assertNotNull(preference);
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        throw new AssertionError("not on the screen: " + preference.getKey());
    }
}
