/*
 * Persists OAuth2 access tokens in private shared preferences, keyed by an id so that several
 * tokens can coexist. save writes the token string and its expiry under keys derived from the id,
 * and load reads them back into a new token object.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AuthTokenStore {

    private static final String PREF_NAME = "Auth2_Token";
    private static final String TOKEN_SUFFIX = "_token";
    private static final String EXPIRES_SUFFIX = "_expiresTime";

    public static OAuth2AccessToken load(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An absent or empty token string means nothing was saved, so load returns null whatever
        // expiry is stored.
        String token = preferences.getString(id + TOKEN_SUFFIX, "");
        long expireTime = preferences.getLong(id + EXPIRES_SUFFIX, 0);
        if (!TextUtils.isEmpty(token)) {
            OAuth2AccessToken authToken = new OAuth2AccessToken(token);
            authToken.setExpiresTime(expireTime);
            return authToken;
        }
        return null;
    }

    @SuppressLint("ApplySharedPref")
    public static void save(Context context, String id, OAuth2AccessToken authToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(id + TOKEN_SUFFIX, authToken.getToken());
        edit.putLong(id + EXPIRES_SUFFIX,  authToken.getExpiresTime());
        // commit writes synchronously, so a load right after save sees the new values.
        edit.commit();
    }
}
