/*
 * Merges one book's cloud record into the local database and into a fresh in-memory BookNotes.
 * applyCloudData is the entry point: it stores the EBK3 settings and delete list in fields and
 * runs loadBookBase first, because the bookName and bookDbId set there feed every merge's keys and
 * rows. It then runs the bookmark, highlight and idea merges in that order. Each merge locks the
 * DBAdapter singleton and opens a transaction. It turns the delete list into a list of removed
 * keys while deleting matching local rows, then writes the remaining incoming entries and adds
 * them to bookNotes.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.LocalBookVersion;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookNotes;
import app.core.IdeaInfo;
import app.core.IdeaManager;

/**
 * 书籍云书架下载的同步器
 */
class CloudBookSyncer {
    /**
     * Replaced by a new BookNotes on every applyCloudData call, so it holds only the result of the
     * latest record.
     */
    public BookNotes bookNotes;
    /**
     * Set by loadBookBase to 0 when the book has no local LocalBookVersion. Every stored idea, highlight
     * and bookmark takes this id.
     */
    private long bookDbId;
    /**
     * Holds the record's delList of unique keys. These are compared with keys built differently
     * per kind: a bookmark uses concatTwo of book name and position, a highlight uses concatThree
     * of book name, start and end, and an idea uses its own unique field.
     */
    private JSONArray deleteList;
    /**
     * Only when this is true, layoutCore is set and its book info has mIsFromEBK3Book does any
     * incoming position or chapter index get converted before keys are compared.
     */
    private boolean ebk3Mode;
    private LayoutCore layoutCore;

    public CloudBookSyncer() {
    }

    /**
     * The mapping does not follow the names: readpostion becomes bookPath, bookid becomes bookName
     * and deviceName becomes bookAuthor.
     */
    private void loadBookBase(LinkedHashMap<String, LocalBookVersion> localBookByBookIdList, JSONObject source) {
        bookNotes.name = source.optString("name", "");
        bookNotes.type = source.optInt("type", 0);
        bookNotes.bookPath = source.optString("readpostion", "");
        // A missing readpercent defaults to "0.0", while a non-numeric one throws out of
        // applyCloudData before any merge runs.
        bookNotes.progress = Float.parseFloat(source.optString("readpercent", "0.0"));
        bookNotes.bookName = source.optString("bookid", "");
        bookNotes.timestamp = source.optLong("updatetime", 0);
        bookNotes.bookAuthor = source.optString("deviceName", "");

        // 来自EBK3的书籍，需要将位置转换为EPUB格式
        if (ebk3Mode && layoutCore != null && layoutCore.getBookInfo() != null) {
            if (layoutCore.getBookInfo().mIsFromEBK3Book) {
                // The reading position goes through the same EBK3 conversion as the note
                // positions, so stored positions share one format.
                bookNotes.bookPath = layoutCore.convertEBK3PosToNormeZa(bookNotes.bookPath);
            }
        }


        // The lookup key is the cloud bookid now held in bookName; a null map, an empty map or an
        // unknown id all give 0.
        if (localBookByBookIdList == null || localBookByBookIdList.isEmpty() || localBookByBookIdList.get(bookNotes.bookName) == null) {
            this.bookDbId = 0;
        } else {
            this.bookDbId = localBookByBookIdList.get(bookNotes.bookName).id;
        }

    }

    /**
     * ************************下载笔记数据解析 start *****************************
     ************************************************************************************************************************/
    public void mergeScaleNotes(JSONArray notes) {

        // Locking the DBAdapter singleton before beginTransaction keeps other code that locks the
        // same object from running between the delete and insert phases.
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            // With no local ideas, every delete-list key goes into delArray so matching incoming
            // ideas are filtered out; otherwise only keys matching a local idea are added. For
            // example, deleteList ["a","b"] with local ideas "b" and "c" deletes idea "b" and
            // yields ["b"], so an incoming "a" is still saved.
            List<String> delArray = new ArrayList<String>();
            // Local ideas are matched on their stored unique field directly, not on a key rebuilt
            // from positions as for highlights and bookmarks.
            ArrayList<PercentIdea> localIdeas = IdeaManager.getInstance().getPercentIdeas(this.bookDbId);
            int localCount = localIdeas == null ? 0 : localIdeas.size();
            // Any exception in this delete phase is swallowed by the empty catch, so delArray may
            // hold only the keys found before the failure, and the insert phase still runs.
            try {
                // 查询对应bookDbId的Book 数据是否为空 如果为空 则所有信息直接删除 填写删除列表
                if (localCount == 0) {
                    int count = deleteList == null ? 0 : deleteList.length();
                    for (int j = 0; j < count; j++) {
                        // 删除数据
                        String uniqueCheck = deleteList.getString(j);
                        delArray.add(uniqueCheck);
                    }
                } else {
                    // 遍历删除列表
                    for (int i = 0; i < localCount; i++) {
                        // 对比删除数据，更新删除表
                        PercentIdea insertIdea = localIdeas.get(i);
                        String unique = insertIdea.unique;
                        int dcount = deleteList == null ? 0 : deleteList.length();
                        for (int j = 0; j < dcount; j++) {
                            // 删除数据
                            String uniqueCheck = deleteList.getString(j);
                            if (unique.equals(uniqueCheck)) {
                                delArray.add(uniqueCheck);
                                // 从笔记表删除对应数据
                                IdeaManager.getInstance().deleteIdea(insertIdea.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // insertDB
            int count = notes == null ? 0 : notes.length();
            ArrayList<PercentIdea> notesList = new ArrayList<PercentIdea>();
            for (int j = 0; j < count; j++) {
                try {
                    PercentIdea idea = PercentIdea.parse(notes.getJSONObject(j));
                    // 来自EBK3的书籍，需要将位置转换为EPUB格式
                    if (ebk3Mode && layoutCore != null && layoutCore.getBookInfo() != null) {
                        if (layoutCore.getBookInfo().mIsFromEBK3Book) {
                            idea.positionS = layoutCore.convertEBK3PosToNormeZa(idea.positionS);
                            idea.positionE = layoutCore.convertEBK3PosToNormeZa(idea.positionE);
                            // Converted chapter indexes are shifted up by one, so a converted
                            // index of 0 is stored as chapter 1.
                            idea.chapterId = layoutCore.convertEBK3ChapIndexToNormeZa(idea.chapterId) + 1;
                        }
                    }

                    // Incoming ideas whose unique is in delArray are skipped, as highlights and
                    // bookmarks are.
                    if (delArray.contains(idea.unique)) {
                        continue;
                    }
                    // Each saved idea takes the current bookDbId.
                    idea.bookDbId = bookDbId;
                    notesList.add(idea);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            try {

                // 排序
                int size = notesList.size();
                if (size > 0) {
                    // Ideas are saved in unique-key order, and afterwards the full bookNotes.ideas
                    // list is sorted again with the same comparator.
                    Collections.sort(notesList, CloudUtil.getComparatorPecentIdeaUnique());
                }
                for (int i = 0; i < size; i++) {
                    PercentIdea idea = notesList.get(i);
                    IdeaManager.getInstance().saveIdea(idea);
                    // 内存缓存
                    bookNotes.addIdea(idea);
                }
                // 排序
                count = bookNotes.ideas != null ? bookNotes.ideas.size() : 0;
                if (count > 1) {
                    Collections.sort(bookNotes.ideas, CloudUtil.getComparatorPecentIdeaUnique());
                }

                // Reached only when every saveIdea and addIdea call returned without throwing. On
                // a failure the ideas of this batch are removed from bookNotes and endTransaction
                // runs without the success mark.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
                LOG.e(e);
                if (bookNotes.ideas != null) {
                    bookNotes.ideas.removeAll(notesList);
                }
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }
    /**
     * ************************下载笔记数据解析 end *****************************
     ************************************************************************************************************************/

    /**
     * ************************下载书籍目录数据解析 start *****************************
     ************************************************************************************************************************/
    public void applyCloudData(LinkedHashMap<String, LocalBookVersion> localBookByBookIdList, JSONObject object, boolean ebk3Mode, LayoutCore layoutCore) {
        // 初始化
        bookNotes = new BookNotes();
        this.ebk3Mode = ebk3Mode;
        this.layoutCore = layoutCore;

        // 拆分各个模块
        JSONObject bookBase = object.optJSONObject("bookbase");
        // optJSONObject and optJSONArray return null for absent sections. Each merge treats a null
        // array as zero entries and a null delList as an empty delete list.
        JSONArray bookMarks = object.optJSONArray("bookmarks");
        JSONArray highLights = object.optJSONArray("booknotes");
        JSONArray scaleNotes = object.optJSONArray("bookScaleNotes");
        // Stored in a field before any merge because all three merges read it from there;
        // loadBookBase must come next, since the merges build keys from bookNotes.bookName and
        // store rows under bookDbId.
        this.deleteList = object.optJSONArray("delList");

        // 解析书籍
        loadBookBase(localBookByBookIdList, bookBase);
        // 解析书签
        mergeBookMarks(bookMarks);
        // 解析笔记
        mergeHighLights(highLights);
        // 解析想法/点评
        mergeScaleNotes(scaleNotes);
    }

    /**
     * A stored highlight counts as deleted only when the key rebuilt from the book name and its
     * start and end positions equals a delete-list entry.
     */
    public void mergeHighLights(JSONArray highLights) {

        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            List<String> delArray = new ArrayList<String>();
            ArrayList<BookHighLight> locals = DBAdapter.getInstance().queryHighLightsList(this.bookDbId);
            int localCount = locals == null ? 0 : locals.size();
            try {
                // 查询对应bookDbId的Book 数据是否为空 如果为空 则所有信息直接删除 填写删除列表
                if (localCount == 0) {
                    int count = deleteList == null ? 0 : deleteList.length();
                    for (int j = 0; j < count; j++) {
                        // 删除数据
                        String uniqueCheck = deleteList.getString(j);
                        delArray.add(uniqueCheck);
                    }
                } else {
                    // 遍历删除列表
                    for (int i = 0; i < localCount; i++) {
                        // 对比删除数据，更新删除表
                        BookHighLight insertHighLight = locals.get(i);
                        String unique = CloudUtil
                                .concatThree(bookNotes.bookName, insertHighLight.positionS, insertHighLight.positionE);
                        int dcount = deleteList == null ? 0 : deleteList.length();
                        for (int j = 0; j < dcount; j++) {
                            // 删除数据
                            String uniqueCheck = deleteList.getString(j);
                            if (unique.equals(uniqueCheck)) {
                                delArray.add(uniqueCheck);
                                // 从划线表删除对应数据
                                DBAdapter.getInstance().deleteHighLight(insertHighLight.id);
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }

            // insertDB
            int count = highLights == null ? 0 : highLights.length();
            ArrayList<BookHighLight> highLightList = new ArrayList<BookHighLight>();
            for (int j = 0; j < count; j++) {
                try {
                    JSONObject object = highLights.getJSONObject(j);
                    String uniquecheck = object.optString("uniquecheck", "");
                    long marktime = object.optLong("marktime", 0);
                    String positionS = object.optString("positionstart", "");
                    String positionE = object.optString("positionend", "");
                    int chapterId = object.optInt("chapterId", 0);

                    // 来自EBK3的书籍，需要将位置转换为EPUB格式
                    if (ebk3Mode && layoutCore != null && layoutCore.getBookInfo() != null) {
                        if (layoutCore.getBookInfo().mIsFromEBK3Book) {
                            positionS = layoutCore.convertEBK3PosToNormeZa(positionS);
                            positionE = layoutCore.convertEBK3PosToNormeZa(positionE);
                            // For EBK3 books the incoming uniquecheck is replaced by a key rebuilt
                            // from the converted positions, so it can match keys built from local
                            // rows.
                            uniquecheck = CloudUtil.concatThree(bookNotes.bookName, positionS, positionE);
                            chapterId = layoutCore.convertEBK3ChapIndexToNormeZa(chapterId) + 1;
                        }
                    }

                    // 已删除或唯一标识与位置不符的跳过
                    if (delArray.contains(uniquecheck) || uniquecheck.indexOf(positionS) < 0) {
                        // Besides deleted keys, entries whose key does not contain the start
                        // position are dropped; an empty positionS passes, since indexOf("")
                        // returns 0.
                        continue;
                    }

                    int color = object.optInt("color", 0);
                    String summary = object.optString("summary", "");
                    String remark = object.optString("remark", "");
                    long positionEL = object.optLong("positionendl", 0);
                    long positionSL = object.optLong("positionstartl", 0);
                    long date = object.optLong("marktime", 0);
                    int paragraphId = object.optInt("paragraphId", 0);
                    int paragraphOffset = object.optInt("paragraphOffset", 0);
                    int notesType = object.optInt("notesType", 0);
                    String chapterName = object.optString("chaptername");

                    BookHighLight insertHighLight = new BookHighLight();
                    insertHighLight.bookDbId = bookDbId;
                    insertHighLight.color = color;
                    insertHighLight.positionE = positionE;
                    insertHighLight.positionS = positionS;
                    insertHighLight.positionEL = positionEL;
                    insertHighLight.positionSL = positionSL;
                    insertHighLight.remark = remark;
                    // A summary equal to this fixed string is stored as empty; any other value is
                    // kept unchanged.
                    insertHighLight.summary = "1234@5678&0000".equals(summary) ? "" : summary;
                    // date and marktime both come from "marktime", so style is that time, or the
                    // current time in milliseconds when it is absent or 0.
                    insertHighLight.style = date == 0 ? marktime == 0 ? System.currentTimeMillis() : marktime : date;
                    insertHighLight.chapterName = chapterName;
                    insertHighLight.unique = uniquecheck;
                    IdeaInfo idea = new IdeaInfo();
                    idea.chapterId = chapterId;
                    idea.chapterName = chapterName;
                    idea.paragraphId = paragraphId;
                    idea.paragraphOffset = paragraphOffset;
                    idea.notesType = notesType;
                    insertHighLight.mIdea = idea;

                    // Repeats the containment check with the end position too, so an entry is kept
                    // only when its key contains both positions.
                    if (uniquecheck.indexOf(insertHighLight.positionS) < 0 || uniquecheck.indexOf(insertHighLight.positionE) < 0) {
                        continue;
                    }
                    highLightList.add(insertHighLight);

                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            try {
                // 排序
                int size = highLightList.size();
                if (size > 0) {
                    // Sorted by the note-date comparator so rows are written to the database in
                    // that order.
                    Collections.sort(highLightList, CloudUtil.getComparatorNoteDate());
                }
                for (int i = 0; i < size; i++) {
                    BookHighLight insertHighLight = highLightList.get(i);
                    // insertHighLight runs only when updateHighLightByPostion reports no updated
                    // row, so a highlight already stored at the same position is updated rather
                    // than added twice.
                    if (DBAdapter.getInstance().updateHighLightByPostion(insertHighLight, false) <= 0) {
                        DBAdapter.getInstance().insertHighLight(insertHighLight);
                    }
                    bookNotes.addHighlight(insertHighLight);
                }
                // 排序
                count = bookNotes.highlights != null ? bookNotes.highlights.size() : 0;
                if (count > 1) {
                    // After all adds, bookNotes.highlights is sorted by the highlight-date
                    // comparator rather than the note-date order used for writing.
                    Collections.sort(bookNotes.highlights, CloudUtil.getComparatorHighLightDate());
                }

                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
                LOG.e(e);
                // On a failure the whole batch is removed from bookNotes, and the transaction ends
                // without the success mark.
                if (bookNotes.highlights != null) {
                    bookNotes.highlights.removeAll(highLightList);
                }
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

    /**
     * Bookmark keys are concatTwo of book name and position. Each kept bookmark is written with
     * insertBookMark, with no update-by-position attempt as highlights have.
     */
    public void mergeBookMarks(JSONArray marksArrray) {

        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            // 查询对应bookDbId的Book 数据
            List<String> delArray = new ArrayList<String>();
            ArrayList<BookMark> locals = DBAdapter.getInstance().queryBookMarksA(this.bookDbId);
            int localCount = locals == null ? 0 : locals.size();
            try {
                // 查询对应bookDbId的Book 数据是否为空 如果为空 则所有信息直接删除 填写删除列表
                if (localCount == 0) {
                    int count = deleteList == null ? 0 : deleteList.length();
                    for (int i = 0; i < count; i++) {
                        // 删除数据
                        delArray.add(deleteList.getString(i));
                    }
                } else {
                    // 遍历删除列表
                    for (int i = 0; i < localCount; i++) {
                        // 对比删除数据，更新删除表
                        BookMark insertMark = locals.get(i);
                        String unique = CloudUtil.concatTwo(bookNotes.bookName, insertMark.mPositon);
                        int count = deleteList == null ? 0 : deleteList.length();
                        for (int j = 0; j < count; j++) {
                            String uniqueCheck = deleteList.getString(j);
                            if (unique.equals(uniqueCheck)) {
                                delArray.add(uniqueCheck);
                                // 从书签表删除对应数据
                                DBAdapter.getInstance().deleteBookMark(insertMark.mID);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            int count = marksArrray == null ? 0 : marksArrray.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject object = marksArrray.getJSONObject(i);
                    String uniquecheck = object.optString("uniquecheck", "");
                    String summary = object.optString("marksummary", "");
                    String positon = object.optString("markpostion", "");
                    String percent = object.optString("markpercent", "0.0");
                    int markstyle = object.optInt("markstyle", 0);
                    long date = object.optLong("marktime", 0);

                    // 来自EBK3的书籍，需要将位置转换为EPUB格式
                    if (ebk3Mode && layoutCore != null && layoutCore.getBookInfo() != null) {
                        if (layoutCore.getBookInfo().mIsFromEBK3Book) {
                            positon = layoutCore.convertEBK3PosToNormeZa(positon);
                            uniquecheck = CloudUtil.concatTwo(bookNotes.bookName, positon);
                        }
                    }
                    // 已删除或唯一标识与位置不符的跳过
                    if (delArray.contains(uniquecheck) || uniquecheck.indexOf(positon) < 0) {
                        // As for highlights, entries whose key is in delArray or does not contain
                        // the position are dropped.
                        continue;
                    }

                    BookMark insertMark = new BookMark();
                    insertMark.mBookID = bookDbId;
                    insertMark.mDate = date;
                    // A non-numeric markpercent throws here, so that bookmark is logged and
                    // skipped before it is inserted.
                    insertMark.mPercent = Float.parseFloat(percent);
                    insertMark.mPositon = positon;
                    insertMark.mStyle = markstyle;
                    insertMark.mSummary = summary;
                    DBAdapter.getInstance().insertBookMark(insertMark);
                    bookNotes.addBookmark(insertMark);

                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            // Per-entry failures are caught inside the loop, so the transaction is marked
            // successful even when some bookmarks were skipped.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }
    /**
     *=============================下载书籍目录数据解析 end=================================
     ***********************************************************************************************************************/
}
