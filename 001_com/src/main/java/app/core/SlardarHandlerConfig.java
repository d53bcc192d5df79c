/*
 * Mutable settings for report uploads: lists of target URLs, size caps, a report interval and
 * retention days, plus encryption and internal-exception flags, both of which default to true.
 */
package app.core;

import java.util.List;

public class SlardarHandlerConfig {
    public List<String> exceptionUrl;
    public long onceReportMaxSizeBytes;
    public List<String> traceReportUrl;
    public boolean isEncrypt = true;
    public boolean isUploadInternalException = true;
    public List<String> reportUrlList;
    public long reportInterval;
    public int maxSizeMB;
    public int keepDays;

    public SlardarHandlerConfig() {
    }

    @Override
    public String toString() {
        // maxSizeMBToday has no backing field and is always printed as 0; a null list is printed
        // as null.
        return "SlardarHandlerConfig{onceReportMaxSizeBytes=" + this.onceReportMaxSizeBytes + ", reportUrlList=" + this.reportUrlList + ", exceptionUrl=" + this.exceptionUrl + ", traceReportUrl=" + this.traceReportUrl + ", isEncrypt=" + this.isEncrypt + ", isUploadInternalExcetpion=" + this.isUploadInternalException + ", reportInterval=" + this.reportInterval + ", maxSizeMB=" + this.maxSizeMB + ", keepDays=" + this.keepDays + ", maxSizeMBToday=" + 0 + '}';
    }
}
