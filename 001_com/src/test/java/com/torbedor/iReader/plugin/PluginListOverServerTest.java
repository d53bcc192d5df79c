package com.torbedor.iReader.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.core.AlarmChannel;
import app.core.RemoteConfigHandler;
import app.core.SlideConfigManager;
import server.LoopbackServer;

/** Plug-ins: the start's task sync lists the server's plugins on the Plug-ins page and downloads the newer store plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class PluginListOverServerTest {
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
    public void serverPluginsAreListedAndTheNewerStorePluginDownloads() throws Exception {
        new File(dir.getRoot(), "plugins").mkdirs();
        byte[] zip = "store plugin 73".getBytes("UTF-8");
        Files.write(new File(dir.getRoot(), "plugins/pluginwebdiff_k12bookstore-73.zip").toPath(), zip); // newer than the app's 72
        Files.write(new File(dir.getRoot(), "plugins/pluginwebdiff_k12group-65.zip").toPath(), zip); // the app's own version

        AlarmChannel.getInstance().initWithName(IreaderApplication.getInstance(), new RemoteConfigHandler(), "N");
        AlarmChannel.getInstance().start(); // as the shelf does at start: it sets an alarm a second on
        ShadowAlarmManager alarms = shadowOf((AlarmManager) IreaderApplication.getInstance().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the phone's alarm goes off: the task sync asks the server
        waitFor(() -> SlideConfigManager.getInstance().getPluginList() != null);
        assertEquals(2, SlideConfigManager.getInstance().getPluginList().plugins.size());
        assertEquals("pluginwebdiff_k12group", SlideConfigManager.getInstance().getPluginList().plugins.get(1).name);
        File store = new File(PluginUtil.getZipPath("pluginwebdiff_k12bookstore"));
        waitFor(store::exists);
        assertEquals(zip.length, store.length());
        assertTrue(!new File(PluginUtil.getZipPath("pluginwebdiff_k12group")).exists());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
