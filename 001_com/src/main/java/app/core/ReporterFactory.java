/*
 * Maps a report level to a new handler on each call: INFO to InfoReporter, WARNING to
 * UserConfirmUploader and ERROR to LogFileUploader. Null or any other level gives null.
 */
package app.core;

import com.torbedor.report.ReportLevel;
import com.torbedor.report.report.LogFileUploader;
import com.torbedor.report.report.UserConfirmUploader;

public class ReporterFactory {

    public static ReportHandler getReporter(ReportLevel level) {
        if (level == null) return null;
        if (level == ReportLevel.INFO) {
            return new InfoReporter();
        } else if (level == ReportLevel.WARNING) {
            return new UserConfirmUploader();
        } else if (level == ReportLevel.ERROR) {
            return new LogFileUploader();
        }
        return null;
    }
}
