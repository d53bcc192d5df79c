/*
 * Receives events as an integer status plus a message string, with status constants declared
 * alongside.
 */
package app.core;

/** 事件回调*/
public interface EventCallback {
        int STATE_TWO = 2;
        int STATE_THREE = 3;
        int STATE_FOUR = 4;
        int STATE_FIVE = 5;
        int STATE_SIX = 6;
        int STATE_SEVENTEEN = 17;

        void onEvent(int status, String message);
}
