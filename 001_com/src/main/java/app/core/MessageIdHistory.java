/*
 * Remembers recent message ids, newest first, so a repeated message can be told apart from a new
 * one. The eager singleton loads the list once from preferences as a "-"-joined string, and save
 * writes it back the same way. Nothing is written while the list is empty.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.nocket.core.PrefStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageIdHistory {

    private static MessageIdHistory instance = new MessageIdHistory();

    private List<String> ids = null;
    private static final String SEPARATOR = "-";
    private static final int MAX_HISTORY = 10;

    private MessageIdHistory() {
        ids = new CopyOnWriteArrayList<String>();
        String history = PrefStore.getInstance().getCachedString("key_nocket_messid_history", "");
        if (history != null && !TextUtils.isEmpty(history.trim())) {
            ids.clear();
            ids.addAll(Arrays.asList(history.split(SEPARATOR)));
        }
    }

    public static MessageIdHistory getInstance() {
        return instance;
    }

    public void save() {
        if (ids != null && ids.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i != 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(ids.get(i));
            }
            PrefStore.getInstance().putCachedString("key_nocket_messid_history", sb.toString(), "");
        }
    }

    public boolean isNew(MessageInfo messageInfo) {
        // remove returns true for a known id, so isNew becomes false and the id moves to the
        // front. For a new id with 10 ids stored, index 9 (the oldest) is dropped first, so a list
        // of 10 stays at 10.
        boolean isNew = !ids.remove(String.valueOf(messageInfo.getId()));
        if (isNew && ids.size() >= MAX_HISTORY) {
            ids.remove(MAX_HISTORY - 1);
        }
        ids.add(0, String.valueOf(messageInfo.getId()));
        return isNew;
    }

}
