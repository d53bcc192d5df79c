/*
 * Caches a book's highlights in memory as a two-level map: the outer key is an int chapter id, the
 * inner key is a paragraph id stored as a Double, and each leaf is a HighLightGroup. The map is
 * loaded from DBAdapter at construction and by loadFromDb, dropped by clear, and patched by
 * addHighLight, updateHighLight and removeHighLightById. Lookups by drawType and position read the
 * same outer and inner keys, and return null whenever the map or a level is missing.
 */
package app.core;

import android.annotation.SuppressLint;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

public class HighLightCache {
    private BookItem bookItem;

    /**
     * The inner keys are Double, so every lookup must box a Double. An Integer key would never
     * equal a stored Double key.
     */
    private HashMap<Integer, HashMap<Double, HighLightGroup>> highLights;

    public HighLightCache(BookItem bookItem) {
        this.bookItem = bookItem;
        loadFromDb();
    }

    private boolean isValidHighLight(BookHighLight highLight) {
        // A chapter id of 0 counts as invalid, so such highlights are never added or updated.
        return highLight != null && highLight.mIdea != null && highLight.mIdea.chapterId != 0;
    }

    public void updateHighLight(BookHighLight highLight) {
        if (!isValidHighLight(highLight)) {
            return;
        }
        // Only existing groups are updated; nothing is created here. A highlight with no group yet
        // must go through addHighLight.
        if (highLights == null) {
            return;
        }
        HashMap<Double, HighLightGroup> map = highLights.get(highLight.mIdea.chapterId);
        if (map == null) {
            return;
        }
        // The int paragraph id is cast to double so it boxes to Double and matches the keys
        // written by addHighLight.
        HighLightGroup group = map.get((double) highLight.mIdea.paragraphId);
        if (group == null) {
            return;
        }
        group.update(highLight);
    }

    public BookHighLight findHighLight(int drawType, Double position, String highlight) {
        if (highLights == null) {
            return null;
        }
        HashMap<Double, HighLightGroup> groups = highLights.get(drawType);
        if (groups == null) {
            return null;
        }
        HighLightGroup group = groups.get(position);
        if (group == null) {
            return null;
        }
        return group.find(bookItem, highlight);
    }

    public BookHighLight findHighLightById(long id) {
        if (highLights == null) {
            return null;
        }
        // Linear scan over every group; the first group that knows the id wins.
        for (HashMap<Double, HighLightGroup> groups : highLights.values()) {
            if (groups == null) {
                continue;
            }
            for (HighLightGroup group : groups.values()) {
                if (group == null) {
                    continue;
                }
                BookHighLight highLight = group.findById(id);
                if (highLight != null) {
                    return highLight;
                }
            }
        }
        return null;
    }

    public void removeHighLightById(long id) {
        if (highLights == null) {
            return;
        }
        // The id is removed from every group, not just one. Groups and chapter maps left empty
        // stay in place.
        for (HashMap<Double, HighLightGroup> groups : highLights.values()) {
            if (groups == null) {
                continue;
            }
            for (HighLightGroup group : groups.values()) {
                if (group != null) {
                    group.removeById(id);
                }
            }
        }
    }

    public HighLightGroup getNote(int drawType, Double position) {
        if (highLights == null) {
            return null;
        }
        HashMap<Double, HighLightGroup> idea = highLights.get(drawType);
        if (idea == null) {
            return null;
        }
        // The position is unboxed and boxed again, so a null position throws NullPointerException
        // here. In findHighLight a null key simply finds nothing.
        return idea.get(position.doubleValue());
    }

    public void loadFromDb() {
        // Replaces the whole map, so in-memory additions since the last load are discarded.
        highLights = DBAdapter.getInstance().queryHighLightMap(bookItem.mID);
    }

    public void clear() {
        highLights = null;
    }

    @SuppressLint("UseSparseArrays")
    public void addHighLight(BookHighLight highLight) {
        if (!isValidHighLight(highLight)) {
            return;
        }
        // The old copy is removed by id first, so re-adding a highlight whose chapter or paragraph
        // changed leaves no duplicate in its old group.
        removeHighLightById(highLight.id);
        // After clear() the map is null; it is recreated here, while the other methods treat null
        // as empty.
        if (highLights == null) {
            highLights = new HashMap<Integer, HashMap<Double, HighLightGroup>>();
        }
        HashMap<Double, HighLightGroup> group = highLights.get(highLight.mIdea.chapterId);
        if (group == null) {
            group = new HashMap<Double, HighLightGroup>();
            highLights.put(highLight.mIdea.chapterId, group);
        }
        HighLightGroup highLightGroup = group.get((double) highLight.mIdea.paragraphId);
        if (highLightGroup == null) {
            highLightGroup = new HighLightGroup();
            group.put((double) highLight.mIdea.paragraphId, highLightGroup);
        }
        highLightGroup.add(highLight);
    }
}
