/*
 * Callback with two no-argument outcomes, one for failure and one for success.
 */
package app.core;

public interface ActionCallback {
    void onFailure();

    void onSuccess();
}
