package app.core;

import java.util.EventObject;

/**
 * Carries the exception and a caller-supplied time with the event source.
 */
public final class ErrorEvent extends EventObject {

    public final Exception error;
    public final long time;

    public ErrorEvent(Object source, long time, Exception e) {
        super(source);
        this.time = time;
        this.error = e;
    }

}
