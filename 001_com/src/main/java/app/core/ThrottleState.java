package app.core;

public class ThrottleState {
    public String key;
    public String label;
    public long blockedUntil;
    public boolean blocked;

    public void reset() {
        key = null;
        label = "";
        blockedUntil = 0;
        blocked = false;
    }

    /**
     * Blocked while the flag is set, or until blockedUntil in epoch milliseconds.
     */
    public boolean isBlocked() {
        return blocked || blockedUntil > System.currentTimeMillis();
    }
}
