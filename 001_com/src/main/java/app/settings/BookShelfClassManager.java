/*
 * Keeps an in-memory, insertion-ordered set of bookshelf class names with their types, and
 * separately converts the persisted class list between a JSON array string in the general config
 * and ShelfClassInfo lists. All callers share one instance from getInstance. Most methods that
 * touch classMap are synchronized on that instance. updateClass keeps only folder-typed entries
 * and reports the new count to the Watcher. loadClasses and saveClasses never read or write
 * classMap, so the map and the stored list are filled independently by callers.
 */
package app.settings;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;

import bookshelf.ShelfClassInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookShelfClassManager {
    /**
     * Maps class name to type. Being a LinkedHashMap, it keeps names in insertion order, so
     * getClassNames returns them in the order they were last added.
     */
    public LinkedHashMap<String, Integer> classMap = new LinkedHashMap<String, Integer>();
    public static BookShelfClassManager mManager;
    public static final byte TYPE_DEFAULT = 0;
    public static final byte TYPE_FOLDER = 1;
    public static final byte TYPE_AUTHOR = 2;
    public static final byte TYPE_CATEGORY = 3;
    public static final byte TYPE_BOOK = 1;

    public class JsonKeys {
        public static final String KEY_CLASS_NAME = "className";
        public static final String KEY_CLASS_TYPE = "classType";
    }

    /**
     * Creation is done under the class lock, so concurrent first calls still share a single
     * instance.
     */
    public static BookShelfClassManager getInstance() {
        synchronized (BookShelfClassManager.class) {
            if (mManager == null) {
                mManager = new BookShelfClassManager();

            }
            return mManager;
        }
    }

    public synchronized void clear() {
        if (classMap == null)
            return;

        classMap.clear();
    }

    /**
     * A name that is not in the map gives 2, the same value as TYPE_AUTHOR; otherwise the stored
     * type is unboxed and returned.
     */
    public synchronized int getClassType(String className) {
        if (!classMap.containsKey(className))
            return 2;

        return classMap.get(className);
    }

    /**
     * 加载书架管理数据
     */
    public List<ShelfClassInfo> loadClasses() {
        // Reads only the persisted JSON string and builds a fresh list each call; classMap is left
        // untouched.
        String jsonStr = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<ShelfClassInfo> classList = new ArrayList<ShelfClassInfo>();
        // Any parse failure ends the loop and returns the entries built so far; a string that is
        // not a JSON array yields an empty list.
        try {
            JSONArray jsonArr = new JSONArray(jsonStr);
            int nClass = jsonArr.length();
            for (int i = 0; i < nClass; i++) {
                ShelfClassInfo info = new ShelfClassInfo();
                JSONObject jsonItem = (JSONObject) jsonArr.get(i);
                info.className = jsonItem.getString(JsonKeys.KEY_CLASS_NAME);
                // getString also accepts the numeric type written by saveClasses and returns its
                // text, which parseByte turns back into a byte.
                info.classType = Byte.parseByte(jsonItem.getString(JsonKeys.KEY_CLASS_TYPE));
                // The id is derived from the name's hashCode, so the same name gets the same id on
                // every load.
                info.classId = info.className.hashCode();
                classList.add(info);
            }
        } catch (Exception e) {
        }
        return classList;
    }

    public synchronized boolean hasClasses() {
        return classMap.size() > 0;
    }

    public Set<String> getClassNames() {
        return classMap.isEmpty() ? null : classMap.keySet();

    }

    /**
     * Removing before putting moves a re-added name to the end of the order. With {A:1, B:1},
     * updateClass("A", 1) gives {B, A}, while updateClass("A", 0) only deletes A, leaving {B}.
     */
    public synchronized void updateClass(String className, Integer type) {
        if (classMap.containsKey(className))
            classMap.remove(className);

        if (type == TYPE_FOLDER) {
            classMap.put(className, type);
        }

        // The watcher receives the map size after the change, for example 1 in the second case
        // above.
        Watcher.getInstance().notifyWatcher(-1, classMap.size());
    }

    public synchronized void removeClass(String className) {
        if (classMap.containsKey(className))
            classMap.remove(className);
    }

    /**
     * 覆盖整个书架管理数据
     * 
     * @param classList
     */
    public void saveClasses(List<ShelfClassInfo> classList) {
        // A null list counts as empty, so "[]" is written and replaces the whole stored list.
        int nClass = classList == null ? 0 : classList.size();
        JSONArray jsonArr = new JSONArray();
        try {
            for (int i = 0; i < nClass; i++) {
                ShelfClassInfo cInfo = classList.get(i);
                // Entries with an empty or null name are left out of the saved JSON.
                if (TextUtils.isEmpty(cInfo.className))
                    continue;
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(JsonKeys.KEY_CLASS_NAME, cInfo.className);
                jsonItem.put(JsonKeys.KEY_CLASS_TYPE, cInfo.classType);
                jsonArr.put(jsonItem);
            }
        } catch (Exception e) {
        }
        // This runs even if the loop threw partway, storing whatever items were added before the
        // failure.
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(jsonArr.toString());
    }

    public synchronized int getClassCount() {
        return classMap.size();
    }
}
