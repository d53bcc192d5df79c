package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.LoopbackServer;

/** App update: the version check offers the newest APK the server holds above the app's version. */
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
    public void newerVersionIsOffered() throws Exception {
        byte[] apk = "a newer build of the app".getBytes("UTF-8");
        new File(dir.getRoot(), "apk").mkdirs();
        Files.write(new File(dir.getRoot(), "apk/16010101.apk").toPath(), apk); // older than the app: never offered
        Files.write(new File(dir.getRoot(), "apk/99010101.apk").toPath(), apk);
        SoftUpdateManager.clearUpdateInfo();

        SoftUpdateManager.checkAndUpdate();
        waitFor(() -> SoftUpdateManager.getDownloadFilePath().endsWith("99010101.apk"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
