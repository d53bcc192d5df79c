/*
 * Filters lists against a set of excluded string ids that KeywordCache returns for a type number.
 * Each method returns the input list itself when it is null or empty, or when there is nothing to
 * exclude. Otherwise it returns a new ArrayList of the kept items, so callers cannot count on
 * getting a copy.
 */
package app.core;

import com.torbedor.iReader.cloud3.vo.CloudAlbum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 按类型取得的 ID 集合过滤列表，移除 ID 在该集合中的项
 */
public class ListFilter {

    /**
     * Uses type 1 and compares each book's bookId as a string; null items are dropped, but only
     * when filtering actually happens.
     */
    public static List<CloudShelfBook> excludeIds(List<CloudShelfBook> list, KeywordCache cache) {
        if (list != null && list.isEmpty() != true) {
            if (cache == null) {
                return list;
            } else {
                Set<String> excluded = cache.getTypeSet(1);
                if (excluded != null && !excluded.isEmpty()) {
                    // Presizes for the expected survivors with a floor of 16: 10 items and 3 ids
                    // give 16, while 100 items and 10 ids give 90.
                    int capacity = Math.max(list.size() - excluded.size(), 16);
                    ArrayList<CloudShelfBook> result = new ArrayList<>(capacity);
                    Iterator<CloudShelfBook> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        CloudShelfBook item = iterator.next();
                        if (item != null && !excluded.contains(String.valueOf(item.bookId))) {
                            result.add(item);
                        }
                    }

                    return result;
                } else {
                    return list;
                }
            }
        } else {
            return list;
        }
    }

    /**
     * Same steps as excludeIds, but with type 3 and each album's id.
     */
    public static List<CloudAlbum> excludeAlbums(List<CloudAlbum> list, KeywordCache cache) {
        if (list != null && list.isEmpty() != true) {
            if (cache == null) {
                return list;
            } else {
                Set<String> excluded = cache.getTypeSet(3);
                if (excluded != null && !excluded.isEmpty()) {
                    int capacity = Math.max(list.size() - excluded.size(), 16);
                    ArrayList<CloudAlbum> result = new ArrayList<>(capacity);
                    Iterator<CloudAlbum> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        CloudAlbum album = iterator.next();
                        if (album != null && !excluded.contains(String.valueOf(album.id))) {
                            result.add(album);
                        }
                    }

                    return result;
                } else {
                    return list;
                }
            }
        } else {
            return list;
        }
    }

    /**
     * Generic form where the caller picks the type and how each item maps to its key; a null cache
     * or extractor returns the list unchanged.
     */
    public static <T> List<T> excludeByKey(List<T> list, int type, KeywordCache cache, KeyExtractor<T> extractor) {
        if (list != null && list.isEmpty() != true && cache != null && extractor != null) {
            Set<String> excluded = cache.getTypeSet(type);
            if (excluded != null && !excluded.isEmpty()) {
                int capacity = Math.max(list.size() - excluded.size(), 16);
                ArrayList<T> result = new ArrayList<>(capacity);
                Iterator<T> iterator = list.iterator();

                while (iterator.hasNext()) {
                    T item = iterator.next();
                    if (item != null) {
                        String key = extractor.extract(item);
                        // Items whose extracted key is null are dropped, as are items whose key is
                        // in the excluded set.
                        if (key != null && !excluded.contains(key)) {
                            result.add(item);
                        }
                    }
                }

                return result;
            } else {
                return list;
            }
        } else {
            return list;
        }
    }

    /**
     * Supplies the string compared against the excluded set; returning null drops the item.
     */
    public interface KeyExtractor<T> {
        String extract(T item);
    }
}
