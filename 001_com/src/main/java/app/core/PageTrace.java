/*
 * Records timestamps for one page's create, resume, window focus and view show stages. The
 * constructor sets only the name and the create start; the other timestamps stay 0 until assigned.
 */
package app.core;

public class PageTrace {
    public String pageName;
    public long onCreateStartTs, onCreateEndTs, onResumeStartTs, onResumeEndTs, onWindowFocusTs, onViewShowTs;

    public PageTrace(String pageName, long onCreateStartTs) {
        this.pageName = pageName;
        this.onCreateStartTs = onCreateStartTs;
    }

    @Override
    public String toString() {
        // The printed label is PageTraceEntity, not the class name. Fields still 0 print as 0,
        // which shows the stages not yet reached.
        return "PageTraceEntity{" +
                "pageName='" + pageName + '\'' +
                ", onCreateStartTs=" + onCreateStartTs +
                ", onCreateEndTs=" + onCreateEndTs +
                ", onResumeStartTs=" + onResumeStartTs +
                ", onResumeEndTs=" + onResumeEndTs +
                ", onWindowFocusTs=" + onWindowFocusTs +
                ", onViewShowTs=" + onViewShowTs +
                '}';
    }
}
