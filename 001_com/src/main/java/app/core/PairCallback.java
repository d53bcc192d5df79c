/*
 * Callback that receives two strings, passed as color and score.
 */
package app.core;

public interface PairCallback {
    void onPair(String color, String score);
}
