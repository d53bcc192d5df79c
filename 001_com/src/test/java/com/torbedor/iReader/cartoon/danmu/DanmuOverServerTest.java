package com.torbedor.iReader.cartoon.danmu;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.cartoon.danmu.loader.DanmuLoader;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.core.HttpEventListener;
import server.LoopbackServer;

/** Comic danmu: a line posted on a page comes back in that page's danmu list, and only there. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class DanmuOverServerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        Account.getInstance().updateUser("pupil", "1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void postedDanmuIsListedOnItsPage() throws Exception {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(1);
        HttpEventListener listener = new HttpEventListener() {
            public void onHttpEvent(HttpChannel channel, int event, Object msg) {
                if (event == 0 || event == 5 || event == 6) {
                    got.add(event == 0 ? "failed" : msg);
                }
            }
        };
        DanmuLoader.publishDanmu("What a jump!", "0", "77", 3, 2, 0.5f, 0.4f, listener);
        assertEquals(0, new JSONObject((String) await(got)).getInt("code"));

        int netOnly = CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType();
        DanmuLoader.fetchDanmuList("77", 3, 2, netOnly, listener, null);
        List<Danmu> shown = DanmuLoader.parseDanmuList(new String(Zip.unGZip((byte[]) await(got)), "UTF-8"));
        assertEquals(1, shown.size());
        assertEquals("What a jump!", shown.get(0).content);
        DanmuLoader.fetchDanmuList("77", 3, 1, netOnly, listener, null);
        assertEquals(0, DanmuLoader.parseDanmuList(new String(Zip.unGZip((byte[]) await(got)), "UTF-8")).size());
    }

    @Test
    public void startUpTaskTurnsTheDanmuSwitchOn() throws Exception {
        new java.io.File(dir.getRoot(), "bootup").mkdirs();
        java.nio.file.Files.write(new java.io.File(dir.getRoot(), "bootup/8.json").toPath(), "{\"cartoon_config\":1}".getBytes("UTF-8"));
        SPHelper.getInstance().setBoolean("key_danmu_switch", false);
        MsgChannelManager.init();
        for (int i = 0; i < 250 && !SPHelper.getInstance().getBoolean("key_danmu_switch", false); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(true, SPHelper.getInstance().getBoolean("key_danmu_switch", false));
    }

    private static Object await(BlockingQueue<Object> got) throws InterruptedException {
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return got.poll();
    }
}
