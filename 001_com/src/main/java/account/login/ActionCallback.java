/*
 * Callback reporting an action's result with its id, or that it stopped.
 */
package account.login;

public interface ActionCallback {

    public void onResult(boolean result, int actionId);

    public void onStop();
}
