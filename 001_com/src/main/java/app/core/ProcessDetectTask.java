/*
 * Repeating detection task for the PROCESS_DETECT stage. It reruns every 30 seconds, or every 10
 * minutes (600000 ms) when lowFrequency is set.
 */
package app.core;

public class ProcessDetectTask extends BaseDetectTask {

    public ProcessDetectTask(DetectSession s) {
        super(s);
    }

    @Override
    public boolean isOneShot() {
        return false;
    }

    @Override
    public long getIntervalMillis() {
        return lowFrequency ? 10 * 60 * 1000L : 30 * 1000L;
    }

    @Override
    public DetectStage getStage() {
        return DetectStage.PROCESS_DETECT;
    }

    @Override
    public boolean onDetectResult(boolean result) {
        if (result) {
            // 检测成功时在会话锁内应用待处理状态
            DetectSession session = this.session;
            // Reading pending and applying it under the session lock keeps the two steps together
            // for any code that locks the same session.
            synchronized (session) {
                session.apply(session.pending);
            }
        }
        return result;
    }
}
