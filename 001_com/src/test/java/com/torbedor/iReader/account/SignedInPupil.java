package com.torbedor.iReader.account;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Base64;

import app.core.ReportCallback;
import server.LoopbackServer;

/** Tests' sign-in: a pupil signed in through the loopback server, and the session the real server's answer leaves (the stand-in makes no key). */
public final class SignedInPupil {
    private SignedInPupil() {
    }

    /** Adds the account to the server and signs it in with the app's phone login; the test fails when it is refused. */
    public static void signIn(LoopbackServer server, String phone, String password, String user, String nick) throws Exception {
        server.addAccount(phone, password, user, nick);
        final boolean[] in = new boolean[1];
        PhoneLoginManager login = new PhoneLoginManager();
        login.setAccountLoginCallback(new ReportCallback() {
            public void onStart() {
            }

            public void onReport(boolean success, String origin, int code, String msg, String sid, boolean a, boolean b) {
                in[0] = success;
            }
        });
        login.login(LoginType.Phone, phone, password, phone);
        for (int i = 0; i < 500 && !in[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("signed in", in[0]);
    }

    /** Puts the session id and the server's key in place as the real server's sign-in answer leaves them; null takes both away. */
    public static void session(String id) throws Exception {
        set("sessionId", id);
        set("rsaPublicKey", id == null ? null : Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
    }

    private static void set(String name, String value) throws Exception {
        Field field = Account.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(Account.getInstance(), value);
    }
}
