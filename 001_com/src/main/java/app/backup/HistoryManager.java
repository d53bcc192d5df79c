/*
 * Keeps a capped, de-duplicated list of history strings in the history table through DBAdapter and
 * serves it in pages. recordHistory moves an entry to the newest position and stores the cap.
 * trimHistory later enforces that cap by deleting every row older than the newest maxHistory.
 * queryHistoryPage walks the cursor to build one page as text.
 */
package app.backup;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

public class HistoryManager {

    /** 上限 */
    public int maxHistory = 100;

    public static final HistoryManager INSTANCE = new HistoryManager();

    public static HistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * 记录一个历史
     *
     * @param info 记录内容
     * @param count 上限
     */
    public void recordHistory(String info, int count) {
        // The cap only takes effect the next time trimHistory runs; recording alone never deletes
        // anything beyond the duplicate.
        maxHistory = count;
        HistoryItem history = new HistoryItem();
        history.info = info;
        // Deleting rows with the same text first keeps each text once and makes it the newest row.
        DBAdapter.getInstance().deleteHistory(info);
        DBAdapter.getInstance().insertHistory(history);
    }

    /** 清空 */
    public void clearHistory() {
        String deleteHistory = "delete from history";
        DBAdapter.getInstance().execSQL(deleteHistory);
    }

    /**
     * 删除历史
     *
     * @param id 记录id
     */
    public void deleteHistory2(int id) {
        DBAdapter.getInstance().deleteHistory(id);
    }

    /**
     * 获取一页的历史
     *
     * @param countPerPage 每页历史个数
     * @param currentPage 页号
     * @return 以"|"分隔的"id,内容"列表
     */
    public String queryHistoryPage(int countPerPage, int currentPage) {
        StringBuilder ret = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryHistory(null, null);
        if (cursor.getCount() > 0) {

            // Pages are 1-based. countPerPage 10 and currentPage 2 give start 10 and end 20, so
            // cursor rows 10 through 19 are returned; page 0 or lower clamps to the first page.
            int start = (currentPage - 1) * countPerPage;
            if (start < 0) {
                start = 0;
            }
            int end = start + countPerPage;
            int i = 0;
            // Rows before start are skipped by counting, and the loop stops once end rows are
            // reached or the cursor runs out.
            while (cursor.moveToNext() && i < end) {

                if (i < start) {
                    i++;
                    continue;
                }
                int index = cursor.getColumnIndex("_id");
                int id = cursor.getInt(index);

                index = cursor.getColumnIndex("info");
                String info = cursor.getString(index);

                // The separator goes before every item except the first on the page, giving
                // "id,info|id,info".
                if (i > start) {
                    ret.append("|");
                }
                ret.append(id + "," + info);

                i++;
            }
        }

        cursor.close();

        return ret.toString();
    }

    /** 删除超出上限的历史记录 */
    public void trimHistory() {
        try {
            int targetId = 0;
            String sql =
                    "select * from " + "history" + " order by _id desc limit " + maxHistory + ",1";

            Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
            if (cursor == null) {
                return;
            }

            // Having no more rows than the cap means there is nothing to trim.
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("_id");
                    int id = cursor.getInt(index);
                    targetId = id;
                }
            } else {
                cursor.close();
                return;
            }

            cursor.close();

            if (targetId > 0) {
                String deleteSql = "delete from history" + " where _id<=" + targetId;
                DBAdapter.getInstance().execSQL(deleteSql);
            }

        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
