package app.core;

public interface AuthCallback2 {
    void onAuthResult(String platform, int stateCode, AuthResult result, String description);
}
