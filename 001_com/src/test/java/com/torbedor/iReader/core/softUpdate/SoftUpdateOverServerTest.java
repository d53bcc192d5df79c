package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.read.edu.R;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.LoopbackServer;

/** App update: the version check offers the newest APK the server holds above the app's version, which downloads
 * when the user taps the offer's button. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class SoftUpdateOverServerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newerVersionIsOfferedAndDownloads() throws Exception {
        byte[] apk = "a newer build of the app".getBytes("UTF-8");
        new File(dir.getRoot(), "apk").mkdirs();
        Files.write(new File(dir.getRoot(), "apk/16010101.apk").toPath(), apk); // older than the app: never offered
        Files.write(new File(dir.getRoot(), "apk/99010101.apk").toPath(), apk);
        SoftUpdateManager.clearUpdateInfo();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has room for the APK
        SDCARD.hasSdcard(false);
        ShadowStatFs.registerStats(SDCARD.getStorageDir(), 1 << 20, 1 << 19, 1 << 19);

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the screen on top
        top.topActivity = new ComponentName(IreaderApplication.getInstance(), ActivityAbout.class);
        shadowOf((ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        about.findViewById(R.id.about_check_update).performClick();
        waitFor(() -> SoftUpdateDialog.dialog != null && SoftUpdateDialog.dialog.isShowing()); // the offer
        File target = new File(SoftUpdateManager.getDownloadFilePath());
        assertTrue(target.getName(), target.getName().equals("99010101.apk"));
        target.delete();
        SoftUpdateDialog.dialog.findViewById(R.id.soft_update_submit).performClick();
        waitFor(target::exists);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void offerWithoutUpdateinfoIsKept() {
        SoftUpdateManager.clearUpdateInfo();
        SoftUpdateManager.parseUpdateResponse("{\"VesionId\":\"99010101\",\"VersionName\":\"9.9\",\"FileName\":\"99010101.apk\","
                + "\"UpdateUrl\":\"" + server.host() + "/apk/99010101.apk\"}", true); // an offer without its list of changes
        String path = SoftUpdateManager.getDownloadFilePath();
        SoftUpdateManager.clearUpdateInfo();
        assertTrue(path, path.endsWith("99010101.apk"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
