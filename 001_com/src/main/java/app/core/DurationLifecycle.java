package app.core;

/** Told when the clock passes into a new hour, so time read so far is booked to the hour it belongs to. */
public interface DurationLifecycle {
    void onHourEnd();
}
