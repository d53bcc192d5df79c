/*
 * Keeps one shared registry of fee tasks keyed by string, tracks which task is current, and reads
 * and writes the per-book auto-order flag in the book database. The static helpers work only on
 * the database's autoorder column. addFee stores a task and makes its key current unless its type
 * is 3 or 7, and most instance methods then act on the task under currFeeKey. Charge responses are
 * cached per key in parserFees and dropped together with their task. Auto-order runs in steps:
 * setAutoOrderBook records a book and flag, markAutoOrderPending arms it while a current fee
 * exists, and completeAutoOrder finishes that fee before writing the flag. Only getInstance is
 * synchronized.
 */
package app.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoOrderFeeManager {
    /**
     * Set only while a current fee exists; removeCurrFee and completeAutoOrder clear it.
     */
    private boolean autoOrderPending;
    private boolean autoOrderLocked;
    /**
     * Zero means no book is waiting for its flag to be written.
     */
    private int autoOrderBookID;
    private boolean autoOrderEnabled;
    private String pk;
    private String pca;
    private HashMap<String, ChargeResponse> parserFees;
    private HashMap<String, FeeTask> feeMap;
    /**
     * The empty string means no current fee; it is never made null here.
     */
    private String currFeeKey;
    private int retryCount;
    
    private static volatile AutoOrderFeeManager instance;
    
    private AutoOrderFeeManager() {
        initMaps();
    }
    
    /**
     * Returns one page of auto-order book ids, newest read first, joined by "|". For pageSize 3
     * and pageNum 2, start is 3 and end is 6: rows 0 to 2 are skipped and rows 3 to 5 give
     * "a|b|c". It returns fewer ids on a short last page and "" when none match.
     */
    public static String getAutoOrderBookIdPage(int pageSize, int pageNum) {
        StringBuilder result = new StringBuilder("");
        Cursor cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
        int start = (pageNum - 1) * pageSize;
        // A pageNum of 0 or less gives a negative start, which is clamped to the first page.
        if (start < 0) {
            start = 0;
        }
        int end = start + pageSize;
        int count = 0;
        
        while (cursor.moveToNext() && count < end) {
            if (count < start) {
                count++;
            } else {
                int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                // Only ids after the first one on the page get a leading separator.
                if (count > start) {
                    result.append("|");
                }
                result.append("" + bookId);
                count++;
            }
        }
        cursor.close();
        return result.toString();
    }
    
    /**
     * Builds a list of {BookId, BookName} objects for every auto-order book, newest read first. If
     * a row fails, the catch returns whatever was collected so far, and the cursor is closed in
     * either case.
     */
    public static JSONArray getAutoOrderBookList() {
        JSONArray results = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryBooks("autoorder == 1", "readlasttime desc", null);
            while (cursor.moveToNext()) {
                int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int bookType = cursor.getInt(cursor.getColumnIndex("type"));
                
                // For type 26 or 27 with a non-empty name, the name is wrapped in 《》 unless it
                // already starts with 《, and a suffix is added: "ABC" of type 26 becomes "《ABC》
                // (听书)".
                if (bookType == 26 && !StringUtil.isEmpty(name)) {
                    if (!name.startsWith("《")) {
                        name = "《" + name + "》";
                    }
                    name = name + "  (听书)";
                } else if (bookType == 27 && !StringUtil.isEmpty(name)) {
                    if (!name.startsWith("《")) {
                        name = "《" + name + "》";
                    }
                    name = name + "  (大咖开讲)";
                }
                
                JSONObject json = new JSONObject();
                json.put("BookId", bookId);
                json.put("BookName", name);
                results.put(json);
            }
        } catch (Exception e) {
            // return what has been collected so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }
    
    /**
     * Double-checked lazy creation; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static AutoOrderFeeManager getInstance() {
        if (instance == null) {
            synchronized (AutoOrderFeeManager.class) {
                if (instance == null) {
                    instance = new AutoOrderFeeManager();
                }
            }
        }
        return instance;
    }
    
    public static boolean isAutoOrder(int bookId) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        return book != null && book.mAutoOrder == 1;
    }
    
    /**
     * Same test as isAutoOrder, but the book is looked up by both id and type.
     */
    public static boolean isAutoOrderBook(int bookId, int bookType) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId, bookType);
        return book != null && book.mAutoOrder == 1;
    }
    
    public static void clearAllAutoOrder() {
        // Turns the flag off on every row of booklist.
        String sql = "update booklist set autoorder = 0";
        DBAdapter.getInstance().execSQL(sql);
    }
    
    /**
     * Writes to the database only when the stored value differs. A missing book is logged and left
     * alone.
     */
    public static void setAutoOrder(int bookId, boolean autoOrder) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book == null) {
            LOG.E("ireader2", "updateAutoOrder null");
        } else {
            int newValue = autoOrder ? 1 : 0;
            if (book.mAutoOrder != newValue) {
                book.mAutoOrder = newValue;
                DBAdapter.getInstance().updateBook(book);
            }
        }
    }
    
    /**
     * Copies the remembered flag onto the remembered book, then forgets the book, so a second call
     * does nothing.
     */
    public void applyAutoOrderBook() {
        if (autoOrderBookID == 0) {
            return;
        }
        setAutoOrder(autoOrderBookID, autoOrderEnabled);
        autoOrderBookID = 0;
    }
    
    /**
     * Cancels the current task, if any, and then clears the current key and the pending flag.
     */
    public void stopCurrFee() {
        FeeTask fee = getCurrFee();
        if (fee != null) {
            fee.cancel();
        }
        removeCurrFee();
    }
    
    /**
     * Cancels and drops the task under key along with its cached charge. When key is the current
     * one, the current key is cleared as well.
     */
    public void disposeFee(String key) {
        FeeTask fee = feeMap.get(key);
        if (fee != null) {
            fee.cancel();
        }
        feeMap.remove(key);
        parserFees.remove(key);
        if (key != null && key.equals(currFeeKey)) {
            removeCurrFee();
        }
    }
    
    public void clearPk() {
        pk = "";
        pca = "";
    }
    
    /**
     * Type 1 goes to the EBK3 download manager and type 6 to the pack-range manager. Any other
     * type, including 0 when no fee is current, goes to the chapter manager. The fee is then
     * stopped.
     */
    public void cancelCurrDownload() {
        if (currFeeKey == null) {
            return;
        }
        if (getCurrFeeType() == 1) {
            Ebk3DownloadManager.getInstance().cancelTask(currFeeKey);
        } else if (getCurrFeeType() == 6) {
            PackRangeDownloadManager.getInstance().cancelTask(currFeeKey);
        } else {
            ChapDownloadManager.getInstance().cancelTask(currFeeKey);
        }
        stopCurrFee();
    }
    
    public String getCurrDownloadURL() {
        FeeTask fee = getCurrFee();
        return fee != null ? fee.getEBK3DownloadURL() : null;
    }
    
    /**
     * Creates only the maps that are missing. currFeeKey is reset only together with a new feeMap,
     * so calling this again keeps the current key.
     */
    public void initMaps() {
        if (parserFees == null) {
            parserFees = new HashMap<String, ChargeResponse>();
        }
        if (feeMap == null) {
            feeMap = new HashMap<String, FeeTask>();
            currFeeKey = "";
        }
    }
    
    public boolean isAutoOrderOn() {
        return autoOrderEnabled;
    }
    
    public int getAutoOrderBookID() {
        return autoOrderBookID;
    }
    
    public String getCurrEBK3DownloadPath() {
        FeeTask fee = getCurrFee();
        return fee != null ? fee.getEBK3PathName() : null;
    }
    
    /**
     * Null when no task is stored under the current key, which includes the empty key after
     * removeCurrFee.
     */
    public FeeTask getCurrFee() {
        return feeMap != null ? feeMap.get(currFeeKey) : null;
    }
    
    public String getCurrFeeKey() {
        return currFeeKey;
    }
    
    public int getCurrFeeType() {
        FeeTask fee = getCurrFee();
        return fee != null ? fee.getType() : 0;
    }
    
    /**
     * The response saved by saveCharge under the current key.
     */
    public ChargeResponse getParserFee() {
        return parserFees != null ? parserFees.get(currFeeKey) : null;
    }
    
    /**
     * Builds a query suffix such as "&pk=a&pca=b", leaving out empty parts, then clears both
     * values. A second call returns "" until setPk runs again: after setPk("a", "") it returns
     * "&pk=a".
     */
    public String getPk() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(pk)) {
            sb.append("&pk=");
            sb.append(pk);
        }
        if (!TextUtils.isEmpty(pca)) {
            sb.append("&pca=");
            sb.append(pca);
        }
        clearPk();
        return sb.toString();
    }
    
    public boolean hasAutoOrderBook() {
        return autoOrderBookID != 0 && autoOrderEnabled;
    }
    
    public boolean isCurrFeeActive() {
        FeeTask fee = getCurrFee();
        return fee != null ? fee.isFeeActive() : false;
    }
    
    public boolean hasFee() {
        return getCurrFee() != null;
    }

    /** Drops the cached charge answers. */
    public void clearCache() {
        // Only cached responses are dropped; tasks and the current key stay.
        if (parserFees != null) {
            parserFees.clear();
        }
    }

    public boolean isAutoOrderPending() {
        return autoOrderPending;
    }
    
    /**
     * Does nothing without a current fee. destroy must run before removeCurrFee because destroy
     * pauses by currFeeKey, which removeCurrFee blanks.
     */
    public void resetFee() {
        FeeTask fee = getCurrFee();
        if (fee != null) {
            fee.complete();
            fee.reset();
            destroy();
            removeCurrFee();
        }
    }
    
    /** When the comic reader closes: pauses the comic download of the current fee. */
    public void destroy() {
        // An empty key means no current fee, so there is nothing to pause.
        if (currFeeKey != null && currFeeKey.length() > 0) {
            CartoonHeadManager.getInstance().pauseTask(currFeeKey);
        }
    }
    
    /**
     * Completes the task rather than cancelling it. currFeeKey is left as it is, so if key was
     * current, getCurrFee returns null afterwards.
     */
    public void stopFee(String key) {
        FeeTask fee = feeMap.get(key);
        if (fee == null) {
            return;
        }
        fee.complete();
        removeFee(key);
    }
    
    /**
     * Besides dropping the task and its cache entry, this also disarms a pending auto-order.
     */
    public void removeCurrFee() {
        feeMap.remove(currFeeKey);
        parserFees.remove(currFeeKey);
        currFeeKey = "";
        autoOrderPending = false;
    }
    
    /**
     * Leaves currFeeKey and autoOrderPending untouched.
     */
    public void removeFee(String key) {
        feeMap.remove(key);
        parserFees.remove(key);
    }
    
    public void clearAutoOrderBookID() {
        autoOrderBookID = 0;
    }
    
    /**
     * The in-memory record and FlagStore are updated at once; the book row changes only when
     * applyAutoOrderBook runs.
     */
    public void setAutoOrderBook(int bookId, boolean enable) {
        autoOrderBookID = bookId;
        autoOrderEnabled = enable;
        FlagStore.getInstance().updateFlag(bookId, enable);
    }
    
    /**
     * Creates the map lazily, so this also works if initMaps has not run.
     */
    public void saveCharge(String key, ChargeResponse response) {
        if (parserFees == null) {
            parserFees = new HashMap<String, ChargeResponse>();
        }
        parserFees.put(key, response);
    }
    
    public void setCurrFeeDownloadURL(String url) {
        FeeTask fee = getCurrFee();
        if (fee != null) {
            fee.setDownloadURL(url);
        }
    }
    
    public void setEBK3MagazineInfo(HashMap<String, Object> info) {
        FeeTask fee = getCurrFee();
        if (fee == null) {
            return;
        }
        fee.setEBK3MagazineInfo(info);
    }
    
    public void refreshChapterBook() {
        // Acts only when the current key is a chapter path name that yields a positive book id.
        if (PATH.isChapPathName(currFeeKey)) {
            int bookId = PATH.getBookIDByChapPathName(currFeeKey);
            if (bookId > 0) {
                ChapterManager.getInstance().refreshBook(bookId);
            }
        }
    }
    
    /**
     * Ignored without a current fee, so auto-order can only be armed against a running task.
     */
    public void markAutoOrderPending() {
        FeeTask fee = getCurrFee();
        if (fee == null) {
            return;
        }
        autoOrderPending = true;
    }
    
    public void setCurrFeeInfo(int flag, String url, String name) {
        FeeTask fee = getCurrFee();
        if (fee == null) {
            return;
        }
        fee.setEbk3Info(flag, url, name);
    }
    
    public void setPk(String pk, String pca) {
        this.pk = pk;
        this.pca = pca;
    }
    
    /**
     * resetFee runs before applyAutoOrderBook, so the book flag is saved only after the fee
     * task is completed and dropped.
     */
    public void completeAutoOrder() {
        if (!autoOrderPending) {
            return;
        }
        // Cleared first so the sequence runs once per marking. applyAutoOrderBook still runs when
        // resetFee finds no current fee.
        autoOrderPending = false;
        resetFee();
        applyAutoOrderBook();
    }
    
    /**
     * The task is put in the map before its request starts. A task already stored under feeKey is
     * replaced in the map.
     */
    public void addFee(String feeUrl, String feeKey, int feeType) {
        FeeTask fee = new FeeTask();
        feeMap.put(feeKey, fee);
        fee.startRequest(feeUrl, feeKey, feeType);
        
        // types 3 and 7 do not become the current fee
        if (feeType != 3 && feeType != 7) {
            currFeeKey = feeKey;
        }
    }
}
