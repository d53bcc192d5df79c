/*
 * Turns a JSON response of ideas for one book into a ChapterCache. parseResponse creates a fresh
 * cache and fills it in two passes over the root object. The chapter_counts pass gives, for each
 * chapter key, a map from position keys to counts. The data pass gives, for each chapter and
 * position, an array of idea strings, each parsed into an OthersIdea. Both helpers write into the
 * ideaList field, so they work only after parseResponse has created it.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChapterCache;
import com.torbedor.iReader.idea.bean.OthersIdea;

public class IdeaJsonParser extends HttpJsonLoader<ChapterCache> {

    private BookItem bookItem;
    private ChapterCache ideaList;
    private boolean onlyForSelf;

    /**
     * bookItem supplies the book id stamped on every parsed idea, and self is copied into each
     * idea's checked flag.
     */
    public IdeaJsonParser(BookItem bookItem, boolean self) {
        this.bookItem = bookItem;
        this.onlyForSelf = self;
    }

    /**
     * Skips chapter keys that are not integers. A chapter whose value is a JSON object gets a map
     * from percent to count; entries whose key is not a number or whose value is not an int are
     * dropped. Any other value gives an empty map, so the chapter is still listed. For example,
     * {"3":{"0.25":2}} gives chapter 3 mapped to {0.25: 2}. A missing chapter_counts object throws
     * JSONException.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseChapterCounts(JSONObject rootJson) throws JSONException {
        JSONObject countJson = null;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterCounts = new ConcurrentHashMap<>();
        ConcurrentHashMap<Double, Integer> pecentMap = null;
        Integer chapIndex = -1;
        double perIndex = 0;
        countJson = rootJson.getJSONObject("chapter_counts");
        Iterator<String> iterator = countJson.keys();
        while (iterator.hasNext()) {
            String chapJsonStr = iterator.next();
            String percentJsonStr = countJson.optString(chapJsonStr);
            try {
                chapIndex = Integer.parseInt(chapJsonStr);
                // The chapter is marked loaded as soon as its key parses, even if its value turns
                // out not to be an object.
                ideaList.addLoadedChapter(chapIndex);
            } catch (Exception e) {
                continue;
            }
            if (percentJsonStr.startsWith("{") && percentJsonStr.endsWith("}")) {
                pecentMap = new ConcurrentHashMap<Double, Integer>();
                JSONObject percentJson = new JSONObject(percentJsonStr);
                Iterator<String> percentKeys = percentJson.keys();
                while (percentKeys.hasNext()) {
                    String percentKey = percentKeys.next();
                    try {
                        perIndex = Double.parseDouble(percentKey);
                        int num = percentJson.getInt(percentKey);
                        pecentMap.put(perIndex, num);
                    } catch (Exception e) {
                    }
                }
                chapterCounts.put(chapIndex, pecentMap);
            } else {
                pecentMap = new ConcurrentHashMap<Double, Integer>(1);
                chapterCounts.put(chapIndex, pecentMap);
            }

        }
        return chapterCounts;

    }

    /**
     * Records every chapter key that parses with addChapterIndex. Within a chapter, each numeric
     * position key holds an array of strings, each parsed with OthersIdea.parse and tagged with
     * the book id, the chapter, the position as groupId and checked set to onlyForSelf. For
     * example, {"3":{"0.5":["a","b"]}} yields two ideas with chapterId 3 and groupId 0.5. A
     * chapter value that is not an object records the chapter but adds no ideas.
     */
    private ArrayList<OthersIdea> parseIdeaList(JSONObject rootJson) throws JSONException {
        JSONObject paraJson = null;
        ArrayList<OthersIdea> othersIdeas = new ArrayList<>();
        paraJson = rootJson.optJSONObject("data");
        Iterator<String> iterator = paraJson.keys();
        Integer chapIndex = -1;
        double perIndex = 0;
        while (iterator.hasNext()) {
            String chapJsonStr = iterator.next();
            String percentJsonStr = paraJson.optString(chapJsonStr);
            try {
                chapIndex = Integer.parseInt(chapJsonStr);
            } catch (Exception e) {
                continue;
            }
            ideaList.addChapterIndex(chapIndex);
            if (percentJsonStr.startsWith("{") && percentJsonStr.endsWith("}")) {
                JSONObject percentJson = new JSONObject(percentJsonStr);
                Iterator<String> percentKeys = percentJson.keys();
                while (percentKeys.hasNext()) {
                    String percentKey = percentKeys.next();
                    try {
                        perIndex = Double.parseDouble(percentKey);
                    } catch (Exception e) {
                        continue;
                    }

                    JSONArray ideaJsonArray = percentJson.optJSONArray(percentKey);
                    for (int i = 0; i < ideaJsonArray.length(); i++) {
                        String ideaStr = ideaJsonArray.optString(i);
                        OthersIdea idea = OthersIdea.parse(ideaStr);
                        idea.bookId = bookItem.mBookID;
                        idea.chapterId = chapIndex;
                        idea.groupId = perIndex;
                        idea.checked = onlyForSelf;
                        othersIdeas.add(idea);
                    }
                }
            }

        }

        return othersIdeas;

    }

    /**
     * ideaList is replaced on each call, so the returned cache holds only this response. Counts
     * are parsed before the list.
     */
    @Override
    public ChapterCache parseResponse(String responseContent) throws JSONException {

        JSONObject rootJson = new JSONObject(responseContent);
        ideaList = new ChapterCache();
        ideaList.addNumMap(parseChapterCounts(rootJson));
        ideaList.setList(parseIdeaList(rootJson));
        return ideaList;
    }

}
