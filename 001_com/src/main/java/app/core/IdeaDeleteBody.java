/*
 * Builds the JSON body for a request that deletes one or more annotations of a book. getJSONObject
 * adds the current account's user name and user type, plus a delItems array from toJsonArray. In
 * that array each annotation becomes an object with its idea type, the book ID and a one-element
 * uniquecheks array holding its unique value.
 */
package app.core;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.idea.bean.JSONObjectProvider;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdeaDeleteBody implements JSONObjectProvider {

    private ArrayList<Annotation> annotations;
    private BookItem bookItem;

    public IdeaDeleteBody(Annotation annotation, BookItem bookItem) {
        this.annotations = new ArrayList<Annotation>();
        this.annotations.add(annotation);
        this.bookItem = bookItem;
    }

    public IdeaDeleteBody(ArrayList<Annotation> annotations, BookItem bookItem) {
        // The list is kept by reference, so changes the caller makes before getJSONObject show up
        // in the body.
        this.annotations = annotations;
        this.bookItem = bookItem;
    }

    public static JSONArray toJsonArray(ArrayList<Annotation> annotations, BookItem bookItem) {
        JSONArray jsonArray = new JSONArray();
        // An exception inside the loop ends it, and the array built up to that point is returned.
        try {
            for (int i = 0; i < annotations.size(); i++) {
                JSONObject json = new JSONObject();
                Annotation annotation = annotations.get(i);
                json.put("type", annotation.getIdeaType());
                json.put("bookid", bookItem.mBookID);
                JSONArray uniquecheks = new JSONArray();
                uniquecheks.put(0, annotation.unique);
                json.put("uniquecheks", uniquecheks);
                jsonArray.put(i, json);
            }

        } catch (Exception e) {
        }
        return jsonArray;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("usr", Account.getInstance().getUserName());
            json.put("rgt", Account.getInstance().getUserType());
            json.put("delItems", toJsonArray(annotations, bookItem));
        } catch (Exception e) {
        }
        return json;
    }

}
