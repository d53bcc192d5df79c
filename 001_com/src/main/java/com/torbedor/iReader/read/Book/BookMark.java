/*
 * Represents one bookmark inside a book. Its fields are filled through setters and turned into a
 * JSONObject for cloud sync. The uniquecheck value joins the book's unique key and the position
 * through CloudUtil.concatTwo.
 */
package com.torbedor.iReader.read.Book;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringUtil;

import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.JSONObjectProvider;

public class BookMark implements JSONObjectProvider {
    public long mID;
    public long mBookID;
    public String mSummary;
    public float mPercent;
    public String mPositon;
    public long mDate;
    /**
     * Has no setter, so it must be assigned directly before getJSONObject, which uses it to build
     * uniquecheck.
     */
    public String mBookUnique;
    public int mStyle;

    public void setStyle(int style) {
        mStyle = style;
    }

    public void setID(long id) {
        mID = id;
    }

    public void setBookID(long bookID) {
        mBookID = bookID;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    public void setPositon(String position) {
        mPositon = position;
    }

    public void setDate(long date) {
        mDate = date;
    }

    @Override
    public JSONObject getJSONObject() {
        String markUnique = CloudUtil.concatTwo(mBookUnique, mPositon);
        JSONObject object = new JSONObject();
        try {
            object.put("uniquecheck", markUnique);
            // A null or empty summary is written as "", so this key is present even without a
            // summary.
            object.put("marksummary", StringUtil.isEmpty(mSummary) ? "" : mSummary);
            object.put("markpostion", mPositon);
            object.put("markpercent", mPercent);
            object.put("markstyle", mStyle);
            object.put("marktime", mDate);
        } catch (JSONException e) {
        }
        return object;
    }
}
