/*
 * Replaces the database-backed highlight and bookmark merges of CloudBookSyncer with versions that
 * only fill the in-memory bookNotes. applyCloudData in the base class dispatches to these
 * overrides, while loadBookBase and the idea merge still run as the base class defines them. Here
 * the delete list is never consulted and nothing is written to the database for highlights or
 * bookmarks. Each array entry is parsed on its own, and an entry that throws is logged and
 * skipped.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.IdeaInfo;

class CloudBookSyncLite extends CloudBookSyncer {

    public CloudBookSyncLite() {
    }

    /**
     * Each highlight's style takes the raw marktime, which is 0 when absent, with no fallback to
     * the current time. The chapter and paragraph fields go into an IdeaInfo attached to the
     * highlight, and no bookDbId or unique key is set.
     */
    @Override
    public void mergeHighLights(final JSONArray highLights) {

        int count = highLights == null ? 0 : highLights.length();
        for (int j = 0; j < count; j++) {
            try {
                JSONObject object = highLights.getJSONObject(j);
                object.optString("uniquecheck", "");
                object.optInt("style", 0);
                int color = object.optInt("color", 0);
                String summary = object.optString("summary", "");
                String remark = object.optString("remark", "");
                String positionS = object.optString("positionstart", "");
                String positionE = object.optString("positionend", "");
                long positionEL = object.optLong("positionendl", 0);
                long positionSL = object.optLong("positionstartl", 0);
                long date = object.optLong("marktime", 0);
                BookHighLight insertHighLight = new BookHighLight();
                insertHighLight.color = color;
                insertHighLight.positionE = positionE;
                insertHighLight.positionS = positionS;
                insertHighLight.positionEL = positionEL;
                insertHighLight.positionSL = positionSL;
                insertHighLight.remark = remark;
                insertHighLight.summary = summary;
                insertHighLight.style = date;
                IdeaInfo idea = new IdeaInfo();
                idea.notesType = object.optInt("notesType");
                idea.chapterId = object.optInt("chapterId");
                idea.paragraphId = object.optInt("paragraphId");
                idea.paragraphOffset = object.optInt("paragraphOffset");
                idea.paragraphOffset = object.optInt("paragraphOffset");
                insertHighLight.mIdea = idea;

                bookNotes.addHighlight(insertHighLight);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        // 排序
        count = bookNotes.highlights != null ? bookNotes.highlights.size() : 0;
        // After every entry is added, the whole highlights list is sorted by the highlight-date
        // comparator; with zero or one entry there is nothing to sort.
        if (count > 1) {
            Collections.sort(bookNotes.highlights, CloudUtil.getComparatorHighLightDate());
        }
    }

    /**
     * Bookmarks are added in array order and, unlike highlights, are not sorted afterwards.
     */
    @Override
    public void mergeBookMarks(JSONArray marksArrray) {
        int count = marksArrray == null ? 0 : marksArrray.length();
        for (int j = 0; j < count; j++) {
            try {
                JSONObject object = marksArrray.getJSONObject(j);
                object.optString("uniquecheck", "");
                String summary = object.optString("marksummary", "");
                String positon = object.optString("markpostion", "");
                String percent = object.optString("markpercent", "0.0");
                int markstyle = object.optInt("markstyle", 0);
                long date = object.optLong("marktime", 0);
                BookMark insertMark = new BookMark();
                insertMark.mDate = date;
                // A missing markpercent defaults to "0.0", but a non-numeric value throws here, so
                // that bookmark is logged and dropped.
                insertMark.mPercent = Float.parseFloat(percent);
                insertMark.mPositon = positon;
                insertMark.mStyle = markstyle;
                insertMark.mSummary = summary;
                bookNotes.addBookmark(insertMark);

            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
