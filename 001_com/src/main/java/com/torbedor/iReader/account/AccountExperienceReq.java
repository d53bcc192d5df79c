/*
 * Stores reading-session records in the file named by ExpUtil.FILE_EXP_LOCAL, one JSON object per
 * line, and later turns that file into a single upload request. addReqBook builds an
 * ExperienceReqReadBook with one open/close action and appends it to the file. tryLoadCache reads
 * the lines back, merges records that share a book name, and wraps them with the order ID and the
 * user name. The order ID comes from SPHelperTemp under ExpUtil.EXP_SYNCH_DATE_ORDERID and is read
 * at construction and again on each load. Errors in both paths are swallowed, so a caller sees a
 * dropped record or an empty string rather than an exception.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读体验记录：逐条追加到本地缓存文件，读取时按书名合并为上传请求
 */
public final class AccountExperienceReq {

    public String mUserName;

    /**
     * Refreshed from SPHelperTemp in tryLoadCache, so an order ID saved after construction still
     * reaches the request.
     */
    public String mOrderId;

    public AccountExperienceReq(String userName) {
        mUserName = userName;
        mOrderId = SPHelperTemp.getInstance().getString(ExpUtil.EXP_SYNCH_DATE_ORDERID, "");
    }

    public void addReqBook(String format, String bookName, String fileType, String endFlag, long open, long close) {
        ExperienceReqReadBook bookReq = new ExperienceReqReadBook(bookName, format,
                fileType, endFlag);
        bookReq.addReadAction(open, close);
        JSONObject objRef = bookReq.obj2Json();
        if (objRef == null) {
            return;
        }
        String s = objRef.toString();
        if (TextUtils.isEmpty(s)) {
            return;
        }
        try {
            // 每条记录占一行
            s = s + "\r\n";
            // The file is created if missing so that the RandomAccessFile below opens an existing
            // file. Any I/O error, including an unset path, ends in the empty catch and the record
            // is lost.
            File file = new File(ExpUtil.FILE_EXP_LOCAL);
            if (!file.exists()) {
                file.createNewFile();
            }
            RandomAccessFile r = new RandomAccessFile(ExpUtil.FILE_EXP_LOCAL, "rw");
            try {
                // Seeking to the current length turns every write into an append, so earlier
                // records are never overwritten.
                long fileLength = file.length();
                r.seek(fileLength);
                r.write(s.getBytes("UTF-8"));
            } finally {
                r.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 读取本地缓存，同名书籍的阅读记录合并，生成上传请求串
     */
    public String tryLoadCache() {
        String s = "";
        try {
            File file = new File(ExpUtil.FILE_EXP_LOCAL);
            if (!file.exists()) {
                return s;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            LinkedHashMap<String, ExperienceReqReadBook> readBooks = new LinkedHashMap<>();
            try {
                // Reading stops at end of file or at the first empty line. readLine consumes the
                // "\r\n" terminator as one unit, so records written by addReqBook leave no empty
                // lines between them.
                while (!TextUtils.isEmpty(line = reader.readLine())) {
                    ExperienceReqReadBook book = new ExperienceReqReadBook();
                    try {
                        JSONObject bookJson = new JSONObject(line);
                        // A line that is not valid JSON, or that json2Obj rejects, is skipped and
                        // does not stop the load.
                        if (!book.json2Obj(bookJson)) {
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    // The first record for a name keeps its place in the LinkedHashMap, and later
                    // records append their actions to it. endFlag becomes "1" once any record for
                    // that name carries "1" and never returns to "0". For example, records A(0),
                    // B(0), A(1) yield A with two actions and endFlag "1", followed by B.
                    if (readBooks.containsKey(book.mBookName)) {
                        ExperienceReqReadBook exist = readBooks.get(book.mBookName);
                        if (book.mEndFlag.equals("1")) {
                            exist.mEndFlag = book.mEndFlag;
                        }
                        exist.addReadActions(book.mActions);
                    } else {
                        readBooks.put(book.mBookName, book);
                    }
                }
            } finally {
                reader.close();
            }

            mOrderId = SPHelperTemp.getInstance().getString(ExpUtil.EXP_SYNCH_DATE_ORDERID, "");
            // The empty string is returned when the file is missing, when it holds no usable
            // records, or when the user name is empty.
            if (readBooks.size() != 0 && !TextUtils.isEmpty(mUserName)) {
                JSONObject objRef = new JSONObject();
                objRef.put(ExpUtil.J_REQ_ORDERID, mOrderId);
                objRef.put("userName", mUserName);
                JSONArray uploadItemss = new JSONArray();
                for (Map.Entry<String, ExperienceReqReadBook> ent : readBooks.entrySet()) {
                    uploadItemss.put(ent.getValue().obj2Json());
                }
                objRef.put(ExpUtil.J_REQ_UPLOAD_ITEMS, uploadItemss);
                s = objRef.toString();
            }
        } catch (Throwable e) {
        }
        return s;
    }

}
