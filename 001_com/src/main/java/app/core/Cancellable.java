package app.core;

/**
 * Single abstract method, so a lambda can supply the forgot-password action.
 */
public interface Cancellable {
    void onForgetPassword();
}
