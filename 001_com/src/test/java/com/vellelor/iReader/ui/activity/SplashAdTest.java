package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.ad.util.AdUtil;
import com.torbedor.iReader.grade.ActivitySelectGrade;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AdItem;

/** Start: a splash ad shows its picture with a countdown and closes by itself when the countdown ends. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void splashAdClosesWhenItsCountdownEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(ActivitySelectGrade.class).setup().get();
        String url = "http://127.0.0.1:1/splash-" + System.nanoTime();
        File photo = new File(AdUtil.getAdResPath(url, 0)); // the ad's picture, downloaded before
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AdItem item = AdItem.parse(new JSONObject().put("id", "s1").put("showTime", 3000).put("startTime", 0).put("endTime", Long.MAX_VALUE)
                .put("photo", new JSONObject().put("url", url).put("type", 0).put("width", 40).put("height", 60)));
        final List<Integer> host = new ArrayList<>(); // what the welcome screen receives
        WelcomeAdView view = new WelcomeAdView(activity, new Handler(Looper.getMainLooper(), msg -> host.add(msg.what) || true));

        activity.setContentView(view);
        assertTrue(view.loadAd(item));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(((android.view.ViewGroup) ((android.view.ViewGroup) view.getChildAt(0)).getChildAt(0)).getChildAt(0).isShown()); // the ad's picture
        assertFalse(host.contains(22)); // still counting down
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(host.contains(22)); // the start moves on without a tap on "skip"
        photo.delete();
    }
}
