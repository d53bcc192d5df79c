/*
 * Parses a paragraph-idea list response into an IdeaBeanHolder. The total comes from "total", and
 * optInt yields 0 when it is missing. Each string in the "data" array is parsed with
 * OthersIdea.parse and stamped with this request's book, chapter and group.
 */
package com.torbedor.iReader.idea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.idea.bean.OthersIdea;

import app.core.IdeaBeanHolder;

public class ParagraphIdeaRequest extends HttpJsonLoader<IdeaBeanHolder> {
    private int    bookId;
    private int    chapterId;
    private Double groupId; //段落

    public ParagraphIdeaRequest(int bookId, int chapterId, Double groupId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.groupId = groupId;
    }

    @Override
    public IdeaBeanHolder parseResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        IdeaBeanHolder holder = new IdeaBeanHolder();
        holder.setTotal(jsonObject.optInt("total"));
        // getJSONArray throws JSONException when "data" is absent, so a response without it fails
        // parsing instead of producing an empty list.
        JSONArray array = jsonObject.getJSONArray("data");
        ArrayList<OthersIdea> ideas = new ArrayList<OthersIdea>();
        for (int i = 0; i < array.length(); ++i) {
            OthersIdea idea = OthersIdea.parse(array.getString(i));
            idea.bookId = bookId;
            idea.chapterId = chapterId;
            idea.groupId = groupId;
            // Every idea arrives unchecked, whatever the server JSON says.
            idea.checked = false;
            ideas.add(idea);
        }
        holder.setServerIdeaData(ideas);
        return holder;
    }

}
