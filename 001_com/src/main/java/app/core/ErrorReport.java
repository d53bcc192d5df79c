package app.core;

import com.torbedor.report.report.ReportType;
import com.torbedor.report.ReportLevel;

import java.util.Map;

/**
 * ClassName: ErrorReport.java
 * Description: 错误上报类
 */
public class ErrorReport extends ReportPacker {

    /**
     * The config and params pass unchanged to ReportPacker.
     */
    public ErrorReport(ReportType config, Map<String, String> params) {
        super(config,params);
    }

    /**
     * Every report from this class is tagged ReportLevel.ERROR.
     */
    @Override
    public ReportLevel getReportInfo() {
        return ReportLevel.ERROR;
    }

    /**
     * No files are attached to error reports.
     */
    @Override
    public void collectFiles() {

    }
}
