package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.thirdAuthor.ZYAuthorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.ThirdPartyBindCallback;
import app.core.ReportCallback;
import server.LoopbackServer;

/** Login rules: the phone sign-in's two stages (its token kept from other apps), a refused password, a form left empty, a third-party app missing. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class PhoneLoginTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
        server.addAccount("13800000011", "code11", "pupil11", "Lu");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void phoneSignInPassesBothStagesAndWrongCodeIsRefused() throws Exception {
        login(LoginType.Phone, "13800000011", "wrong");
        assertEquals("start", reports.get(0));
        assertTrue(reports.get(1), reports.get(1).startsWith("false 1 ")); // the server's refusal reaches the screen
        assertNotEquals("pupil11", Account.getInstance().getUserName());

        login(LoginType.Phone, "13800000011", "code11");
        assertEquals("true 0", reports.get(1).substring(0, 6)); // after loginByPhone and the binding stage
        assertEquals("pupil11", Account.getInstance().getUserName());

        // another app bound to the account service gets no token of the signed-in pupil
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.notes";
        other.signatures = new Signature[]{new Signature("0a")};
        shadowOf(IreaderApplication.getInstance().getPackageManager()).installPackage(other);
        shadowOf(IreaderApplication.getInstance().getPackageManager()).setPackagesForUid(10099, other.packageName);
        ShadowBinder.setCallingPid(4242);
        ShadowBinder.setCallingUid(10099);
        assertNull(IAccountProvider.Stub.asInterface(Robolectric.setupService(AccountService.class).onBind(null)).getUserToken("1"));
    }

    @Test
    public void emptyFormSendsNothing() throws Exception {
        PhoneLoginManager manager = manager();
        manager.login(LoginType.Phone, "13800000011", "", "");
        manager.login(LoginType.TorbedorId, "", "code11", "");
        Thread.sleep(300);
        assertTrue(reports.toString(), reports.isEmpty());
    }

    @Test
    public void mergeChoiceIsSent() throws Exception {
        PhoneLoginManager manager = manager();
        manager.setMerged(true); // as the login screen's account login sets it
        java.lang.reflect.Method build = PhoneLoginManager.class.getDeclaredMethod("buildLoginParams", LoginType.class, String.class, String.class, String.class);
        build.setAccessible(true);
        assertEquals("1", ((java.util.Map<?, ?>) build.invoke(manager, LoginType.Phone, "13800000011", "code11", "")).get("isMergeMe"));
        assertEquals("1", ((java.util.Map<?, ?>) build.invoke(manager, LoginType.TorbedorId, "pupil11", "code11", "")).get("is_mergeme"));
    }

    @Test
    public void thirdPartySignInWithoutItsAppSaysSo() {
        ThirdAuthorLogin auth = new ThirdAuthorLogin(null); // as account security binds QQ
        auth.setEvent(ThirdAuthorLogin.MODE_BIND);
        auth.setIBundingThirdCallback(new ThirdPartyBindCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(boolean success, String text) {
                reports.add(success + " " + text); // what account security shows
            }
        });
        auth.startAuthorize(IreaderApplication.getInstance(), "qq");
        Robolectric.buildActivity(ZYAuthorActivity.class, shadowOf(IreaderApplication.getInstance()).getNextStartedActivity()).setup();
        assertEquals("[false QQ is not installed]", reports.toString());
    }

    private PhoneLoginManager manager() {
        PhoneLoginManager manager = new PhoneLoginManager();
        manager.setAccountLoginCallback(new ReportCallback() {
            @Override
            public void onStart() {
                reports.add("start");
            }

            @Override
            public void onReport(boolean success, String origin, int errorCode, String errorMessage, String sid, boolean a, boolean b) {
                reports.add(success + " " + errorCode + " " + errorMessage);
            }
        });
        return manager;
    }

    private void login(LoginType type, String phone, String code) throws Exception {
        reports.clear();
        manager().login(type, phone, code, phone);
        long end = System.currentTimeMillis() + 10000;
        while (reports.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(reports.toString(), 2, reports.size());
    }
}
