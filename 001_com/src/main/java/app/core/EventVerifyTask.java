/*
 * Repeating task, run every 1000 ms, that uploads the event for key on each run and counts
 * failures in a row. A success resets the count, and execute always returns true, so the task
 * keeps repeating.
 */
package app.core;

public class EventVerifyTask extends BaseEventTask {

    public final RequestConfig config;
    public final String key;
    public final ApmReporter eventLogger;

    public EventVerifyTask(RequestConfig config, String key) {
        super(config);
        this.key = key;
        this.config = config;
        this.eventLogger = ApmReporter.create(config.owner.getId());
    }

    public int failCount = 0;

    @Override
    public boolean execute() {
        if (!LogUploader.uploadEvent(config, null, key)) {
            failCount ++;
        } else {
            failCount = 0;
        }
        // From the fourth failure in a row on, every further failure reports again; failures 4, 5
        // and 6 give three reports.
        if (failCount > 3) {
            eventLogger.reportFailure(false, key);
        }
        return true;
    }

    @Override
    public String getName() {
        return "RangersEventVerify";
    }

    @Override
    public long[] getIntervals() {
        final long[] intervals = new long[1];
        intervals[0] = 1000L;
        return intervals;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getInterval() {
        return 1000L;
    }
}
