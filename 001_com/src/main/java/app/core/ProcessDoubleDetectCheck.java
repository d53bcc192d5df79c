/*
 * A detect task that reports the session as timed out only after two timeouts in a row. A check
 * without timeout, or a timeout reset, clears the streak and sets the session to normal, while
 * reset(true) clears only the count. Session state is always written while holding the session's
 * monitor.
 */
package app.core;

public class ProcessDoubleDetectCheck extends BaseDetectTask {
    public int overTimeCount = 0;

    public ProcessDoubleDetectCheck(DetectSession session) {
        super(session);
    }

    @Override
    public void reset(boolean isResetCount) {
        if (isResetCount) {
            overTimeCount = 0;
        }
        super.reset(isResetCount);
    }

    @Override
    public DetectStage getType() {
        return DetectStage.PROCESS_DOUBLE_DETECT;
    }

    @Override
    public boolean onCheck(boolean isOverTime) {
        if (isOverTime) {
            // Two consecutive timeouts mark the session as timed out
            overTimeCount++;
            log("over time: " + overTimeCount + " max over time: 2");
            // Example: the first timeout raises the count to 1 and returns false, leaving the
            // session unchanged. The second resets the count to 0, sets the over-time state and
            // returns true.
            if (overTimeCount < 2) {
                return false;
            }
            overTimeCount = 0;
            synchronized (session) {
                session.setState(session.STATE_OVER_TIME);
            }
        } else {
            overTimeCount = 0;
            synchronized (session) {
                session.setState(session.STATE_NORMAL);
            }
        }
        return true;
    }

    @Override
    public long getTimeout() {
        // isLongTimeout comes from the base task; it selects five minutes instead of five seconds.
        if (isLongTimeout) {
            return 300000L;
        }
        return 5000L;
    }

    @Override
    public boolean onTimeoutReset() {
        overTimeCount = 0;
        synchronized (session) {
            session.setState(session.STATE_NORMAL);
        }
        return true;
    }
}
