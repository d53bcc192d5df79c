package com.torbedor.iReader.thirdplatform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.umeng.message.entity.UMessage;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Push: a message from the push service becomes a notification that opens the app, once per message id. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    @After
    public void freshInstall() { // the push-id history lives in a file and SPHelper outlives a test
        new File(PATH.getCacheDirInternal(), ".key_pushid_history").delete();
        SPHelper.getInstance().setString("EnablePlatformPush", "youmeng");
        ConfigMgr.getInstance().getGeneralConfig().changePush(true); // the settings keep it for the process
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        arrive(app, "{\"id\":\"4101\",\"title\":\"新书上架\",\"msg\":\"快来看看\",\"action\":\"4\",\"data\":{\"bookId\":\"12\"}}");

        Notification n = notifications(app).getNotification(4101);
        assertNotNull(n);
        assertEquals("新书上架", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("快来看看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromPush", false));
        assertEquals("{\"bookId\":\"12\"}", open.getStringExtra("data"));
    }

    @Test
    public void repeatedOrForeignPushesShowNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String msg = "{\"id\":\"4102\",\"title\":\"A\",\"msg\":\"B\",\"action\":\"4\"}";
        arrive(app, msg);
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        arrive(app, msg); // the same message id again
        assertEquals(0, notifications(app).size());

        SPHelper.getInstance().setString("EnablePlatformPush", "getui"); // another push platform is the one in use
        arrive(app, "{\"id\":\"4103\",\"title\":\"A\",\"msg\":\"B\",\"action\":\"4\"}");
        assertEquals(0, notifications(app).size());
    }

    @Test
    public void aPictureThatCannotBeFetchedStillLetsThePushGoOn() throws Exception {
        final java.util.Map<?, ?>[] got = new java.util.Map[1];
        PushImageLoader.loadImages(RuntimeEnvironment.getApplication(), result -> got[0] = result,
                new java.util.HashSet<>(java.util.Collections.singleton("http://127.0.0.1:1/push.png")));
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(got[0]); // the notification falls back to the plain style instead of waiting for ever
    }

    private static ShadowNotificationManager notifications(Application app) {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** The push service hands the app the message body DES-encrypted and in base 64, as the server sends it. */
    private static void arrive(Application app, String body) throws Exception {
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("PUSH_DES_KEY".getBytes())));
        String custom = Base64.getEncoder().encodeToString(des.doFinal(body.getBytes("UTF-8")));
        UMessage msg = new UMessage(new JSONObject().put("msg_id", "u1").put("body", new JSONObject().put("custom", custom)));
        PushMessageHandler.getInstance().dealWithCustomMessage(app, msg);
        ShadowLooper.idleMainLooper();
    }
}
