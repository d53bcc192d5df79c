/*
 * Holds one book's highlight list in memory, filled from the database by the book's mID. The list
 * is loaded when the cache is constructed and replaced each time load runs again. removeHighLight
 * searches that list by id and removes only the first match.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

public class BookHighLightCache {
    private ArrayList<BookHighLight> highLights;
    private BookItem bookItem;

    public BookHighLightCache(BookItem bookItem) {
        this.bookItem = bookItem;
        load();
    }

    /**
     * Returns the removed entry, or null when no list was loaded or no entry has the id. The
     * change is made to the in-memory list only, so the next load brings back whatever the
     * database returns.
     */
    public BookHighLight removeHighLight(long id) {
        if (this.highLights == null) {
            return null;
        }
        for (int i = 0; i < this.highLights.size(); i++) {
            BookHighLight bookHighLight = this.highLights.get(i);
            if (bookHighLight.id == id) {
                this.highLights.remove(i);
                return bookHighLight;
            }
        }
        return null;
    }

    public void load() {
        this.highLights = DBAdapter.getInstance().queryOldHighLightList(this.bookItem.mID);
    }
}
