/*
 * Runs the cool-down stage of a detection session: a state change schedules the periodic task on
 * the CPU pool, the task locks the session and passes the session's own timeout to notifyTimeout,
 * and stop cancels the task.
 */
package app.core;

public class CoolDownStrategy extends BaseTask {

    public PeriodicTask task;

    /**
     * Volatile because onBackgroundChanged writes it while the task thread reads it.
     */
    public volatile boolean background = false;

    public CoolDownStrategy(DetectSession session) {
        super(session);
        task = new PeriodicTask(getDelay(), 0L) {
            @Override
            public void run() {
                log("cool down task run, is back?: " + background);
                // 冷却结束后通知会话
                synchronized (session) {
                    session.notifyTimeout(session.timeout);
                }
            }
        };
    }

    @Override
    public void onBackgroundChanged(boolean value) {
        super.onBackgroundChanged(value);

        background = value;
    }

    @Override
    public DetectStage getType() {
        return DetectStage.COOL_DOWN;
    }

    public final long getDelay() {
        // 20 minutes in the background, 2 minutes otherwise; the constructor reads this once,
        // while background is still false.
        return background ? 1200000L : 120000L;
    }

    @Override
    public void onStateChanged(CpuExceptionConfig config, boolean isOn) {
        super.onStateChanged(config, isOn);
        ThreadPoolManager.getPool(TaskType2.CPU).schedule(task);
    }

    @Override
    public void stop() {
        super.stop();
        ThreadPoolManager.getPool(TaskType2.CPU).cancel(task);
    }
}
