/*
 * Adds start, pause, resume and stop controls to a tickable timer.
 */
package app.duration;

public interface PlayTimer extends Ticker{

    void resume();
    void pause();
    void stop();
    void start();
}
