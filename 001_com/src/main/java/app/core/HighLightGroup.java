package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.LinkedHashMap;

/**
 * The highlights of one paragraph, by id; the paragraph's note mark is drawn from them.
 */
public class HighLightGroup {
    private final LinkedHashMap<Long, BookHighLight> map = new LinkedHashMap<Long, BookHighLight>();

    public LinkedHashMap<Long, BookHighLight> getMap() {
        return map;
    }

    public void add(BookHighLight highLight) {
        if (highLight != null) {
            map.put(highLight.id, highLight);
        }
    }

    /** Replaces the stored highlight of the same id. */
    public void update(BookHighLight highLight) {
        add(highLight);
    }

    public boolean contains(BookHighLight highLight) {
        return highLight != null && map.containsKey(highLight.id);
    }

    public BookHighLight findById(long id) {
        return map.get(id);
    }

    public BookHighLight removeById(long id) {
        return map.remove(id);
    }

    /** The highlight of this book whose unique text (book name and positions) is unique. */
    public BookHighLight find(BookItem bookItem, String unique) {
        for (BookHighLight highLight : map.values()) {
            if ((bookItem == null || highLight.bookDbId == bookItem.mID) && TextUtils.equals(unique, highLight.unique)) {
                return highLight;
            }
        }
        return null;
    }

    public int getSize() {
        return map.size();
    }

    /** Highlights with a remark shared with others. */
    public int getPublicSize() {
        int count = 0;
        for (BookHighLight highLight : map.values()) {
            if (!highLight.isPrivate() && !TextUtils.isEmpty(highLight.remark)) {
                count++;
            }
        }
        return count;
    }

    /** The mark of the paragraph: 0 none, 1 only lines, 2 when any highlight has a remark. */
    public int getIdeasType() {
        int type = 0;
        for (BookHighLight highLight : map.values()) {
            type = Math.max(type, highLight.getIdeaType());
        }
        return type;
    }

    /** The remarks of the paragraph, one a line, oldest first. */
    public String getMergerRemark() {
        StringBuilder sb = new StringBuilder();
        for (BookHighLight highLight : map.values()) {
            if (!TextUtils.isEmpty(highLight.remark)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(highLight.remark);
            }
        }
        return sb.toString();
    }
}
