/*
 * Callback for the start of a theme apply and for its success or failure.
 */
package app.core;

public interface ThemeApplyCallback {
    void onStart();

    void onSuccess();

    void onFailure();
}
