package app.core;

import com.torbedor.iReader.tools.LOG;

/** INFO-level reports are only written to the log; WARNING and ERROR ones are uploaded. */
public class InfoReporter implements ReportHandler {

    @Override
    public void handle(ReportPacker report) {
        if (report == null) {
            return;
        }
        LOG.I("InfoReporter", String.valueOf(report.params));
    }
}
