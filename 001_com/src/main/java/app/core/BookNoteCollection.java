/*
 * Builds the JSON sent for a user's reading notes: the outer object carries the account's user
 * name and type plus an array of per-book entries. Each BookEntry adds a "bookbase" summary taken
 * from its BookItem, then arrays for bookmarks, highlight notes, percent-position notes and a list
 * of delete strings. Callers fill the lists through the setters first. getJSONObject on the
 * collection then calls getJSONObject on each entry, which calls it on every bookmark, note and
 * scale note in turn. Account and DeviceInfor are read only at serialization time.
 */
package app.core;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.JSONObjectProvider;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookNoteCollection  implements JSONObjectProvider {
    /**
     * Null until setBook or setBooks is called; while it is null the output has no "books" key at
     * all.
     */
    private ArrayList<BookEntry> books;

    @Override
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        // Any exception stops the filling and is swallowed, so the returned object keeps only the
        // keys put before the failure.
        try {
            // User name and type come from the Account singleton at the moment of serialization;
            // nothing about the account is stored here.
            obj.put("usr", Account.getInstance().getUserName());
            obj.put("rgt",Account.getInstance().getUserType());
            if (books != null) {
                JSONArray noteBooks = new JSONArray();
                for (int i = 0; i < books.size(); i++) {
                    // Each entry serializes itself; an empty list still yields an empty "books"
                    // array, unlike the per-entry lists, which are left out when empty.
                    noteBooks.put(i, books.get(i).getJSONObject());
                }
                obj.put("books", noteBooks);
            }
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Replaces any earlier list with a fresh one holding only this entry.
     */
    public void setBook(BookEntry book){
        books = new ArrayList<BookEntry>();
        books.add(book);
    }

    /**
     * Keeps the caller's list object itself, so entries the caller adds later are serialized too;
     * passing null removes "books".
     */
    public void setBooks(ArrayList<BookEntry> books) {
        this.books = books;
    }

    /**
     * One book's record: the BookItem gives the summary fields and the four optional lists give
     * the arrays; each single-item setter replaces its list with a one-element list, each list
     * setter stores the given list.
     */
    public static class BookEntry implements JSONObjectProvider {
        private BookItem bookItem;
        private ArrayList<BookHighLight> notes;
        private ArrayList<BookMark> bookMarks;
        private ArrayList<String> deleteList;
        private ArrayList<PercentIdea> scaleNotes;
        public BookEntry(BookItem item) {
            this.bookItem = item;
        }

        @Override
        public JSONObject getJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                // Without a BookItem no "bookbase" is written, but the lists below are still
                // emitted.
                if (bookItem != null) {
                    JSONObject basicBook = new JSONObject();
                    basicBook.put("name", bookItem.mName);
                    basicBook.put("type", bookItem.mType);
                    basicBook.put("readpostion", bookItem.mReadPosition);
                    basicBook.put("readpercent", bookItem.mReadPercent);
                    basicBook.put("bookid",CloudUtil.getBookIdentifier(bookItem));
                    basicBook.put("updatetime", bookItem.mReadTime);
                    // Brand and model are joined with no separator between them.
                    basicBook.put("deviceName", DeviceInfor.mBrand + DeviceInfor.mModelNumber);
                    // A null list counts as 0, so an entry with 3 bookmarks and no notes gives
                    // marknum 3 and notenum 0.
                    basicBook.put("marknum", bookMarks == null ? 0 : bookMarks.size());
                    basicBook.put("notenum", notes == null ? 0 : notes.size());
                    obj.put("bookbase", basicBook);
                }

                // Each list is written only when it is non-null and non-empty, so an empty list
                // and a null list give the same output.
                if (bookMarks != null && bookMarks.size() > 0 ) {
                    JSONArray marks = new JSONArray();
                    for (int i = 0; i < bookMarks.size(); i++) {
                        marks.put(i, bookMarks.get(i).getJSONObject());
                    }
                    obj.put("bookmarks", marks);
                }

                if (notes != null && notes.size() > 0) {
                    JSONArray nos = new JSONArray();
                    for (int i = 0; i < notes.size(); i++) {
                        nos.put(i, notes.get(i).getJSONObject());
                    }
                    obj.put("booknotes", nos);
                }

                if (scaleNotes != null && scaleNotes.size() > 0) {
                    JSONArray nos = new JSONArray();
                    for (int i=0;i< scaleNotes.size();i++){
                        nos.put(i,scaleNotes.get(i).getJSONObject());
                    }
                    obj.put("bookScaleNotes",nos);
                }
                if (this.deleteList != null && this.deleteList.size() > 0) {
                    // The strings are placed into the JSON array as they are.
                    JSONArray arrays = new JSONArray(this.deleteList);
                    obj.put("delList", arrays);
                }
            } catch (Exception e) {
            }
            return obj;
        }

        public void setBookMark(BookMark bookMark){
            bookMarks = new ArrayList<BookMark>();
            bookMarks.add(bookMark);
        }

        public void setBookMarks(ArrayList<BookMark> bookMarks) {
            this.bookMarks = bookMarks;
        }

        public void setDeleteList(ArrayList<String> deleteList) {
            this.deleteList = deleteList;
        }

        public void setNote(BookHighLight bookHighLight){
            notes = new ArrayList<BookHighLight>();
            notes.add(bookHighLight);
        }

        public void setNotes(ArrayList<BookHighLight> notes){
            this.notes = notes;
        }

        public void setScaleNote(PercentIdea chapterNote){
            scaleNotes = new ArrayList<PercentIdea>();
            scaleNotes.add(chapterNote);
        }

        public void setScaleNotes(ArrayList<PercentIdea> scaleNotes){
            this.scaleNotes = scaleNotes;
        }
    }
}
