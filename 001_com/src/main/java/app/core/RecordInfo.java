/*
 * Plain data holder for one record about a book: chapter index, content, type, status, creation
 * time, sync flag and page range.
 */
package app.core;

public class RecordInfo {

    public String bookId;

    public int chapIndex;

    /**
     * 记录内容
     */
    public String content;

    public int type;

    public int status;

    /**
     * 记录产生的时间戳
     */
    public long timestamp;

    /**
     * 是否同步成功
     */
    public boolean synced;

    public int pageStart;
    public int pageEnd;


}
