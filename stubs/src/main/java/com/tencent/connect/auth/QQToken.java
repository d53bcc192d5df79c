// Stand-in for the QQ Connect SDK token holder (com.tencent.connect.auth.QQToken).
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String accessToken;
    private String openId;
    private long expireTimeMs;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public long getExpireTimeMs() {
        return expireTimeMs;
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        accessToken = token;
        expireTimeMs = 0;
        if (expiresInSeconds != null) {
            try {
                expireTimeMs = System.currentTimeMillis() + Long.parseLong(expiresInSeconds.trim()) * 1000;
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
