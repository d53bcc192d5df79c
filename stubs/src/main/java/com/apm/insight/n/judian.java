// Stand-in for the APM crash SDK upload state (com.apm.insight.n.judian, a shrunk name).
package com.apm.insight.n;

public final class judian {
    private static final judian INSTANCE = new judian();
    private volatile boolean networkAvailable = true;

    private judian() {
    }

    public static judian search() {
        return INSTANCE;
    }

    /** True when uploads are held back (no network), so reports stay on the device. */
    public boolean p() {
        return !networkAvailable;
    }

    /** Tells whether the network can be used. */
    public void h(boolean available) {
        networkAvailable = available;
    }
}
