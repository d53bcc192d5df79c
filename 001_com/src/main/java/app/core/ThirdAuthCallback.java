package app.core;

public interface ThirdAuthCallback {
    void onAuthResult(String platform, int stateCode, AuthResult result, String description);
}
