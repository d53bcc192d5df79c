/*
 * Keeps an in-memory, insertion-ordered set of visible bookshelf class IDs, and persists the list
 * of class blocks as JSON in the general config. setClassVisibility stores an ID only when its
 * value is 1, removes it otherwise, and passes the new count to the Watcher. loadClassList and
 * saveClassList convert between BlockInfo lists and a stored JSON array of objects holding a name
 * and a type. Every map method except getClassNames synchronizes on the single instance from
 * getInstance.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BlockInfo;

public final class BookshelfClassManager {
    /**
     * Every stored value is 1, because setClassVisibility only ever puts that value.
     */
    private LinkedHashMap<String, Integer> classVisibility = new LinkedHashMap<String, Integer>();

    private static BookshelfClassManager instance;

    public class ClassKeys {
        public static final String classNameKey = "className";
        public static final String classTypeKey = "classType";
    }

    public static final byte TYPE_ZERO = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_ONE_DUPLICATE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;

    private BookshelfClassManager() {
    }

    public static BookshelfClassManager getInstance() {
        synchronized (BookshelfClassManager.class) {
            if (null == instance) {
                instance = new BookshelfClassManager();
            }
            return instance;
        }
    }

    public synchronized boolean hasVisibleClasses() {
        return classVisibility.size() > 0;
    }

    public Set<String> getClassNames() {
        // Gives null rather than an empty set when nothing is visible; otherwise it gives the
        // map's live key view.
        return classVisibility.isEmpty() ? null : classVisibility.keySet();
    }

    public synchronized void setClassVisibility(String classID, Integer visibility) {
        // Removing and then reinserting moves a re-shown ID to the end of the insertion order, and
        // the Watcher is notified even when nothing changed.
        if (classVisibility.containsKey(classID)) {
            classVisibility.remove(classID);
        }
        // 若显示， 则继续放到节点表中
        if (visibility.intValue() == 1) {
            classVisibility.put(classID, visibility);
        }
        // 通知
        Watcher.getInstance().notifyWatcher(-1,
                classVisibility.size());
    }

    /**
     * 获取保存好的书架分类列表
     */
    public List<BlockInfo> loadClassList() {
        // Invalid JSON, or an entry missing a key, stops parsing at that point; the blocks built
        // so far are returned, or an empty list.
        String classListJson = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<BlockInfo> blocks = new ArrayList<BlockInfo>();
        try {
            JSONArray array = new JSONArray(classListJson);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                BlockInfo block = new BlockInfo();
                JSONObject obj = (JSONObject) array.get(i);
                block.name = obj.getString(ClassKeys.classNameKey);
                // The type is read as text and then parsed into a byte, so a stored 2 becomes "2"
                // and then 2; a value outside -128..127 throws and ends the loop.
                block.type = Byte.parseByte(obj.getString(ClassKeys.classTypeKey));
                // endIndex receives the name's hash; for example, the name "a" gives 97.
                block.endIndex = block.name.hashCode();
                blocks.add(block);
            }
        } catch (Exception ex) {
        }
        return blocks;
    }

    public synchronized void removeClass(String id) {
        if (classVisibility.containsKey(id)) {
            classVisibility.remove(id);
        }
    }

    public void saveClassList(List<BlockInfo> blocks) {
        // A null list counts as empty and saves "[]".
        int len = null == blocks ? 0 : blocks.size();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < len; i++) {
                BlockInfo block = blocks.get(i);
                // Blocks with an empty name are left out of the saved JSON.
                if (!TextUtils.isEmpty(block.name)) {
                    JSONObject obj = new JSONObject();
                    obj.put(ClassKeys.classNameKey, block.name);
                    obj.put(ClassKeys.classTypeKey, block.type);
                    array.put(obj);
                }
            }
        } catch (Exception ex) {
            // 出错时仍保存已处理的部分
        }
        // Saving still runs after an exception, storing only the blocks added before it.
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(array.toString());
    }

    public synchronized int getClassCount() {
        return classVisibility.size();
    }

    public synchronized int getClassVisibility(String classId) {
        if (!classVisibility.containsKey(classId)) {
            // IDs not in the map report 2, which differs from the 1 stored for visible IDs.
            return 2;
        }
        return classVisibility.get(classId);
    }

    public synchronized void clearClasses() {
        if (classVisibility == null) {
            return;
        }
        classVisibility.clear();
    }
}
