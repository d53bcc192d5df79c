package com.torbedor.iReader.account;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One book's reading record for the experience upload: the book and its open/close times.
 */
public class ExperienceReqReadBook {

    public String mBookName;
    public String mFormat;
    public String mFileType;
    public String mEndFlag = "0";
    public List<long[]> mActions = new ArrayList<long[]>();

    public ExperienceReqReadBook() {
    }

    public ExperienceReqReadBook(String bookName, String format, String fileType, String endFlag) {
        mBookName = bookName;
        mFormat = format;
        mFileType = fileType;
        mEndFlag = endFlag;
    }

    public void addReadAction(long open, long close) {
        mActions.add(new long[]{open, close});
    }

    public void addReadActions(List<long[]> actions) {
        mActions.addAll(actions);
    }

    public JSONObject obj2Json() {
        try {
            JSONObject obj = new JSONObject();
            obj.put(ExpUtil.J_REQ_BOOKNAME, mBookName);
            obj.put(ExpUtil.J_REQ_BOOKID, mFormat);
            obj.put(ExpUtil.J_REQ_BOOKTYPE, mFileType);
            obj.put(ExpUtil.J_REQ_BOOKENDFLAG, mEndFlag);
            JSONArray actions = new JSONArray();
            for (long[] action : mActions) {
                JSONObject a = new JSONObject();
                a.put(ExpUtil.J_REQ_BOOKOPEN, action[0]);
                a.put(ExpUtil.J_REQ_BOOKCLOSE, action[1]);
                actions.put(a);
            }
            obj.put(ExpUtil.J_REQ_READACTIONS, actions);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a line written by obj2Json; false when it lacks the book name. */
    public boolean json2Obj(JSONObject obj) {
        mBookName = obj.optString(ExpUtil.J_REQ_BOOKNAME, "");
        if (mBookName.length() == 0) {
            return false;
        }
        mFormat = obj.optString(ExpUtil.J_REQ_BOOKID, "");
        mFileType = obj.optString(ExpUtil.J_REQ_BOOKTYPE, "");
        mEndFlag = obj.optString(ExpUtil.J_REQ_BOOKENDFLAG, "0");
        JSONArray actions = obj.optJSONArray(ExpUtil.J_REQ_READACTIONS);
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a != null) {
                addReadAction(a.optLong(ExpUtil.J_REQ_BOOKOPEN), a.optLong(ExpUtil.J_REQ_BOOKCLOSE));
            }
        }
        return true;
    }
}
