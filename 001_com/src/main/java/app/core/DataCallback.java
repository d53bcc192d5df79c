/*
 * Callback interface: onBlock receives a BlockInfo, onComplete takes no arguments.
 */
package app.core;

public interface DataCallback {
    void onBlock(BlockInfo block);
    void onComplete();
};
