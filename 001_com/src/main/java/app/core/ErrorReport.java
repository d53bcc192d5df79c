package app.core;

import com.torbedor.report.ReportType;
import com.torbedor.report.report.ReportConfig;

import java.util.Map;

/**
 * ClassName: ErrorReport.java
 * Description: 错误上报类
 */
public class ErrorReport extends ReportPacker {

    /**
     * The config and params pass unchanged to ReportPacker.
     */
    public ErrorReport(ReportConfig config, Map<String, String> params) {
        super(config,params);
    }

    /**
     * Every report from this class is tagged ReportType.ERROR.
     */
    @Override
    public ReportType getReportInfo() {
        return ReportType.ERROR;
    }

    /**
     * No files are attached to error reports.
     */
    @Override
    public void collectFiles() {

    }
}
