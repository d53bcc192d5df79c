/*
 * Wraps one public long time, taken from the constructor's second argument.
 */
package app.core;

public class Timestamp {
    public long time;

    public Timestamp(String obj,long time) {
        this.time = time;
    }
}
