/*
 * Callback interface delivering one string result through onResult.
 */
package app.core;

public interface FolderSelectAllCallback {
    void onResult(String str);
}
