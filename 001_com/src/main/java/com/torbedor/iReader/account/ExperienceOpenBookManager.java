/*
 * Tracks one open book at a time and, when that same book is closed, appends one reading record
 * through AccountExperienceReq. openBook stores the file path and open time in mOpenJsonObject.
 * closeBook compares the paths, maps the numeric book type to a format name, and passes both times
 * on. A process-wide singleton holds this state, and every public instance method is synchronized
 * on it, so calls from different threads cannot interleave. When the user name changes, the base
 * manager is re-initialised and the sync interval in SPHelperTemp is reset.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.Date;

import org.json.JSONObject;

/**
 * 阅读体验：打开书籍时记录文件路径和打开时间，关闭书籍时生成一条阅读记录。
 * <p>
 * Json中记录的上报参数：
 * 打开的书文件路径、打开时间
 */

public final class ExperienceOpenBookManager extends AbsExperienceManager {

    private static ExperienceOpenBookManager mInstance = null;

    public class Keys {
        public static final String FILE_PATH = "FilePath";
        public static final String OPEN_DATE = "OpenDate";
    }

    private JSONObject mOpenJsonObject;
    private int mOpenBookId;// 打开书籍路径的哈希，0 表示未打开

    private ExperienceOpenBookManager() {
        super();
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls share one
     * object.
     */
    public static ExperienceOpenBookManager getInstance() {
        synchronized (ExperienceOpenBookManager.class) {
            if (mInstance == null) {
                mInstance = new ExperienceOpenBookManager();
            }
            return mInstance;
        }
    }

    public synchronized void init(String userName) {
        super.init(userName);
    }

    /**
     * The stored value is what AccountExperienceReq later reads as the request order ID.
     */
    public synchronized void setOrderId(String orderId) {
        SPHelperTemp.getInstance().setString(ExpUtil.EXP_SYNCH_DATE_ORDERID, orderId);
    }

    /**
     * A user change re-runs init and writes 10 * 1000 under EXP_SYNCH_INTERVALSECOND before the
     * record is written. The record is always filed under mCurrUserName.
     */
    private void addExp(String userName, String format, String bookName, String bookType, String endFlag, long openDate, long closeDate) {
        if (!mCurrUserName.equals(userName)) {
            init(userName);
            SPHelperTemp.getInstance().setLong(ExpUtil.EXP_SYNCH_INTERVALSECOND, 10 * 1000);
        }
        AccountExperienceReq accountExperienceReq = new AccountExperienceReq(mCurrUserName);
        accountExperienceReq.addReqBook(format, bookName, bookType, endFlag, openDate, closeDate);
    }

    /**
     * 打开书籍，记录打开的文件路径、打开时间
     */
    public synchronized void openBook(BookItem item) {
        // Clearing first means a null item or an empty path leaves no pending open, so the next
        // closeBook records nothing.
        mOpenJsonObject = null;
        if (item == null || TextUtils.isEmpty(item.mFile)) {
            return;
        }
        mOpenJsonObject = new JSONObject();
        try {
            Date rightnow = new Date();
            mOpenJsonObject.put(Keys.FILE_PATH, item.mFile);// 打开的文件路径
            mOpenJsonObject.put(Keys.OPEN_DATE, rightnow.getTime());// 打开时间
            // The hash of the path becomes the flag that isOpen tests.
            mOpenBookId = item.mFile.hashCode();
        } catch (Exception e) {
            mOpenJsonObject = null;
        }

    }

    /**
     * 是否已经打开书籍。
     */
    public synchronized boolean isOpen() {
        return mOpenBookId != 0;
    }

    /**
     * 关闭书籍，与打开的文件相同时追加一条阅读记录
     */
    public synchronized void closeBook(String userName, BookItem item, boolean isClose) {
        // Cleared before any check, so isOpen returns false after every closeBook call, whatever
        // happens below.
        mOpenBookId = 0;
        if (mOpenJsonObject == null) {
            return;
        }

        // The pending open is kept here, so a later closeBook with the right item can still record
        // it.
        if (item == null || TextUtils.isEmpty(item.mFile)) {
            return;
        }

        if (!mOpenJsonObject.optString(Keys.FILE_PATH, "").equals(item.mFile)) {// 文件不同则不上报，以open文件为准
            mOpenJsonObject = null;
            return;
        }

        Date rightnow = new Date();

        try {
            String bookType = "";
            // Only the listed type numbers produce a record; any other type returns without
            // writing anything. For example, types 9 and 10 both map to "EBK3".
            switch (item.mType) {
                case 5:
                    bookType = "EPUB";
                    break;
                case 2:
                    bookType = "UMD";
                    break;
                case 1:
                    bookType = "TXT";
                    break;
                case 3:
                    bookType = "CHM";
                    break;
                case 8:
                    bookType = "EBK2";
                    break;
                case 4:
                    bookType = "HTM";
                    break;
                case 7:
                    bookType = "PDB";
                    break;
                case 9:
                case 10:
                    bookType = "EBK3";
                    break;
                case 12:
                    bookType = "PDF";
                    break;
                case 25:
                    bookType = "MOBI";
                    break;
                case 24:
                    bookType = "ZYEPUB";
                    break;
            }
            if (TextUtils.isEmpty(bookType)) {
                return;
            }
            // The file path goes into the format slot and the book ID string into the book-name
            // slot, so AccountExperienceReq merges records by book ID. isClose sets endFlag to
            // "1". A missing open time falls back to now, which gives a zero-length session.
            addExp(userName, item.mFile, String.valueOf(item.mBookID), bookType, isClose ? "1" : "0",
                    mOpenJsonObject.optLong(Keys.OPEN_DATE, rightnow.getTime()), rightnow.getTime());
        } catch (Exception e) {
        }
        mOpenJsonObject = null;
    }

}
