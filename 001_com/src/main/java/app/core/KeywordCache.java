/*
 * Keeps keyword strings in three sets keyed by the TYPE constants, created once in the constructor
 * and never replaced. Add methods skip unknown types instead of creating sets, and the clear
 * methods empty sets rather than removing them, so only the three types ever hold words.
 * lastUpdateTime is set at construction and changes only through setLastUpdateTime, not on adds or
 * clears.
 */
package app.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeywordCache {
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    /**
     * 按类型分类存储关键词
     */
    private final Map<Integer, Set<String>> keywordsByType = new HashMap<>();
    /**
     * 最后更新时间
     */
    private long lastUpdateTime;

    public KeywordCache() {
        keywordsByType.put(TYPE_ONE, new HashSet<String>());
        keywordsByType.put(TYPE_THREE, new HashSet<String>());
        keywordsByType.put(TYPE_TWO, new HashSet<String>());
        lastUpdateTime = System.currentTimeMillis();
    }

    public void clearType(int type) {
        Set<String> set = keywordsByType.get(type);
        if (set != null) {
            set.clear();
        }
    }

    /**
     * 获取指定类型的词集合，类型不存在时返回空集合
     *
     * @param type 类型
     * @return 词列表
     */
    public Set<String> getTypeSet(int type) {
        Set<String> set = keywordsByType.get(type);
        // For a known type the live set is returned, so edits change the cache; for an unknown
        // type a new empty set is returned and anything added to it is lost.
        return set == null ? new HashSet<String>() : set;
    }

    public int getCountByType(int type) {
        Set<String> set = keywordsByType.get(type);
        return set != null ? set.size() : 0;
    }

    public void clearAll() {
        Collection<Set<String>> sets = keywordsByType.values();
        for (Set<String> set : sets) {
            if (set != null) {
                set.clear();
            }
        }
    }

    public boolean containsKeyword(int type, String keyword) {
        boolean contains = false;
        // A null or empty keyword always yields false.
        if (keyword != null && !keyword.isEmpty()) {
            Set<String> set = keywordsByType.get(type);
            if (set != null && set.contains(keyword)) {
                contains = true;
            }
        }
        return contains;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getTotalCount() {
        int count = 0;
        Collection<Set<String>> sets = keywordsByType.values();
        for (Set<String> set : sets) {
            if (set != null) {
                count += set.size();
            }
        }
        return count;
    }

    public void addAllKeywords(int type, List<String> list) {
        // Unlike addKeyword, list entries are not checked, so a null or empty string inside the
        // list is stored.
        if (list != null && !list.isEmpty()) {
            Set<String> set = keywordsByType.get(type);
            if (set != null) {
                set.addAll(list);
            }
        }
    }

    public void addKeyword(int type, String keyword) {
        if (keyword != null && !keyword.isEmpty()) {
            Set<String> set = keywordsByType.get(type);
            if (set != null) {
                set.add(keyword);
            }
        }
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
