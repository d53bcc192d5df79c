/*
 * Identifies a book by five strings (name, path, title, author, cover) so it can serve as a key in
 * hash-based collections. equals and hashCode read only those strings and never id, so keys that
 * differ only in id are equal. A null field equals only another null field and adds 0 to the hash.
 */
package app.core;

import android.text.TextUtils;

public class BookCacheKey {
    public long id;
    public String name;
    public String path;
    public String title;
    public String author;
    public String cover;

    public BookCacheKey(long id, String name, String path, String title, String author, String cover) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.title = title;
        this.author = author;
        this.cover = cover;
    }

    /**
     * Leaves id at its default 0, which equality ignores anyway.
     */
    public BookCacheKey(String name, String path, String title, String author, String cover) {
        this.name = name;
        this.path = path;
        this.title = title;
        this.author = author;
        this.cover = cover;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a BookCacheKey.
        if (o == null || BookCacheKey.class != o.getClass()) return false;
        BookCacheKey cacheKey = (BookCacheKey) o;
        return TextUtils.equals(this.name, cacheKey.name) &&
                TextUtils.equals(this.path, cacheKey.path) &&
                TextUtils.equals(this.title, cacheKey.title) &&
                TextUtils.equals(this.author, cacheKey.author) &&
                TextUtils.equals(this.cover, cacheKey.cover);
    }

    @Override
    public int hashCode() {
        // Sums the field hashes, which stays consistent with equals because both skip id; a sum
        // ignores which field holds a value, so swapping the title and author values keeps the
        // same hash.
        return hashOf(this.name) +
                hashOf(this.path) +
                hashOf(this.title) +
                hashOf(this.author) +
                hashOf(this.cover);
    }

    public static int hashOf(Object obj) {
        return obj != null ? obj.hashCode() : 0;
    }
}
