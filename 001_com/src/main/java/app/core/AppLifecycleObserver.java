/*
 * Builds one DetectSession from the registered ForegroundTracker and five stage tasks that all
 * share it, then keeps the session's foreground flag in step with activity resume and pause.
 * start() hands the session its config and launches it at its current stage, at most once while
 * enabled.
 */
package app.core;

import android.app.Activity;
import android.text.TextUtils;

public class AppLifecycleObserver extends ActivityLifecycleAdapter {
    public volatile DetectSession session;
    public ForegroundTracker foregroundTracker;

    public BaseTask stageOne;
    public BaseTask stageTwo;
    public BaseTask stageThree;
    public BaseTask stageFour;
    public BaseTask stageFive;

    public AppLifecycleObserver() {
        this.foregroundTracker = ServiceRegistry.get(ForegroundTracker.class);
        this.session = new DetectSession(this.foregroundTracker);

        this.stageOne = new ProcessDetectTask(this.session);
        this.stageTwo = new ProcessDoubleDetectCheck(this.session);
        this.stageThree = new ThirdStageTask(this.session);
        this.stageFour = new CoolDownStrategy(this.session);
        this.stageFive = new FifthStageTask(this.session);

        // The tasks are set before this observer is added as a listener, so lifecycle callbacks
        // reach a session that already has its stages.
        this.session.setTasks(this.stageOne, this.stageTwo, this.stageThree, this.stageFour, this.stageFive);
        this.foregroundTracker.addListener(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        session.setForeground(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        session.setForeground(false);
    }

    public void start(CpuExceptionConfig config) {

        // Locking on the session makes the started check and its update atomic, so two concurrent
        // start calls cannot both launch a stage.
        synchronized (session) {
            if (!session.started && session.enabled) {
                session.config = config;
                session.started = true;
                // Values are joined with "#", e.g. {"a","b"} gives "a#b"; a null or empty join
                // result is stored as "".
                String string = AlogStats.join(StringSetHolder.getInstance().values.toArray(), "#");
                AlogStats.joinedValues = TextUtils.isEmpty(string) ? "" : string;
                // The background state is read from the tracker at start time rather than waiting
                // for the next resume or pause.
                session.inBackground = !session.foregroundTracker.isForeground();
                session.runStage(session.currentStage);
            }
        }
    }
}
