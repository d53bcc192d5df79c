/*
 * Paging data of a message list reply, filled by parseList from the body's page object; every
 * field is 0 when its key is absent.
 */
package app.message;

public class PageInfo {

    public int endId;
    /**
     * An int taken as-is from has_next, not a boolean.
     */
    public int hasNext;
    public int pageSize;
    public int totalRecord;

    public int getEndId() {
        return endId;
    }

    public int getHasNext() {
        return hasNext;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setEndId(int endId) {
        this.endId = endId;
    }

    public void setHasNext(int hasNext) {
        this.hasNext = hasNext;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }
}
