/*
 * Snapshot of one local book: its database record plus its bookmarks, highlights and scale notes,
 * each keyed by an anchor string and turned into MarkVersion lists for a version request.
 * Construct it with the local primary key, then call loadBook. Before that, or when loading fails,
 * the three maps are null and the get...Versions methods return null. Each map is filled from its
 * source list after sorting, so the LinkedHashMap iterates in that sorted order.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.IdeaManager;
import app.core.OffsetRange;

public class LocalBookVersion {
    public LocalBookVersion(long id) {
        this.id = id;
    }

    public long id;         //本地书籍表主键
    public String filePath;
    public int type;         //Doc Type
    public int bookId;        //云端 bookId
    public long readTime;        //最后时间
    public String readPosition;        //阅读进度逻辑位置
    public String name;        //名字
    public float readPercent;         //真实阅读进度

    public LinkedHashMap<String, OffsetRange> bookMarks; //anchor--markId
    public LinkedHashMap<String, OffsetRange> highLights; //anchor--markId
    public LinkedHashMap<String, OffsetRange> scaleNotes; //anchor--markId

    public String bookKey;        //书签和非比例笔记拼key用

    public ArrayList<BookVersionRequest.MarkVersion> getMarkVersions() {
        return buildVersionList(bookMarks);
    }

    public ArrayList<BookVersionRequest.MarkVersion> getNoteVersions() {
        return buildVersionList(highLights);
    }

    public ArrayList<BookVersionRequest.MarkVersion> getScaleNoteVersions() {
        return buildVersionList(scaleNotes);
    }

    /**
     * Each entry becomes one MarkVersion, with the anchor as uniqueCheck and the range's time as
     * markTime; e.g. anchor K with time 500 gives uniquecheck K and marktime 500. A null map gives
     * null, not an empty list.
     */
    private ArrayList<BookVersionRequest.MarkVersion> buildVersionList(LinkedHashMap<String, OffsetRange> map) {
        ArrayList<BookVersionRequest.MarkVersion> resultList;
        if (map != null) {
            Iterator iter = map.entrySet().iterator();
            resultList = new ArrayList<>();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                OffsetRange offsetRange = (OffsetRange) entry.getValue();
                BookVersionRequest.MarkVersion markVersion = new BookVersionRequest.MarkVersion();
                markVersion.uniqueCheck = (String) entry.getKey();
                markVersion.markTime = offsetRange.time;
                resultList.add(markVersion);
            }
        } else {
            resultList = null;
        }
        return resultList;
    }


    /**
     * Returns false and leaves every field unchanged when no record has this id.
     */
    public boolean loadBook() {
        BookItem book = DBAdapter.getInstance().queryBook(id);
        if (book == null) {
            return false;
        }
        id = book.mID;
        type = book.mType;
        bookId = book.mBookID;
        readPosition = book.mReadPosition;
        readTime = book.mReadTime;
        filePath = book.mFile;
        readPercent = book.mReadPercent;
        name = book.mName;

        // bookKey must be set before the loads below, because bookmark and highlight anchors are
        // built from it.
        bookKey = CloudUtil.getBookIdentifier(book);
        loadBookMarks();
        loadHighLights();
        loadScaleNotes();
        return true;
    }

    private void loadBookMarks() {
        bookMarks = new LinkedHashMap<>();
        List<BookMark> listMarks = DBAdapter.getInstance().queryBookMarksA(id);
        // A null query result counts as zero marks, and sorting is skipped when there are fewer
        // than two.
        int len = listMarks == null ? 0 : listMarks.size();
        if (len > 1) {
            Collections.sort(listMarks, CloudUtil.getComparatorMarkUnique());
        }
        int i = 0;
        while (i < len) {
            BookMark markItem = listMarks.get(i);
            // The anchor is bookKey joined with the mark's position. If two marks give the same
            // anchor, the later range replaces the earlier value but keeps the earlier entry's
            // place in the map.
            String anchorM = CloudUtil.concatTwo(bookKey, markItem.mPositon);
            OffsetRange offsetRange = new OffsetRange();
            offsetRange.id = markItem.mID;
            offsetRange.time = markItem.mDate;
            offsetRange.count = 1;
            bookMarks.put(anchorM, offsetRange);
            i++;
        }
    }


    private void loadHighLights() {
        highLights = new LinkedHashMap<>();
        List<BookHighLight> highLightList = DBAdapter.getInstance().queryHighLightsList(id);
        int len = highLightList == null ? 0 : highLightList.size();
        if (len > 1) {
            Collections.sort(highLightList, CloudUtil.getComparatorHighLightUnique());
        }
        int i = 0;
        while (i < len) {
            BookHighLight markItem = highLightList.get(i);
            // Highlight anchors join bookKey with the start and end positions.
            String anchorN = CloudUtil.concatThree(bookKey, markItem.positionS, markItem.positionE);
            OffsetRange offsetRange = new OffsetRange();
            offsetRange.id = markItem.id;
            offsetRange.time = markItem.style;
            offsetRange.count = 1;
            highLights.put(anchorN, offsetRange);
            i++;
        }
    }

    private void loadScaleNotes() {
        scaleNotes = new LinkedHashMap<>();
        ArrayList<PercentIdea> scaleList = IdeaManager.getInstance().getPercentIdeaList(id);
        int len = scaleList == null ? 0 : scaleList.size();
        if (len > 1) {
            Collections.sort(scaleList, CloudUtil.getComparatorPecentIdeaUnique());
        }
        int i = 0;
        while (i < len) {
            PercentIdea idea = scaleList.get(i);
            // Scale notes use the idea's stored unique string as the anchor directly, without
            // bookKey.
            String anchorN = idea.unique;
            OffsetRange offsetRange = new OffsetRange();
            offsetRange.id = idea.id;
            offsetRange.time = idea.style;
            offsetRange.count = 3;
            scaleNotes.put(anchorN, offsetRange);
            i++;
        }
    }

}
