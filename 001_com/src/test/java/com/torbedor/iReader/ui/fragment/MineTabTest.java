package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.read.edu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/** The Me tab: without its plugin the app's own page shows its rows, and each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    @Test
    public void meTabShowsItsRowsAndEachOpensItsScreen() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityBookShelf.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        ShadowLooper.idleMainLooper();
        ArrayList<View> tab = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(tab, "mine_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Thread.sleep(200);
        start.ProgramStart.touch(tab.get(0)); // a finger on the tab bar
        ShadowLooper.idleMainLooper();

        TextView name = (TextView) main.findViewById(R.id.mine_name);
        assertTrue(name.isShown());
        assertEquals(main.getString(R.string.login), name.getText().toString()); // nobody signed in
        assertTrue(tab.get(0).isShown());
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the start opened

        assertEquals(ActivitySelectGrade.class.getName(), opened(main, R.id.mine_grade));
        assertEquals(ActivityMySetting.class.getName(), opened(main, R.id.mine_setting));
        main.findViewById(R.id.mine_message).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof MessageFragment);
    }

    private static String opened(ActivityBookShelf main, int row) throws InterruptedException {
        Thread.sleep(600); // no double tap
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
