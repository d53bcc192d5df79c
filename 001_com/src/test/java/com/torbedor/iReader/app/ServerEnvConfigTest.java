package com.torbedor.iReader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;
import com.torbedor.read.edu.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug environment switch: a custom host moves the app's server; no preset fixed address is used. */
@RunWith(RobolectricTestRunner.class)
public class ServerEnvConfigTest {

    private SharedPreferences prefs;
    private final File dgFile = new File(SDCARD.getStorageDir() + "dg.dg");

    @Before
    public void setUp() {
        ServerEnvConfig.customHost = "";
        prefs = IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode());
        prefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        dgFile.delete();
    }

    @Test
    public void customHostServesEveryBaseOfTheAppServer() {
        String host = "http://127.0.0.1:8080";
        // what the debug screen saves on "confirm": its test mode with a custom host
        DgConfigPresenter presenter = new DgConfigPresenter(new DgConfigFragment());
        presenter.urlType = ServerEnvConfig.UrlType.TEST;
        presenter.saveSettings("", "", "", host);
        assertEquals(host, URL.URL_BASE_PHP);
        assertEquals(host, URL.URL_CHAP_BASE);
        assertEquals(host, URL.URL_LOG_BASE);
        assertNoFixedAddress();
    }

    @Test
    public void serverSettingsOpenFromAboutOnAPageOfTheirOwnWithAFullWidthHostField() {
        com.torbedor.iReader.ui.activity.ActivityAbout about = org.robolectric.Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityAbout.class).setup().get();
        for (int i = 0; i < 6; i++) about.findViewById(R.id.about_img_ireader).performClick(); // six taps on the logo show the hidden rows
        about.findViewById(R.id.about_dg_config).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View page = about.getCoverFragmentManager().getTopFragment().getView();
        assertTrue(page.getBackground() != null && page.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE); // About does not show through
        android.widget.EditText host = page.findViewById(R.id.custom_host_edit);
        assertEquals(page.getWidth(), host.getWidth());
        assertEquals(about.getString(R.string.dg_custom_host_hint), host.getHint().toString());
        ((android.widget.ScrollView) host.getParent().getParent()).fullScroll(View.FOCUS_DOWN); // the page scrolls down to it
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(host.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    private static void assertNoFixedAddress() {
        for (Field f : URL.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                try {
                    String v = (String) f.get(null);
                    assertFalse(f.getName() + "=" + v,
                            v != null && v.matches("(?s).*//(?!127\\.0\\.0\\.1)\\d+\\.\\d+\\.\\d+\\.\\d+.*"));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
