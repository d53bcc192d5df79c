package app.core;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An OAuth2 access token and the time (ms) it expires at.
 */
public class OAuth2AccessToken {
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    private final String token;
    private long expiresTime;

    public OAuth2AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    /** A token that is there and not expired. */
    public boolean isValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    /** The token of an OAuth2 access-token answer ({"access_token", "expires_in" seconds}), or null. */
    public static OAuth2AccessToken parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            OAuth2AccessToken token = new OAuth2AccessToken(obj.optString(KEY_TOKEN));
            token.setExpiresTime(System.currentTimeMillis() + obj.optLong(KEY_EXPIRES_IN) * 1000L);
            return token;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bundle toBundle(OAuth2AccessToken token) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TOKEN, token.getToken());
        bundle.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        return bundle;
    }

    public static OAuth2AccessToken fromBundle(Bundle bundle) {
        if (bundle == null || TextUtils.isEmpty(bundle.getString(KEY_TOKEN))) {
            return null;
        }
        OAuth2AccessToken token = new OAuth2AccessToken(bundle.getString(KEY_TOKEN));
        token.setExpiresTime(bundle.getLong(KEY_EXPIRES_TIME));
        return token;
    }
}
