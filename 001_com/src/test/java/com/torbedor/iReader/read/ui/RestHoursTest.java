package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.read.edu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Rest hours: while the hours the server's switch sets cover now, the rest screen covers the app, its words drawn on its blue. */
@RunWith(RobolectricTestRunner.class)
public class RestHoursTest {

    @After
    public void noRestHours() { // SPHelper outlives a test
        SPHelper.getInstance().setString("key_disable_start", "");
    }

    @Test
    public void restHoursShowTheRestScreenWithItsTimeOnItsBackground() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityBookShelf.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        ShadowLooper.idleMainLooper();
        MsgChannelManager.handleSwitchConfig(new JSONObject().put("disable_start_time", "00:00").put("disable_end_time", "23:59"));
        Intent rest;
        do { // what the start opened comes first
            rest = shadowOf(main).getNextStartedActivity();
        } while (rest != null && !rest.getComponent().getClassName().equals(Activity_DisableReMinder.class.getName()));
        Activity screen = Robolectric.buildActivity(Activity_DisableReMinder.class, rest).setup().get();
        TextView tip = screen.findViewById(R.id.tv_tip);
        assertTrue(tip.getText().toString().contains("每天00:00-23:59"));
        Rect blue = new Rect();
        Rect words = new Rect();
        screen.findViewById(R.id.iv_bg).getGlobalVisibleRect(blue);
        tip.getGlobalVisibleRect(words);
        assertTrue(blue + " holds " + words, !words.isEmpty() && blue.contains(words));
    }
}
