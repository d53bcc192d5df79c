/*
 * Callback that receives a start position each time onIndex is invoked.
 */
package app.core;

public interface IndexListener {
    void onIndex(int startPos);
}
