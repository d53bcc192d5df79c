/*
 * Holds a blocked flag, an expiry time in milliseconds and an optional frame URL. isValid needs
 * both a non-empty frame URL and a block still in force, and reset clears every field.
 */
package app.core;

public class ThrottleState {
    public String key;
    public String label;
    public long blockedUntil;
    public boolean blocked;
    public String avatarId;
    public String frameUrl;

    public void reset() {
        key = null;
        label = "";
        blockedUntil = 0;
        blocked = false;
        avatarId = null;
        frameUrl = null;
    }

    /** A frame picture is set and still in force. */
    public boolean isValid() {
        return frameUrl != null && frameUrl.length() > 0 && isBlocked();
    }

    public boolean isBlocked() {
        // Blocked either explicitly, or while blockedUntil lies later than the current wall-clock
        // time.
        return blocked || blockedUntil > System.currentTimeMillis();
    }
}
