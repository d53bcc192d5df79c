/*
 * Runnable base carrying an initial delay and a repeat period; periodic turns true only for a
 * positive period, as in (500, 1000).
 */
package app.core;

public abstract class PeriodicTask implements Runnable {
    public long period;
    public final long delay;
    public boolean periodic;

    public PeriodicTask() {
        this(0L);
    }

    public PeriodicTask(long mDelay) {
        this(mDelay, 0);
    }

    public PeriodicTask(long mDelay, long mPeriod) {
        this.delay = mDelay;
        this.period = mPeriod;
        if (mPeriod > 0) {
            this.periodic = true;
        }
    }
}
