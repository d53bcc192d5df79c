/*
 * A serializable holder for a single long time value, which is zero until set.
 */
package app.core;

import java.io.Serializable;

public class TimeRecord implements Serializable {
    private long time;
    public TimeRecord() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
