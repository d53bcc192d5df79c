/*
 * Builds the JSON body of a version request: the user under "usr", the rights token under "rgt"
 * and one BookVersion under "versionlist". BookVersion holds the notes, bookmarks and scale-note
 * lists of one book, with an MD5 for each list. Each list becomes an array of MarkVersion objects.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.JSONObjectProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookVersionRequest implements JSONObjectProvider {

    public String user;//userId
    public String rightsToken;
    public BookVersion bookVersions;

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        // Any exception is dropped, and the object filled so far is returned.
        try {
            jo.put("usr", user);
            jo.put("rgt", rightsToken);
            // A null bookVersions becomes an empty object rather than a missing key.
            jo.put("versionlist", bookVersions == null ? new JSONObject() : bookVersions.getJSONObject());
        } catch (Exception e) {
        }
        return jo;
    }

    public static class BookVersion implements JSONObjectProvider {

        public String bookId;
        public ArrayList<MarkVersion> notesVerList = new ArrayList<>();
        public String notesMd5;
        public ArrayList<MarkVersion> marksVerList = new ArrayList<>();
        public String marksMd5;
        public ArrayList<MarkVersion> scaleNotesVerList = new ArrayList<>();
        public String scaleNotesMd5;

        /**
         * Declares JSONException but catches everything itself, so a failure returns whatever keys
         * were put before it.
         */
        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject jo = new JSONObject();

            try {
                jo.put("bookid", bookId);
                jo.put("booknotesmd5", notesMd5);
                jo.put("bookScaleNotesMd5", scaleNotesMd5);
                jo.put("bookmarksmd5", marksMd5);
                jo.put("booknotesVerList", buildVersionArray(notesVerList));
                jo.put("bookScaleNotesVerList", buildVersionArray(scaleNotesVerList));
                jo.put("bookmarksVerList", buildVersionArray(marksVerList));
            } catch (Exception e) {
            }
            return jo;
        }

        /**
         * A null list yields null, and org.json removes a key when it is put with a null value, so
         * that list is left out of the object; an empty list gives []. Lists that LocalBookVersion
         * returns as null arrive here that way.
         */
        public JSONArray buildVersionArray(ArrayList<MarkVersion> list) throws JSONException {

            if (list == null) {
                return null;
            }
            JSONArray arrayMarkVersion = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                // Index i matches the list position, so the array keeps the list order.
                arrayMarkVersion.put(i, list.get(i).getJSONObject());
            }
            return arrayMarkVersion;
        }
    }

    /**
     * One entry per mark: its anchor string under "uniquecheck" and its time under "marktime".
     */
    public static class MarkVersion implements JSONObjectProvider {

        public String uniqueCheck;
        public long markTime;

        @Override
        public JSONObject getJSONObject() throws JSONException {

            JSONObject jo = new JSONObject();
            jo.put("uniquecheck", uniqueCheck);
            jo.put("marktime", markTime);
            return jo;
        }
    }
}
