/*
 * Runs one ReportUploader upload for a start-to-end time range with a force flag when executed as
 * a Runnable.
 */
package app.core;

import android.content.Context;

public class ReportRangeUploadTask implements Runnable {
    public final Context context;
    public final long startTime;
    public final long endTime;
    public final boolean force;

    public ReportRangeUploadTask(Context context,
                       long startTime, long endTime,
                       boolean force) {
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.force = force;
    }

    @Override
    public void run() {
        // Any Exception from creating or running the uploader is swallowed, so run ends quietly,
        // though Errors still propagate.
        try {
            new ReportUploader(context).upload(startTime, endTime, force, null);
        } catch (Exception ignored) {
        }
    }
}
