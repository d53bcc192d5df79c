/*
 * Counts and loads end-of-paragraph ideas, where a group is one paragraph identified by chapter
 * and groupId and the local data is the reader's single BookHighLight. Counts merge the server
 * total from the base class with the local highlight, using the HighLightCache given by
 * setParagraphGroup to tell whether the highlight's public idea is already in the server figure.
 * fetchIdeas cancels any earlier request and posts one paged ParagraphIdeaRequest. Its parsed
 * callback adds local public ideas the server lacks, refreshes ServerIdeaTable (clearing the group
 * first on page 1) and strips hidden ideas. onDataAdded then accumulates pages into ideaList and
 * writes the group's list into chapterCache once the last page arrives.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.OthersIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Annotation;
import app.core.CloudSyncManager;
import app.core.HighLightCache;
import app.core.HighLightGroup;
import app.core.IdeaBeanHolder;
import app.core.ResultHolder;
import app.core.ServerIdeaTable;

/**
 * 段末想法的查询
 */
public class ParagraphIdeaLoader extends BaseIdeaLoader<BookHighLight> {
    /**
     * Stays null until setParagraphGroup is called; containsIdea and queryCloudIdeas treat null as
     * "no group".
     */
    private HighLightCache           paragraphGroup; //段末分组数据
    /**
     * Holds every idea fetched so far for the current group. Page 1 replaces it and later pages
     * append to it.
     */
    private ArrayList<OthersIdea>    ideaList;
    /**
     * The single in-flight request. It is nulled on error, after data is added, or by
     * cancelRequest2.
     */
    private ParagraphIdeaRequest     httpTask;

    public ParagraphIdeaLoader(BookItem item, TreeSet<String> uniques) {
        super(item, uniques);
        // Passed to ServerIdeaTable.deleteByGroupId when page 1 clears the cached rows.
        descending = false;
    }

    /**
     * True only when a group exists for this chapter and groupId and that group contains the
     * highlight.
     */
    private boolean containsIdea(int chapterId, Double groupId, BookHighLight highLight) {
        HighLightGroup group = null;
        if (paragraphGroup != null) {
            group = paragraphGroup.getNote(chapterId, groupId);
        }
        return group != null && group.contains(highLight);
    }

    @Override
    public int countDynamicIdeas(int chapterId, Double groupId, BookHighLight highLight) {
        boolean mIdeaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
        int sumCount = 0;
        if (mIdeaSwitchOn && book.mBookID != 0) {
            if (highLight == null) {
                sumCount = getTotalNum(chapterId, groupId, highLight);
            } else {
                sumCount = getTotalNum(chapterId, groupId, highLight);
                int localNum = countLocalIdeas(chapterId, groupId, highLight);
                HighLightGroup group = null;
                if (paragraphGroup != null) {
                    group = paragraphGroup.getNote(chapterId, groupId);
                }
                if (containsIdea(chapterId, groupId, highLight)) {
                    sumCount = Math.max(localNum, sumCount - group.getPublicSize() + localNum);
                } else {
                    sumCount = localNum;
                }
            }
        } else {
            sumCount = countLocalIdeas(chapterId, groupId, highLight);
        }
        return sumCount;
    }

    @Override
    public int countLocalIdeas(int chapterId, Double groupId, BookHighLight data) {
        // A paragraph holds at most one local idea, the highlight's own remark, so the result is 0
        // or 1.
        return (data != null && !TextUtils.isEmpty(data.remark)) ? 1 : 0;
    }

    @Override
    public int countCloudIdeas(int chapterId, Double groupId, BookHighLight data) {
        // Counts the highlight only when it has a remark and is private, so the result is again 0
        // or 1.
        return (data != null && !TextUtils.isEmpty(data.remark) && data.isPrivate()) ? 1 : 0;
    }

    @Override
    public ArrayList<OthersIdea> queryCloudIdeas(int chapterId, Double groupId, BookHighLight data, ArrayList<OthersIdea> serverIdeas) {
        String mUserName = Account.getInstance().getUserName();
        if (paragraphGroup == null || TextUtils.isEmpty(mUserName)) {
            return null;
        }
        HighLightGroup group = paragraphGroup.getNote(chapterId, groupId);
        if (group == null) {
            return null;
        }
        // 所有的私密想法都不应该出现在待上传列表
        ArrayList<OthersIdea> localIdeaBeans = new ArrayList<OthersIdea>();
        for (BookHighLight moHighLight : group.getMap().values()) {
            if (TextUtils.isEmpty(moHighLight.unique)) {
                // Fills a missing unique from the book identifier plus start and end positions.
                // queryLocalNotes uses the same formula, so the two kinds of unique can match.
                moHighLight.unique = CloudUtil.concatThree(CloudUtil.getBookIdentifier(book), moHighLight.positionS, moHighLight.positionE);
            }
            if (moHighLight.isPrivate() || TextUtils.isEmpty(moHighLight.remark)) {
                continue;
            }
            boolean hasServerIdea = false;
            if (serverIdeas != null) {
                for (int i = 0; i < serverIdeas.size(); i++) {
                    OthersIdea oldIdea = serverIdeas.get(i);
                    // 找到，退出循环
                    if (oldIdea.userId.equals(mUserName) && oldIdea.unique.equals(moHighLight.unique)) {
                        hasServerIdea = true;
                        break;
                    }
                }
            }
            if (!hasServerIdea) {
                //仅设置标识符unique
                OthersIdea idea = new OthersIdea();
                idea.unique = moHighLight.unique;
                localIdeaBeans.add(idea);
            }
        }
        return localIdeaBeans;
    }

    @Override
    public ArrayList<OthersIdea> queryLocalIdeas(int chapterId, Double groupId, BookHighLight highLight) {
        // When the highlight carries an idea, that idea's groupId overrides the argument. If the
        // group does not hold the highlight, null is returned instead of querying the table.
        if (highLight != null && highLight.mIdea != null) {
            groupId = highLight.mIdea.groupId;
            if (!containsIdea(chapterId, groupId, highLight)) {
                //高亮中若有段末想法, 确保分组存在且包含该段末想法
                return null;
            }
        }
        return ServerIdeaTable.getInstance().queryExactGroup(book.mBookID, chapterId, groupId);
    }

    @Override
    public ArrayList<Annotation> queryLocalNotes(int chapterId, Double groupId, BookHighLight data) {
        ArrayList<Annotation> localIdeas = null;
        if (data != null) {
            data.unique = CloudUtil.concatThree(CloudUtil.getBookIdentifier(book), data.positionS, data.positionE);
            localIdeas = new ArrayList<Annotation>();
            localIdeas.add(data);
        }
        return localIdeas;
    }

    @Override
    public int sumCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap, int chapterId, Double groupId, BookHighLight data) {
        if (numMap == null) {
            return 0;
        }
        ConcurrentHashMap<Double, Integer> pair = numMap.get(chapterId);
        Integer countS = pair != null ? pair.get((double) groupId) : null;
        return countS != null ? countS : 0;
    }

    @Override
    public void fetchIdeas(final int chapterId, final Double groupId, final BookHighLight highLight, final int page, final int size, String uniques, final IdeaManager.IdeaCallback listener) {
        if (book == null || book.mBookID == 0) {
            if (listener != null) {
                listener.onResult(true, null, page, 0, true);
            }
            return;
        }

        // 每次发请求要清空之前请求，保证只有一个请求进行
        cancelRequest2();
        httpTask = new ParagraphIdeaRequest(book.mBookID, chapterId, groupId);
        httpTask.setOnHttpJsonEventListener(new DataChannel<IdeaBeanHolder>() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
            }

            @Override
            public void onError(int responseCode, String responseInfo) {
                if (listener != null) {
                    listener.onResult(false, null, page, 0, false);
                }
                httpTask = null;
            }

            @Override
            public ResultHolder<IdeaBeanHolder> onDataParsed(ResultHolder<IdeaBeanHolder> data) {
                ArrayList<OthersIdea> localIdeas = queryCloudIdeas(chapterId, groupId, highLight, data.value.getIdeaBeanList());
                if (data.value.getIdeaBeanList() == null || localIdeas != null) {
                    //保证列表有数据或者服务端没有想法但是本地有待上传的想法也要插入
                    data.value.setServerIdeaData(localIdeas);
                }
                // Page 1 deletes the group's cached server rows before inserting, so ideas removed
                // on the server do not survive from an earlier load. Hidden ideas are filtered out
                // before insertion.
                CloudSyncManager.getInstance().setSyncing(false);
                if (page == 1) {
                    ServerIdeaTable.getInstance().deleteByGroupId(book.mBookID, descending, chapterId, groupId);
                }
                ArrayList<OthersIdea> nonHideIdeas = removeHidden(chapterId, groupId, data.value.getIdeaBeanList());
                ServerIdeaTable.getInstance().insert(nonHideIdeas);
                return data;
            }

            @Override
            public void onDataAdded(ResultHolder<IdeaBeanHolder> data) {
                // Accumulates across pages. Example: size 20, total 35, page 2 gives 40 >= 35, so
                // this is the last page, and the whole accumulated list is written into
                // chapterCache's num map. The listener still receives only this page's ideas,
                // merged with local ones.
                if (page == 1) {
                    ideaList = data.value.getIdeaBeanList();
                } else {
                    if (ideaList == null) {
                        ideaList = new ArrayList<OthersIdea>();
                    }
                    ideaList.addAll(data.value.getIdeaBeanList());
                }

                HashMap<Double, ArrayList<OthersIdea>> ideaBeanList = new HashMap<Double, ArrayList<OthersIdea>>();
                ideaBeanList.put(groupId, ideaList);
                if (page * size >= data.value.getTotal()) {
                    // 加载到末页
                    chapterCache.updateNumMap(chapterId, ideaBeanList, data.value.getTotal());
                }
                if (listener != null) {
                    listener.onResult(true, loadIdeasWithLocal(chapterId, groupId, highLight, data.value.getIdeaBeanList()), page, data.value.getTotal(), page * size >= data.value.getTotal());
                }

                httpTask = null;
            }
        });
        // The form body carries the book, user, chapter, size, value and page; uuids is sent only
        // on page 1. Values are appended as they are, without encoding.
        String value = buildValueParam(chapterId, groupId, highLight, page, size);
        StringBuffer bf = new StringBuffer();
        bf.append("bookId=" + book.mBookID);
        bf.append("&usr=" + Account.getInstance().getUserName());
        bf.append("&chapterId=" + chapterId);
        bf.append("&size=" + size);
        bf.append("&value=" + value);
        bf.append("&page=" + page);
        if (page == 1) {
            bf.append("&uuids=" + uniques);
        }
        try {
            httpTask.postBytes(URL.appendURLParam(getListUrl()), bf.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    @Override
    public String getListUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }

    @Override
    public String getListUrlPageParam() {
        return null;
    }

    @Override
    public String getNumUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    @Override
    public boolean isIdeaValid(int chapterId, Double groupId, String uniqueInfo) {
        // A group idea is valid while the group cache still holds a highlight with that unique
        // info.
        return paragraphGroup.findHighLight(chapterId, groupId, uniqueInfo) != null;
    }

    @Override
    public void reset() {
        // Resetting also cancels the in-flight paragraph request, so its callbacks cannot arrive
        // afterwards.
        super.reset();
        cancelRequest2();
    }

    public void setParagraphGroup(HighLightCache paragraphGroup) {
        this.paragraphGroup = paragraphGroup;
    }

    public void cancelRequest2() {
        if (httpTask != null) {
            httpTask.cancel();
            httpTask = null;
        }
    }

    @Override
    public String buildValueParam(int chapterId, Double groupId, BookHighLight highLight, int page, int size) {
        // new BigDecimal(double) prints the exact binary value of the double, so 12.0 becomes "12"
        // while 0.1 becomes "0.1000000000000000055511151231257827021181583404541015625".
        BigDecimal decimal = new BigDecimal(groupId);
        return String.valueOf(decimal);
    }
}
