/*
 * Holds one book reading session's identity and its per-key duration JSON, starting with the
 * current user name.
 */
package com.torbedor.iReader.duration;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadBean {

    public long mOpenBookBeginTime = 0;
    public String mAccount = "";
    public String mBookId = "0";
    public String mBookName = "";
    public String mResType = "";
    public String mFormat = "";
    /**
     * Same Map<String, JSONObject> shape that buildFinalDurationJsons returns.
     */
    public Map<String, JSONObject> finalDurationMap = new HashMap<>();

    public ReadBean() {
        this.mAccount = Account.getInstance().getUserName();
    }

    public void clearFinalDuration() {
        finalDurationMap.clear();
    }

    /**
     * Builds a fresh JSONObject on each call; an empty map gives {}.
     */
    public JSONObject getFinalDurationJson() {
        JSONObject jsonObject = new JSONObject();
        if (finalDurationMap.size() == 0) {
            return jsonObject;
        }
        Set<String> keys = finalDurationMap.keySet();
        for (String key : keys) {
            try {
                jsonObject.put(key, finalDurationMap.get(key));
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return jsonObject;
    }

    /**
     * A start time of 0 means unset, so a second call keeps the first timestamp. The account is
     * replaced only when a non-empty user name exists, and an empty book id falls back to "0".
     */
    public void setStartInfo() {
        if (mOpenBookBeginTime == 0) {
            mOpenBookBeginTime = DATE.getFixedTimeStamp();
        }
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            mAccount = Account.getInstance().getUserName();
        }
        if (TextUtils.isEmpty(mBookId)) {
            mBookId = "0";
        }
    }

}
