package app.core;

/** What a third-party sign-in (QQ, Weibo, WeChat ...) hands back: the account and its token. */
public class AuthResult {
    public String uid;
    public String accessToken;
    /** When the token runs out, in ms since 1970; 0 when the platform gives no end. */
    public long expiresIn;
    /** The platform that signed in ("qq", "weibo" ...); null when the caller names none. */
    public String platform;

    public AuthResult() {
    }

    public AuthResult(String platform) {
        this.platform = platform;
    }
}
