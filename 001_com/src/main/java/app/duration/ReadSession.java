/*
 * Holds one user's reading time for one book and action, ready for DurationDao to store. Its
 * sections hold per-date JSON of hour-to-seconds values. The user name is captured at
 * construction. prepareForSave refreshes that name and fills in defaults before storage.
 */
package app.duration;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时长统计会话
 */
public class ReadSession {

    /**
     * 时间戳
     */
    public long startTime = 0L;

    /**
     * 用户名
     */
    public String userName = "";

    /**
     * 书籍id
     */
    public String bookId = "0";

    /**
     * 书籍name
     */
    public String bookName = "";

    /**
     * 阅读动作类型
     */
    public String chapterName = "";

    public String extra = "";

    /**
     * Keyed by date; each value maps hour to seconds, as built by DurationUtils.toSecondsJson.
     */
    public Map<String, JSONObject> sections = new HashMap<>();

    public ReadSession() {
        userName = Account.getInstance().getUserName();
    }

    public void clearSections() {
        sections.clear();
    }

    /**
     * 转换为json对象
     *
     * @return JSON对象
     */
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        // Each section is copied under its own key, and with no sections the result is an empty
        // object.
        if (sections.size() == 0) {
            return res;
        }
        for (String key : sections.keySet()) {
            try {
                res.put(key, sections.get(key));
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return res;
    }

    /**
     * 存储前数据检查
     */
    public void prepareForSave() {
        if (startTime == 0L) {
            // A missing start time is filled with DATE.getFixedTimeStamp().
            startTime = DATE.getFixedTimeStamp();
        }
        // If the current account name is empty, the name captured at construction is kept.
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            userName = Account.getInstance().getUserName();
        }
        if (TextUtils.isEmpty(bookId)) {
            bookId = "0";
        }
    }

}
