package app.core;

/**
 * Plain int codes for page states, numbered 0 to 5; nothing here enforces which transitions are
 * allowed.
 */
public class PageState {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_CANCELLED = 4;
    public static final int STATE_DONE = 5;
}
