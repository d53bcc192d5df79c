/*
 * Parses the body of an idea reply for one chapter into an IdeaResult: a total summed over every
 * value in the total object, plus idea lists grouped by the data keys read as Double. For example,
 * total {"x":3,"y":4} gives 7, and data key "0.5" becomes group 0.5. Data keys that are not
 * numbers, or whose value is not an array, are skipped.
 */
package com.torbedor.iReader.idea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.idea.bean.OthersIdea;

import app.core.IdeaResult;

public class IdeaServerParser extends HttpJsonLoader<IdeaResult>
{
    private int bookId;
    private int chapterId;

    public IdeaServerParser(int bookId, int chapterId)
    {
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    @Override
    public IdeaResult parseResponse(String response) throws JSONException
    {
        IdeaResult ideaResult = new IdeaResult();
        JSONObject resultObj = new JSONObject(response);

        // 解析total
        JSONObject totalObj = resultObj.optJSONObject("total");
        Iterator<String> iterator = totalObj.keys();
        int total = 0;
        while (iterator.hasNext())
        {
            // optInt yields 0 for a value that cannot be read as a number, so such an entry adds
            // nothing to the total.
            total += totalObj.optInt(iterator.next());
        }
        ideaResult.setTotal(total);

        // 解析idea信息
        HashMap<Double, ArrayList<OthersIdea>> ideas = new HashMap<>();
        JSONObject dataObj = resultObj.optJSONObject("data");
        iterator = dataObj.keys();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            JSONArray dataArray = dataObj.optJSONArray(key);
            if (dataArray == null)
            {
                continue;
            }

            Double groupId;
            try
            {
                groupId = Double.parseDouble(key);
            } catch (Exception e)
            {
                continue;
            }

            ArrayList<OthersIdea> list = new ArrayList<>();
            // The group is added before its items, so an empty array still gives that ratio an
            // empty list.
            ideas.put(groupId, list);
            for (int i = 0; i < dataArray.length(); i++)
            {
                // json转换为实体对象
                OthersIdea idea = OthersIdea.parse(dataArray.getString(i));
                // Every idea is stamped with the book and chapter passed to the constructor, so
                // one parser instance serves one chapter; checked is set to true on all of them.
                idea.bookId = bookId;
                idea.chapterId = chapterId;
                idea.groupId = groupId;
                idea.checked = true;
                list.add(idea);
            }
        }

        ideaResult.setServerIdeaData(ideas);
        return ideaResult;
    }
}
