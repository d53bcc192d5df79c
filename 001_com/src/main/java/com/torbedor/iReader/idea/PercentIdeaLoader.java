/*
 * Counts and loads percent (annotation) ideas across a range of a chapter. Group keys are percents
 * multiplied by PERCENT_SCALE, and a range covers keys in (startPercent, endPercent] after
 * scaling. Paging is driven by the per-group server counts in chapterCache's num map: countGroups
 * splits the in-range groups into pages of pageSize groups and records each page's largest count.
 * buildValueParam then lists the current page's groups that still have unfetched ideas, and
 * fetchIdeas requests them, with onDataAdded advancing pageIndex. Requesting page 1 resets
 * pageIndex, groupIndex, pageTotal and ideaMap, so a load must start at page 1 and proceed in
 * order, with one request in flight at a time.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.OthersIdea;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Annotation;
import app.core.IdeaItem;
import app.core.CloudSyncManager;
import app.core.IdeaResult;
import app.core.NoteStatistics;
import app.core.ResultHolder;

import app.core.ServerIdeaTable;

/**
 * 批注想法的查询
 */
public class PercentIdeaLoader extends BaseIdeaLoader<Double> {
    /**
     * The single in-flight request, cleared on error, after data is added, or by cancelRequest3.
     */
    private IdeaServerParser         httpTask;
    /**
     * Number of groups sent in one request.
     */
    private int                      pageSize   = 14; //每页分组数
    /**
     * 1-based page of ideas within the current page of groups. It advances after each response, so
     * (pageIndex - 1) * size is the number of ideas already fetched per group.
     */
    private int                      pageIndex  = 1; //相同的段落中页码
    /**
     * A value of -1 means the number of group pages has not been computed yet for this range.
     */
    private int                      pageTotal  = -1; // 范围内总页数
    /**
     * For each page of groups, the largest idea count among its groups. Once that many ideas have
     * been fetched, the whole page is exhausted.
     */
    private ArrayList<Double>       groupBoundaries = null; //每页的数据分界
    /**
     * 1-based index of the current page of groups.
     */
    private int                      groupIndex = 1; //一个自然段的页码，从1开始
    /**
     * Must be set through setPercentGroup before any local or cloud count is taken.
     */
    private NoteStatistics            dataGroup;
    /**
     * Accumulates ideas per group key across pages. It is reset to null on page 1.
     */
    private HashMap<Double, ArrayList<OthersIdea>> ideaMap;
    /**
     * Converts percent bounds to group keys, e.g. start 0.1 and end 0.2 select keys in (10, 20].
     */
    public final static int          PERCENT_SCALE = 100;

    public PercentIdeaLoader(BookItem item, TreeSet<String> uniques) {
        super(item, uniques);
        groupBoundaries = new ArrayList<>();
        descending = true;
    }

    /**
     * Counts in-range keys in key-set order and closes a page every pageSize keys. Example: 30
     * in-range groups with pageSize 14 give boundaries after the 14th and 28th keys plus a
     * trailing one for the last 2, so 3 is returned. max is reset after each full page, so each
     * boundary covers only its own page.
     */
    private int countGroups(ConcurrentHashMap<Double, Integer> numMap, Double endPercent, Double startPercent) {
        if (numMap == null) {
            return 0;
        }
        int groupSize = 0;
        Double max = (double) 0;
        groupBoundaries.clear();
        for (Double groupId : ((AbstractMap<Double, Integer>) numMap).keySet()) {
            if (groupId > startPercent * PERCENT_SCALE && groupId <= endPercent * PERCENT_SCALE) {
                groupSize++;
                if (max < numMap.get((double) groupId)) {
                    max = (double) numMap.get((double) groupId);
                }
                if (groupSize % pageSize == 0) {
                    groupBoundaries.add(max);
                    max = (double) 0;
                }
            }
        }
        if (groupSize % pageSize != 0) {
            groupBoundaries.add(max);
        }
        return groupBoundaries.size();
    }

    @Override
    public int countLocalIdeas(int chapterId, Double endPercent, Double startPercent) {
        return dataGroup.countIdeas(chapterId, endPercent, startPercent, false);
    }

    @Override
    public int countDynamicIdeas(int chapterId, Double endPercent, Double range) {
        boolean mIdeaSwitchOn = SPHelper.getInstance().isIdeaSwitchOn();
        int sum = 0;
        if (mIdeaSwitchOn && book.mBookID != 0) {
            int count = getTotalNum(chapterId, endPercent, range);
            if (count == 0) {
                sum = countLocalIdeas(chapterId, endPercent, range);
            } else {
                sum = countCloudIdeas(chapterId, endPercent, range);
                sum += count;
            }
        } else {
            sum = countLocalIdeas(chapterId, endPercent, range);
        }

        return sum;
    }

    @Override
    public int countCloudIdeas(int chapterId, Double endPercent, Double startPercent) {
        return dataGroup.countIdeas(chapterId, endPercent, startPercent, true);
    }

    @Override
    public ArrayList<OthersIdea> queryLocalIdeas(int chapterId, Double endPercent, Double startPercent) {
        // The table is queried with bounds scaled to group keys.
        return ServerIdeaTable.getInstance().queryGroupRange(book.mBookID, chapterId, startPercent * PERCENT_SCALE, endPercent * PERCENT_SCALE);
    }

    @Override
    public ArrayList<OthersIdea> queryCloudIdeas(int chapterId, Double endPercent, Double startPercent, ArrayList<OthersIdea> serverIdeas) {
        // Always null, so percent ideas never add pending local stubs to the server list.
        return null;
    }

    @Override
    public ArrayList<Annotation> queryLocalNotes(int chapterId, Double endPercent, Double startPercent) {
        ArrayList<Annotation> localIdeas = null;
        ArrayList<PercentIdea> scaleNotes = app.core.IdeaManager.getInstance().
                queryRange(book.mID, chapterId, startPercent, endPercent);
        if (scaleNotes != null) {
            localIdeas = new ArrayList<Annotation>();
            localIdeas.addAll(scaleNotes);
        }
        return localIdeas;
    }

    @Override
    public int sumCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap, int chapterId, Double endPercent, Double startPercent) {
        if (numMap == null) {
            return 0;
        }
        ConcurrentHashMap<Double, Integer> pair = numMap.get(chapterId);
        if (pair == null) {
            return 0;
        }
        int sum = 0;
        for (Double groupId : ((AbstractMap<Double, Integer>) pair).keySet()) {
            if (groupId != null && groupId > startPercent.floatValue() * PERCENT_SCALE && groupId <= endPercent * PERCENT_SCALE) {
                Integer counts = pair.get(groupId);
                sum += counts != null ? counts : 0;
            }
        }
        return sum;
    }

    @Override
    public String buildValueParam(int chapterId, Double endPercent, Double startPercent, int page, int size) {
        if (chapterCache == null || chapterCache.getNumMap() == null || endPercent == null) {
            return null;
        }
        ConcurrentHashMap<Double, Integer> pair = chapterCache.getNumMap().get(chapterId);
        if (pair == null) {
            return null;
        }
        if (pageTotal == -1) {//第一次，计算总页数
            pageTotal = countGroups(pair, endPercent, startPercent);
        }
        // Example: boundary 25, size 10. pageIndex 1, 2 and 3 need more than 0, 10 and 20 ideas;
        // at pageIndex 4, 30 >= 25, so the next page of groups starts from its first page of
        // ideas.
        if (groupIndex - 1 < groupBoundaries.size() && (pageIndex - 1) * size >= groupBoundaries.get(groupIndex - 1)) {
            //当前分组已加载完，进入下一分组
            pageIndex = 1;
            groupIndex++;
        }
        // Once groupIndex passes the computed page count, no groups remain to request.
        if (groupIndex > pageTotal) {//范围内已经加载完数据
            return "";
        }
        Iterator<Double> keySet = ((AbstractMap<Double, Integer>) pair).keySet().iterator();
        StringBuffer sb = new StringBuffer();
        int itemIndex = 0, getItemIndex = 1;
        // Skips the first pageSize * (groupIndex - 1) in-range keys, then examines up to pageSize
        // keys. A skipped exhausted group still uses up one of those slots.
        while (keySet.hasNext() && getItemIndex <= pageSize) {
            Double groupId = keySet.next();
            if (groupId > startPercent * PERCENT_SCALE && groupId <= endPercent * PERCENT_SCALE) {
                itemIndex++;
                if (itemIndex > pageSize * (groupIndex - 1)) {
                    BigDecimal decimal = new BigDecimal(groupId);
                    // 这里获取pair并没有加锁，可能大于0被删除
                    if (pair.get((double) groupId) > (pageIndex - 1) * size) {
                        sb.append(String.valueOf(decimal)).append(",");
                    }
                    getItemIndex++;
                }
            }
        }

        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        }
        // Removes the trailing comma left by the append loop.
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public void fetchIdeas(final int chapterId, final Double endPercent, final Double startPercent, final int page, final int size,
                           String uniques, final IdeaManager.IdeaCallback listener) {
        // Without a book or with book ID 0, reports an empty, successful, finished result and
        // sends nothing.
        if (book == null || book.mBookID == 0) {
            if (listener != null) {
                listener.onResult(true, null, page, 0, true);
            }
            return;
        }
        // A first page starts a new range, so all paging state is cleared before buildValueParam
        // recomputes pageTotal.
        if (page == 1) {
            pageIndex = 1;
            groupIndex = 1;
            pageTotal = -1;
            ideaMap = null;
        }

        // 每次发请求要清空之前请求，保证只有一个请求进行
        cancelRequest3();
        String value = buildValueParam(chapterId, endPercent, startPercent, page, size);
        // An empty value ends the load with an empty finished list. Ideas gathered on earlier
        // pages are then pushed into chapterCache with a total of 0.
        if (TextUtils.isEmpty(value) && listener != null) {//没有数据，返回空数组
            listener.onResult(true, new ArrayList<IdeaItem>(), page, 0, true);
            if (ideaMap != null && ideaMap.size() > 0) {
                chapterCache.updateNumMap(chapterId, ideaMap, 0);
            }
            return;
        }
        httpTask = new IdeaServerParser(book.mBookID, chapterId);
        httpTask.setOnHttpJsonEventListener(new DataChannel<IdeaResult>() {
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
            public ResultHolder<IdeaResult> onDataParsed(ResultHolder<IdeaResult> data) {
                ArrayList<Double> numArray = new ArrayList<>();
                ArrayList<OthersIdea> ideaBeans = new ArrayList<OthersIdea>();
                if (data.value != null) {
                    for (Double endPercent : data.value.getIdeaBeanList().keySet()) {
                        if (endPercent == null) {
                            continue;
                        }
                        numArray.add(endPercent.doubleValue());
                        ArrayList<OthersIdea> tempBeans = data.value.getIdeaBeanList().get((double) endPercent);
                        removeHidden(chapterId, endPercent, tempBeans);
                        if (tempBeans != null && tempBeans.size() > 0) {
                            ideaBeans.addAll(tempBeans);
                        }
                    }
                }
                CloudSyncManager.getInstance().setSyncing(false);
                if (page == 1) {
                    ServerIdeaTable.getInstance().deleteByGroupRange(book.mBookID, descending, chapterId, startPercent * PERCENT_SCALE, endPercent * PERCENT_SCALE);
                }
                Util.sortServerIdeaBeanList(ideaBeans);
                ServerIdeaTable.getInstance().insert(ideaBeans);
                return data;
            }

            @Override
            public void onDataAdded(ResultHolder<IdeaResult> data) {
                // pageIndex is advanced before the finished check, so that check sees how many
                // ideas per group have now been fetched. Later pages append to existing group
                // lists or add new groups to ideaMap.
                pageIndex++;
                if (page == 1) {
                    ideaMap = data.value.getIdeaBeanList();
                } else {
                    HashMap<Double, ArrayList<OthersIdea>> ideaBeanList = data.value.getIdeaBeanList();
                    for (Double startPercent : ideaBeanList.keySet()) {
                        ArrayList<OthersIdea> oldIdeas = ideaMap.get(startPercent);
                        ArrayList<OthersIdea> tempBeans = ideaBeanList.get(startPercent);

                        if (oldIdeas == null && tempBeans != null) {
                            ideaMap.put(startPercent, tempBeans);
                            continue;
                        } else if (oldIdeas == null || tempBeans == null) {
                            continue;
                        }
                        oldIdeas.addAll(tempBeans);
                    }
                }

                Iterator<ArrayList<OthersIdea>> allIdeas = data.value.getIdeaBeanList().values().iterator();
                ArrayList<OthersIdea> ideaBeans = new ArrayList<OthersIdea>();
                while (allIdeas.hasNext()) {
                    ArrayList<OthersIdea> ideas = allIdeas.next();
                    if (ideas != null && ideas.size() > 0) {
                        ideaBeans.addAll(ideas);
                    }
                }
                if (listener != null) {
                    Util.sortServerIdeaBeanList(ideaBeans);
                    // Finished only when this page of groups is exhausted and no further page
                    // exists. Example: pageTotal 2, groupIndex 2, boundary 8, size 10 and
                    // pageIndex now 2 give 10 >= 8 and 3 > 2, so true.
                    listener.onResult(true, loadIdeasWithLocal(chapterId, endPercent, startPercent, ideaBeans), page, data.value.getTotal(),
                            (pageIndex - 1) * size >= groupBoundaries.get(groupIndex - 1) ? groupIndex + 1 > pageTotal : false);
                }
                httpTask = null;
            }
        });
        httpTask.get2(value);
    }

    @Override
    public String getListUrl() {
        return URL.URL_IDEA_LIST_PERCENT;
    }

    @Override
    public String getListUrlPageParam() {
        // The page parameter is the current pageIndex as text, unlike the paragraph loader, which
        // returns null.
        return String.valueOf(pageIndex);
    }

    @Override
    public String getNumUrl() {
        return URL.URL_IDEA_NUM_PERCENT;
    }

    @Override
    public boolean isIdeaValid(int chapterId, Double groupId, String uniqueInfo) {
        // Validity depends only on the unique being stored as a percent idea, and chapter and
        // group are ignored.
        return app.core.IdeaManager.getInstance().queryByUnique(uniqueInfo) != null;
    }

    @Override
    public void reset() {
        super.reset();
        cancelRequest3();
    }

    public void setPercentGroup(NoteStatistics groups) {
        this.dataGroup = groups;
    }

    public void cancelRequest3() {
        if (httpTask != null) {
            httpTask.cancel();
            httpTask = null;
        }
    }
}
