package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.SignedInPupil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.nocket.model.InternIten;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.view.widget.TabItemView;
import com.torbedor.read.edu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.core.MessageInfo;
import server.LoopbackServer;

/** Message centre: the list comes from the server, a tapped message is marked read and opened, a selected one is deleted; a push brings the unread count; opening it from Me clears the Me tab's point. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class MessageCentreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(tmp.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        SignedInPupil.session(null); // the session a test put in place goes with it
    }

    @Test
    public void listReadAndDelete() throws Exception {
        server.addMessage("remind", "First", "c1", "page://main/ClubPlayerActivity");
        server.addMessage("remind:off_more", "Second", "c2", "page://main/ClubPlayerActivity");
        server.addMessage("common", "System", "c3", "");
        MessageFragment centre = openCentre();
        ListView list = listOf(centre, 2);
        // the reminder tab lists its own messages, newest first
        assertEquals(2, rows(list));
        assertEquals("Second", ((Map) list.getAdapter().getItem(0)).get("title"));
        assertEquals(2, unread());

        // a tap marks the message read on the server and opens its link; an "off_more" one also
        // clears the unread count behind the Mine tab's point
        MsgCenterManager.getInstance().setMsgNum(3);
        list.performItemClick(list, 0, 0);
        assertEquals(0, SPHelperTemp.getInstance().getInt("MsgCenter_MsgNum" + Account.getInstance().getUserName(), -1));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClubPlayerActivity.class.getName(), opened.getComponent().getClassName());
        for (int i = 0; i < 100 && unread() != 1; i++) Thread.sleep(50);
        assertEquals(1, unread());

        // a long press selects the row; the bar's delete removes it on the server and from the list
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowLooper.idleMainLooper();
        View delete = tagged(centre.getView(), 2);
        assertTrue(delete.isEnabled());
        delete.performClick();
        for (int i = 0; i < 200 && rows(list) != 1; i++) pause();
        assertEquals(1, rows(list));
        assertEquals("Second", ((Map) list.getAdapter().getItem(0)).get("title"));
        assertEquals(0, unread());
    }

    @Test
    public void outsideLinkGoesToTheBrowserWithTheTab() throws Exception {
        server.addMessage("remind", "Web", "c", "http://127.0.0.1:1/x?launch=outside");
        ListView list = listOf(openCentre(), 1);
        list.performItemClick(list, 0, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:1/x?launch=outside&pk=client_news&tab=1", opened.getDataString());
    }

    @Test
    public void unreachableServerLeavesAnEmptyListAndSaysSo() throws Exception {
        server.stop();
        MessageFragment centre = openCentre();
        String failed = APP.getString(com.torbedor.read.edu.R.string.message_refresh_fail);
        for (int i = 0; i < 200 && !failed.equals(lastToast()); i++) pause();
        assertEquals(failed, lastToast());
        assertEquals(View.GONE, listView(centre.getView()).getVisibility());
    }

    @Test
    public void openingTheCentreFromMeClearsTheMessagePoint() throws Exception {
        signIn("13800000032");
        MsgCenterManager.getInstance().setMsgNum(2); // unread messages wait
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        onTop(ActivityBookShelf.class);
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        ShadowLooper.idleMainLooper();
        ArrayList<View> tab = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tab, "mine_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        start.ProgramStart.touch(tab.get(0)); // a finger on Me
        ShadowLooper.idleMainLooper();
        assertTrue(((TabItemView) tab.get(0)).isRedPointShow());
        Thread.sleep(600); // no double tap
        start.ProgramStart.touch(main.findViewById(R.id.mine_message));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof MessageFragment);
        main.onBackPressed(); // the messages read, back to Me
        ShadowLooper.idleMainLooper();
        assertFalse(((TabItemView) tab.get(0)).isRedPointShow());
    }

    @Test
    public void pushOverTheLongConnectionBringsTheUnreadCountFromTheServer() throws Exception {
        signIn("13800000031");
        server.addMessage("remind", "First", "c1", "");
        server.addMessage("common", "System", "c2", "");
        // the long connection hands over a message-centre notice (type 1, source_type 1), sealed with the app's key
        long now = System.currentTimeMillis();
        String notice = new JSONObject().put("action", 1).put("body", new JSONObject().put("type", 1).put("data", new JSONObject().put("source_type", 1)
                .put("source", new JSONObject()))).put("expire", new JSONObject().put("start_time", now).put("end_time", now + 60000)).toString();
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(InternIten.DESKEY.getBytes())));
        openScreen(); // a web page, not the message centre (which zeroes a count that arrives while it is on top), is the current screen
        APP.getNocketListener().onItemUpdated(new MessageInfo(1, (byte) 2, "", "", Base64.getEncoder().encodeToString(des.doFinal(notice.getBytes("UTF-8"))), now, now + 60000));
        for (int i = 0; i < 200 && MsgCenterManager.getInstance().getMsgNum() != 2; i++) pause();
        assertEquals(2, MsgCenterManager.getInstance().getMsgNum()); // the count behind the Mine tab's point
    }

    /** Signs a pupil in through the server, then puts the session in place as the real server's answer leaves it. */
    private void signIn(String phone) throws Exception {
        SignedInPupil.signIn(server, phone, "pw", "pupil" + phone, "Mia");
        SignedInPupil.session("s1");
    }

    /** The text of the app's last toast (its own toast view holds a TextView first). */
    private static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.valueOf(((android.widget.TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText());
    }

    /** Opens the centre the way the app's page command does: over the current screen. */
    private static MessageFragment openCentre() {
        MessageFragment centre = new MessageFragment();
        openScreen().getCoverFragmentManager().startFragment(centre);
        return centre;
    }

    private static ListView listOf(MessageFragment centre, int rows) throws InterruptedException {
        ListView list = null;
        for (int i = 0; i < 200 && rows(list) < rows; i++) {
            pause();
            list = listView(centre.getView());
        }
        return list;
    }

    private static void pause() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }

    private static int rows(ListView list) {
        return list == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The unread reminders the server holds. */
    private int unread() throws Exception {
        try (InputStream in = new URL(server.host() + "/zybook3/app/app.php?ca=ClientApi_Message.HasNew&type=remind").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("body").getJSONObject("remind").getInt("num");
        }
    }

    /** The app's screen on top, as Android reports it to the app. */
    private static ActivityOnline openScreen() {
        onTop(ActivityOnline.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        intent.putExtra("url", "http://127.0.0.1:1/page.html");
        return Robolectric.buildActivity(ActivityOnline.class, intent).setup().get();
    }

    private static void onTop(Class<?> screen) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), screen);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
    }

    private static ListView listView(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView w = listView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private static View tagged(View v, Object tag) {
        if (tag.equals(v.getTag())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View w = tagged(((ViewGroup) v).getChildAt(i), tag);
            if (w != null) return w;
        }
        return null;
    }
}
