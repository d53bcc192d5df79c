/*
 * Plain record of one history row: its id and stored text.
 */
package app.backup;

/**
 * 历史记录
 *
 */
public class HistoryItem {

    public int historyId;

    /** 记录内容 */
    public String info;
}
