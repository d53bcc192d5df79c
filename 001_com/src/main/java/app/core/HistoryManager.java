/*
 * Stores reading-history entries in the history table. It pages them into a "|"-joined string,
 * trims the table to a limit, and deletes single entries or all of them. add replaces an entry
 * with the same info, so re-adding moves it to a new row.
 */
package app.core;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import app.backup.HistoryItem;

/**
 * Single instance. maxHistory starts at 100 and afterwards takes the value from the latest
 * add call.
 */
public class HistoryManager {
    private static final HistoryManager instance = new HistoryManager();
    private int maxHistory = 100;
    
    private HistoryManager() {
    }
    
    public static HistoryManager getInstance() {
        return instance;
    }
    
    /**
     * Returns entries as "id,info" pairs joined by "|", in the order queryHistory gives. pageNum 1
     * with pageSize 2 yields the first two rows; a negative offset is clamped to 0. It returns ""
     * when the table is empty or the page lies past the end.
     */
    public String getHistoryPage(int pageNum, int pageSize) {
        StringBuilder result = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryHistory(null, null);
        
        if (cursor.getCount() <= 0) {
            cursor.close();
            return "";
        }
        
        int skip = (pageNum - 1) * pageSize;
        if (skip < 0) {
            skip = 0;
        }
        
        int end = skip + pageSize;
        int index = 0;
        
        while (cursor.moveToNext() && index < end) {
            if (index < skip) {
                index++;
                continue;
            }
            int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
            String historyInfo = cursor.getString(cursor.getColumnIndex("info"));
            if (index > skip) {
                result.append("|");
            }
            result.append(historyId + "," + historyInfo);
            index++;
        }
        
        cursor.close();
        return result.toString();
    }
    
    public void trimHistory() {
        try {
            // Offset maxHistory in descending id order picks the newest row that falls outside the
            // limit. With maxHistory 100 and ids 1 to 150, that row is id 50.
            String query = "select * from history order by _id desc limit " + maxHistory + ",1";
            Cursor cursor = DBAdapter.getInstance().execRawQuery(query);
            
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() <= 0) {
                cursor.close();
                return;
            }
            
            int idToDelete = 0;
            if (cursor.moveToNext()) {
                idToDelete = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
            
            if (idToDelete > 0) {
                // Deleting every id up to that row keeps the newest maxHistory rows, here ids 51
                // to 150.
                String deleteQuery = "delete from history where _id<=" + idToDelete;
                DBAdapter.getInstance().execSQL(deleteQuery);
            }
        } catch (Throwable t) {
            LOG.e(t);
        }
    }
    
    /** On app exit: drops the entries beyond the limit. */
    public void release() {
        trimHistory();
    }

    public void deleteHistory2(int historyId) {
        DBAdapter.getInstance().deleteHistory(historyId);
    }
    
    public void clearAll() {
        DBAdapter.getInstance().execSQL("delete from history");
    }
    
    /**
     * The limit given here is used by later trimHistory calls; add itself does not trim. Deleting
     * by info before inserting keeps at most one row per info string.
     */
    public void add(String historyInfo, int maxItems) {
        maxHistory = maxItems;
        HistoryItem history = new HistoryItem();
        history.info = historyInfo;
        DBAdapter.getInstance().deleteHistory(historyInfo);
        DBAdapter.getInstance().insertHistory(history);
    }
}
