/*
 * Keeps a list of InternIten items as a JSON array in one file per path, and drops entries whose
 * end time is more than five minutes past. readList parses the file and prunes it, and deletes the
 * file once nothing valid is left. saveList writes the list, or deletes the file for an empty
 * list. removeItem reads the list, filters it and saves it back. isValid is the one expiry and
 * shape check used by all three.
 */
package app.dialog;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.nocket.model.InternIten;

import java.util.List;

public class AccumulatePointCache {

    public static List<InternIten> readList(String path) {
        final String content = FILE.read(path);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            List<InternIten> dataList = JSON.parseArray(content, InternIten.class);
            int size = dataList != null ? dataList.size() : 0;
            if (size > 0) {
                // Walk backwards so that remove(i) never shifts the indexes of elements not yet
                // visited.
                for (int i = size - 1; i >= 0; i--) {
                    InternIten item = dataList.get(i);
                    if (!isValid(item)) {
                        dataList.remove(i);
                    }
                }
            }
            // Deleting the empty file makes the next read stop at the empty-content check.
            if (dataList == null || dataList.size() == 0) {
                FILE.delete(path);
            }
            return dataList;
        } catch (Exception e) {
            // A parse failure returns null and leaves the file untouched.
            return null;
        }
    }

    public static void saveList(List<InternIten> dataList, String path) {
        // A null or empty list deletes the file instead of writing an empty array.
        if (dataList != null && dataList.size() > 0) {
            final String cacheStr = JSON.toJSONString(dataList);
            FILE.writeFile(cacheStr.getBytes(), path);
        } else {
            FILE.delete(path);
        }
    }

    public static void removeItem(InternIten itemToRemove, String path) {
        if (itemToRemove == null) {
            return;
        }
        List<InternIten> dataList = readList(path);
        int size = dataList != null ? dataList.size() : 0;
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                InternIten item = dataList.get(i);
                // Matching compares mData strings, so every copy with the same body data is
                // removed. Expired items are purged in the same pass. itemToRemove must have a
                // non-null mBody.
                if (!isValid(item) || item.mBody.mData.equals(itemToRemove.mBody.mData)) {
                    dataList.remove(i);
                }
            }
        }
        saveList(dataList, path);
    }

    // 结束时间后5分钟内仍视为有效
    public static boolean isValid(InternIten item) {
        // Example: with mEndTime 1,000,000 ms the item stays valid while the current time is at
        // most 1,299,999.
        return item != null
                && item.mBody != null
                && !TextUtils.isEmpty(item.mBody.mData)
                && Util.getServerTimeOrPhoneTime() < item.mEndTime + 300000L;
    }
}
