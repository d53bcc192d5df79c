package app.core;

/** State of an order check made while the reader is away: pending until checked, then allowed or not. */
public class OrderStateManager {
    private static final OrderStateManager instance = new OrderStateManager();

    private volatile boolean pendingCheck;
    private volatile boolean allowed;

    public static OrderStateManager getInstance() {
        return instance;
    }

    public boolean isPendingCheck() {
        return pendingCheck;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void reset() {
        pendingCheck = false;
        allowed = false;
    }
}
