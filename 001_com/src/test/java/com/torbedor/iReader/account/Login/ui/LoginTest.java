package com.torbedor.iReader.account.Login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.torbedor.iReader.ui.view.DeleteEditText;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.read.edu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.core.LoginCallback;
import server.LoopbackServer;

/** Login: a pupil signs in on the login screen with account and password against the app's server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class LoginTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        server.addAccount("13800000009", "secret9", "pupil9", "Nina");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInWithPasswordLogsTheAccountInAndClosesTheScreen() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.agreementBoxText).performClick(); // the pupil agrees to the terms
        activity.findViewById(R.id.account_main_switchlogintype).performClick(); // to "account and password"
        ViewGroup pages = activity.findViewById(R.id.login_content);
        View page = pages.getChildAt(0) instanceof LoginViewPassword ? pages.getChildAt(0) : pages.getChildAt(1);
        ((DeleteEditText) page.findViewById(R.id.account_block_phonenum_login_name)).setText("13800000009");
        ((DeleteEditText) page.findViewById(R.id.account_block_phonenum_login_password)).setText("secret9");
        page.findViewById(R.id.account_block_phonenum_login_submit).performClick();

        waitFor(activity::isFinishing);
        assertEquals("pupil9", Account.getInstance().getUserName());
        assertTrue(Account.getInstance().isLoggedIn() && Account.getInstance().isTokenValid()); // signed in
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Bundle[] info = new Bundle[1];
        AccountInfoRequester request = new AccountInfoRequester(); // account security's info request, by user name and token
        request.setAccountQueryCallback(new LoginCallback() {
            @Override
            public void onResult(boolean ok, Bundle bundle) {
                info[0] = ok ? bundle : null;
            }

            @Override
            public void onStart() {
            }
        });
        request.getAccountInfo();
        waitFor(() -> info[0] != null);
        assertEquals("13800000009", info[0].getString(LoginCallback.BIND_PHONE));

        APP.logout(); // the settings' "Log out"
        assertFalse(Account.getInstance().isLoggedIn() || Account.getInstance().isTokenValid());
    }

    @Test
    public void aOneCharacterPasswordKeepsSignInOff() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.account_main_switchlogintype).performClick(); // to "account and password"
        ViewGroup pages = activity.findViewById(R.id.login_content);
        View page = pages.getChildAt(0) instanceof LoginViewPassword ? pages.getChildAt(0) : pages.getChildAt(1);
        ((DeleteEditText) page.findViewById(R.id.account_block_phonenum_login_name)).setText("13800000009");
        ((DeleteEditText) page.findViewById(R.id.account_block_phonenum_login_password)).setText("s");
        assertFalse(page.findViewById(R.id.account_block_phonenum_login_submit).isEnabled()); // six characters at least
        ((DeleteEditText) page.findViewById(R.id.account_block_phonenum_login_password)).setText("secret9");
        assertTrue(page.findViewById(R.id.account_block_phonenum_login_submit).isEnabled());
    }

    @Test
    public void passwordScreensSlideIn() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginSetpwdFragment page = LoginSetpwdFragment.newInstance("sid", false); // after a code sign-in
        activity.getCoverFragmentManager().startFragment(page);
        assertTrue(page.getView().getAnimation() != null);
        LoginForgetpwdFragment forgot = new LoginForgetpwdFragment(); // the sign-in page's "forgot password"
        activity.getCoverFragmentManager().startFragment(forgot);
        assertTrue(forgot.getView().getAnimation() != null);
    }

    /** The WeChat scan dialog opened without a code opens expired, with its refresh button and tip on show. */
    @Test
    public void wechatScanDialogWithoutACodeOffersRefresh() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        com.torbedor.iReader.ui.window.WechatScanLoginDialog dialog = new com.torbedor.iReader.ui.window.WechatScanLoginDialog(activity, null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.weixin_scan_btn_refresh).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.weixin_scan_err_tip).getVisibility());
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
