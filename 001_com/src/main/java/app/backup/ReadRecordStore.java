/*
 * Keeps a list of integer record ids in memory and persists the newest MAX_RECORDS of them in
 * SPHelper under "ReadRecord". save joins the ids with "|", passes the bytes through
 * Common.DataEncode with the account's user-name key and Base64-encodes the result. load reverses
 * those steps. load must run before the other methods, because it is what creates recordIds.
 */
package app.backup;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 阅读记录管理
 *
 *
 */
public class ReadRecordStore {
    public static final int MAX_RECORDS = 10;
    /**
     * Insertion order is kept, and save treats the tail of the list as the newest entries.
     */
    public ArrayList<Integer> recordIds;

    public static final ReadRecordStore INSTANCE = new ReadRecordStore();

    public static ReadRecordStore getInstance() {
        return INSTANCE;
    }

    public void addRecord(int id) {
        // addRecord never adds an id that is already present.
        if (!contains(id)) {
            recordIds.add(id);
        }
    }

    public void removeRecord(int id) {
        for (int i = 0; i < recordIds.size(); i++) {
            if (recordIds.get(i) == id) {
                // Only the first matching entry is removed.
                recordIds.remove(i);
                break;
            }
        }
    }

    /** 加载记录 */
    public void load() {
        // The list is created before any early return, so recordIds is non-null after load even
        // when nothing is stored.
        recordIds = new ArrayList<Integer>();
        final String RECORDS = "ReadRecord";
        String value = SPHelper.getInstance().getString(RECORDS, "");
        // 无数据
        if (value.length() <= 0) {
            return;
        }

        byte[] table = BASE64.decode(value);
        if (table != null) {
            Common.DataDecode(table, table.length, Account.getInstance().getUserNameKey());
        }

        String output = "";
        try {
            output = new String(table, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "LocalOrderRecord init error:1");
        }
        // The trailing "|" written by save yields no empty last element, because split drops
        // trailing empty strings.
        String[] ids = output.split("\\|");
        try {
            for (int i = 0; i < ids.length; i++) {
                recordIds.add(Integer.parseInt(ids[i]));
            }
        } catch (NumberFormatException e) {
            // Any id that fails to parse discards the whole list and also wipes the stored value.
            recordIds.clear();
            SPHelper.getInstance().setString(RECORDS, "");
        }
    }

    /**
     * 是否包含此记录
     *
     * @param id id
     * @return true, 包含
     */
    public boolean contains(int id) {
        for (int i = 0; i < recordIds.size(); i++) {
            if (recordIds.get(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** 保存记录 */
    public void save() {

        final String RECORDS = "ReadRecord";
        // 没有数据时清空
        if (null == recordIds || recordIds.size() == 0) {
            SPHelper.getInstance().setString(RECORDS, "");
            return;
        }

        StringBuffer buffer = new StringBuffer();

        int start = 0;
        // Only the newest MAX_RECORDS ids are written. With 13 ids, start is 3 and ids 3 to 12 are
        // saved, each followed by "|", while the in-memory list keeps all 13.
        if (recordIds.size() > MAX_RECORDS) {
            start = recordIds.size() - MAX_RECORDS;
        }

        for (int i = start; i < recordIds.size(); i++) {
            LOG.I("ireader2", String.valueOf(recordIds.get(i)) + "");
            buffer.append(recordIds.get(i));
            buffer.append("|");
        }
        byte[] table = null;

        try {
            table = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "LocalOrderRecord save error:1");
            return;
        }

        if (table != null) {
            Common.DataEncode(table, table.length, Account.getInstance().getUserNameKey());
            String tmp = BASE64.encode(table);
            SPHelper.getInstance().setString(RECORDS, tmp);
        }
    }
}
