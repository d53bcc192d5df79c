/*
 * Callbacks for foreground and background switches, cleanup ticks, and requests paired with a
 * DurationRecord.
 */
package app.core;

public interface ForegroundStateCallback {
    void onForeground();
    void onBackground();
    void onCleanupTick();
    void onRequest(Request3 request, DurationRecord durationRecord);
}
