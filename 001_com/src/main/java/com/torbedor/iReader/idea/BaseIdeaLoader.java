/*
 * Base for loaders that gather ideas for one chapter of a book: the user's local annotations plus
 * ideas from other users, together with per-chapter idea counts from the server. requestIdeas
 * builds a count URL for a small window of chapters not yet in chapterCache. Its parse callback
 * replaces the stored ServerIdeaTable rows for the loaded chapters, and its data callback merges
 * the result into chapterCache. loadIdeas and loadIdeasWithLocal combine annotations and other
 * ideas through mergeIdeas. Subclasses supply the queries, counts and URL parts. At most one
 * request is tracked in httpRequest; it is cancelled before a new one starts and set to null when
 * the request finishes.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.OthersIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Annotation;
import app.core.ChapterCache;
import app.core.CloudSyncManager;
import app.core.IdeaItem;
import app.core.ResultHolder;
import app.core.ServerIdeaTable;

public abstract class BaseIdeaLoader<T> {

    /**
     * Changes which of the user's own server ideas mergeIdeas drops. It is also passed to the
     * parser and to ServerIdeaTable.deleteByChapterIds.
     */
    public boolean descending;
    /**
     * Unique ids of the user's ideas that removeHidden drops; may be null.
     */
    public TreeSet<String> excludedIds;
    public BookItem book;
    private String bookKey;
    /**
     * The in-flight count request, kept so cancelRequest can cancel it. The callbacks set it to
     * null through assignRequest.
     */
    private IdeaJsonParser httpRequest;
    /**
     * Newest first: a larger getIdeaTime sorts earlier. For example, times 100, 300 and 200 sort
     * as 300, 200, 100.
     */
    private Comparator ideaTimeComparator = new Comparator<IdeaItem>() {
        @Override
        public int compare(IdeaItem a, IdeaItem b) {
            return a.getIdeaTime() > b.getIdeaTime() ? -1 : (a.getIdeaTime() < b.getIdeaTime() ? 1 : 0);
        }
    };
    public ChapterCache chapterCache;
    /**
     * These are static, so every loader shares them. buildNumUrl uses them to size the chapter
     * window it asks counts for.
     */
    public static int chapterOffsetBefore = 1;
    public static int chapterOffsetAfter = 1;
    public static int chapterLookahead = 4;
    /**
     * Chapters covered by the pending count request. buildNumUrl appends to it, and both callbacks
     * clear it.
     */
    public ArrayList<Integer> chapterIds;

    public abstract boolean isIdeaValid(int chapterIndex, Double cycleId, String unique);
    public abstract ArrayList<OthersIdea> queryCloudIdeas(int chapterIndex, Double cycleId, T params, ArrayList<OthersIdea> localIdeas);
    public abstract ArrayList<OthersIdea> queryLocalIdeas(int chapterIndex, Double cycleId, T params);
    public abstract ArrayList<Annotation> queryLocalNotes(int chapterIndex, Double cycleId, T params);
    public abstract int countLocalIdeas(int chapterIndex, Double cycleId, T params);
    public abstract int countCloudIdeas(int chapterIndex, Double cycleId, T params);
    public abstract int countDynamicIdeas(int chapterIndex, Double cycleId, T params);
    public abstract String buildValueParam(int chapterIndex, Double cycleId, T params, int offset, int limit);
    public abstract int sumCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap, int chapterIndex, Double cycleId, T params);
    public abstract String getListUrl();
    public abstract String getListUrlPageParam();
    public abstract String getNumUrl();
    public abstract void fetchIdeas(int chapterIndex, Double cycleId, T params, int offset, int limit, String chapterQueryIndex, IdeaManager.IdeaCallback callback);

    public BaseIdeaLoader(BookItem book, TreeSet<String> excludedIds) {
        this.book = book;
        this.chapterCache = new ChapterCache();
        this.chapterIds = new ArrayList();
        // An empty key makes removeHidden return its input unchanged.
        this.bookKey = CloudUtil.getBookIdentifier(book);
        this.excludedIds = excludedIds;
    }

    private String buildNumUrl(int chapterIndex) {
        int rangeStart = chapterIndex - chapterOffsetBefore;
        // Clamped so the window never starts below chapter 1; chapterIndex 1 gives 1, not 0.
        rangeStart = Math.max(1, rangeStart);
        // If the current chapter is already counted, the window starts just after it.
        if (this.chapterCache.isLoaded(chapterIndex)) {
            rangeStart = chapterIndex + 1;
        }

        int rangeEnd = rangeStart + chapterOffsetAfter;

        // Skip chapters whose counts are already loaded
        int start = rangeStart;
        while (start <= rangeEnd && this.chapterCache.isLoaded(start)) {
            start++;
        }

        // Returns null when every chapter up to chapterIndex + chapterOffsetAfter is already
        // loaded.
        if (start > chapterIndex + chapterOffsetAfter) {
            return null;
        }

        // End the range before the first already loaded chapter
        int end = chapterLookahead + start;
        rangeEnd = end;
        // Scanning downward means the last assignment wins, so rangeEnd stops just before the
        // lowest loaded chapter in start..start+chapterLookahead. For example, with defaults and
        // chapterIndex 5 and nothing loaded, start is 4 and the range is 4..8. If chapter 7 is
        // loaded, the range is 4..6.
        while (end >= start) {
            if (this.chapterCache.isLoaded(end)) {
                rangeEnd = end - 1;
            }
            end--;
        }

        if (start > rangeEnd) {
            return null;
        }

        for (int index = start; index <= rangeEnd; index++) {
            this.chapterIds.add(index);
        }

        String url = URL.appendURLParam(this.getNumUrl()) + "&bookId=" + this.book.mBookID;
        url = url + "&startChapterId=" + start;
        // step is the chapter count minus one; in the 4..8 example it is 4.
        url = url + "&step=" + Math.max(0, rangeEnd - start);
        url = url + "&usr=" + com.torbedor.iReader.account.Account.getInstance().getUserName();
        // fetchData is 1 only when the network type is 3, and 0 otherwise.
        return url + "&fetchData=" + (this.getNetType() == 3 ? 1 : 0);
    }

    private int getNetType() {
        return Device.getNetType();
    }

    /**
     * Produces local annotations newest first, followed by the remaining server ideas newest
     * first. It mutates both lists: it fills remarkFormat, removes own ideas from serverIdeas and
     * copies server fields onto matching annotations. It returns null when both inputs are null,
     * or when server ideas exist but nothing is left.
     */
    private ArrayList<IdeaItem> mergeIdeas(ArrayList<Annotation> localAnnotations, ArrayList<OthersIdea> serverIdeas) {
        if (serverIdeas == null && localAnnotations == null) {
            return null;
        }

        if (localAnnotations != null) {
            for (Annotation annotation : localAnnotations) {
                annotation.remarkFormat = ZyEditorHelper.fromHtml(annotation.remark);
            }
        }

        if (serverIdeas != null) {
            for (OthersIdea idea : serverIdeas) {
                idea.remarkFormat = ZyEditorHelper.fromHtml(idea.remark);
            }
        }

        ArrayList<IdeaItem> result = new ArrayList();
        // With no server ideas the sorted local list is returned even if it is empty.
        if (serverIdeas == null) {
            Collections.sort(localAnnotations, this.ideaTimeComparator);
            result.addAll(localAnnotations);
            return result;
        }

        String currentUsername = Account.getInstance().getUserName();

        for (int i = 0; i < serverIdeas.size(); i++) {
            IdeaItem serverIdea = serverIdeas.get(i);
            String uid = serverIdea.getUserId();
            // && binds tighter than ||, so an idea counts as the user's own when its user id
            // equals the current user name ignoring case, or when its cycle id is empty.
            if (!TextUtils.isEmpty(uid) && uid.equalsIgnoreCase(currentUsername) || TextUtils.isEmpty(serverIdea.getCycleId())) {
                // Not descending: every own idea leaves the server list, matched or not.
                // Descending: an own idea is removed only when a local annotation has the same
                // unique id.
                if (!this.descending) {
                    serverIdeas.remove(i);
                    // Steps back so the element shifted into slot i after the removal is not
                    // skipped.
                    i--;
                    int localCount = localAnnotations == null ? 0 : localAnnotations.size();

                    for (int j = 0; j < localCount; j++) {
                        Annotation localAnnotation = localAnnotations.get(j);
                        // Annotations must have a non-null unique id here, or the comparison
                        // throws.
                        if (localAnnotation.getUnique().equalsIgnoreCase(serverIdea.getUnique())) {
                            localAnnotation.topic_id = serverIdea.topic_id;
                            localAnnotation.circle_id = serverIdea.circle_id;
                            localAnnotation.likeNum = serverIdea.likeNum;
                            localAnnotation.isAuthor = serverIdea.isAuthor;
                            localAnnotation.liked = serverIdea.liked;
                            localAnnotation.is_vip = serverIdea.is_vip;
                            localAnnotation.level = serverIdea.level;
                            break;
                        }
                    }
                } else if (localAnnotations != null) {
                    for (int j = 0; j < localAnnotations.size(); j++) {
                        Annotation localAnnotation = localAnnotations.get(j);
                        if (localAnnotation.getUnique().equalsIgnoreCase(serverIdea.getUnique())) {
                            serverIdeas.remove(i);
                            i--;
                            localAnnotation.topic_id = serverIdea.topic_id;
                            localAnnotation.circle_id = serverIdea.circle_id;
                            localAnnotation.likeNum = serverIdea.likeNum;
                            localAnnotation.isAuthor = serverIdea.isAuthor;
                            localAnnotation.liked = serverIdea.liked;
                            localAnnotation.is_vip = serverIdea.is_vip;
                            localAnnotation.level = serverIdea.level;
                            break;
                        }
                    }
                }
            }
        }

        if (localAnnotations != null) {
            Collections.sort(localAnnotations, this.ideaTimeComparator);
            result.addAll(localAnnotations);
        }

        Collections.sort(serverIdeas, this.ideaTimeComparator);
        result.addAll(serverIdeas);
        return result.size() == 0 ? null : result;
    }

    public static IdeaJsonParser assignRequest(BaseIdeaLoader loader, IdeaJsonParser request) {
        loader.httpRequest = request;
        return request;
    }

    public void cancelRequest() {
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
            this.httpRequest = null;
        }
    }

    public void reset() {
        this.cancelRequest();
    }

    /**
     * Only the current user's ideas that have a unique id are candidates. One is removed when it
     * is in excludedIds or fails isIdeaValid. The list is changed in place and returned.
     */
    public ArrayList<OthersIdea> removeHidden(int chapterIndex, Double cycleId, ArrayList<OthersIdea> ideas) {
        if (ideas == null || TextUtils.isEmpty(this.bookKey)) {
            return ideas;
        }

        String currentUsername = Account.getInstance().getUserName();

        for (int i = 0; i < ideas.size(); i++) {
            OthersIdea item = ideas.get(i);
            String uid = item.userId;
            String unique = item.unique;
            if (!TextUtils.isEmpty(unique) && uid != null && uid.equalsIgnoreCase(currentUsername)) {
                if ((this.excludedIds != null && this.excludedIds.contains(item.getUnique()))
                        || !this.isIdeaValid(chapterIndex, cycleId, unique)) {
                    ideas.remove(item);
                    i--;
                }
            }
        }

        return ideas;
    }

    /**
     * Local annotations are always read. Other ideas are read only when the idea switch is on. A
     * failure while reading them is logged and treated as no ideas.
     */
    public ArrayList<IdeaItem> loadIdeas(int chapterIndex, Double cycleId, T params) {
        ArrayList<Annotation> localAnnotations = this.queryLocalNotes(chapterIndex, cycleId, params);
        ArrayList<OthersIdea> localIdeas = null;

        if (SPHelper.getInstance().isIdeaSwitchOn()) {
            try {
                localIdeas = this.queryLocalIdeas(chapterIndex, cycleId, params);
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return this.mergeIdeas(localAnnotations, localIdeas);
    }

    public ArrayList<IdeaItem> loadIdeasWithLocal(int chapterIndex, Double cycleId, T params, ArrayList<OthersIdea> cloudIdeas) {
        ArrayList<Annotation> localAnnotations = this.queryLocalNotes(chapterIndex, cycleId, params);
        // With the switch off, the given cloud ideas are ignored and only local annotations are
        // merged.
        ArrayList<OthersIdea> ideas = SPHelper.getInstance().isIdeaSwitchOn() ? cloudIdeas : null;
        return this.mergeIdeas(localAnnotations, ideas);
    }

    public ChapterCache getNumBean() {
        return this.chapterCache;
    }

    public String buildListUrl(int chapterIndex, Double cycleId, T params, int page, int limit) {
        String url = URL.appendURLParam(this.getListUrl());
        String valueParam = this.buildValueParam(chapterIndex, cycleId, params, page, limit);
        // Returns an empty string, not null, when the subclass supplies no value parameter.
        if (TextUtils.isEmpty(valueParam)) {
            return "";
        }

        url = url + "&bookId=" + this.book.mBookID;
        url = url + "&usr=" + com.torbedor.iReader.account.Account.getInstance().getUserName();
        url = url + "&chapterId=" + chapterIndex;
        url = url + "&size=" + limit;
        url = url + "&value=" + valueParam;
        // A non-null getListUrlPageParam replaces the numeric page.
        String pageValue = this.getListUrlPageParam() == null ? String.valueOf(page) : this.getListUrlPageParam();
        return url + "&page=" + pageValue;
    }

    public int getTotalNum(int chapterIndex, Double cycleId, T params)   {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap = this.chapterCache.getNumMap();
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dynamicNumMap = this.chapterCache.getDynamicNumMap();

        // The sum of the dynamic and regular counts, floored at 0.
        int localCount = Math.max(this.sumCounts(dynamicNumMap, chapterIndex, cycleId, params) + this.sumCounts(numMap, chapterIndex, cycleId, params), 0);
        return localCount;
    }

    public void requestIdeas(final int chapterIndex, final IdeaManager.CountCallback listener) {
        if (this.book != null && this.book.mBookID != 0) {
            // The earlier request is cancelled even when the checks below then skip sending a new
            // one.
            this.cancelRequest();

            // No request is sent when the idea switch is off, the network type is -1, or
            // chapterIndex is below 1.
            if (SPHelper.getInstance().isIdeaSwitchOn() && getNetType() != -1 && chapterIndex > 0) {
                this.httpRequest = new IdeaJsonParser(this.book, this.descending);
                this.httpRequest.setOnHttpJsonEventListener(new DataChannel<ChapterCache>() {
                    @Override
                    public void onDataAdded(ResultHolder<ChapterCache> result) {
                        try {
                            // A merge failure is logged, and the listener is still told the
                            // request succeeded.
                            BaseIdeaLoader.this.chapterCache.merge(result.value);
                        } catch (Exception e) {
                            LOG.e(e);
                        }

                        BaseIdeaLoader.this.chapterIds.clear();
                        if (listener != null) {
                            ChapterCache cache = result.value;
                            listener.onResult(true, cache == null ? null : cache.getLoadedChapter());
                        }

                        BaseIdeaLoader.assignRequest(BaseIdeaLoader.this, null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // On error only the state is reset; the listener is not called.
                        BaseIdeaLoader.this.chapterIds.clear();
                        BaseIdeaLoader.assignRequest(BaseIdeaLoader.this, null);
                    }

                    @Override
                    public void onHttpEvent(HttpChannel channel, int event, Object data) {
                    }

                    @Override
                    public ResultHolder<ChapterCache> onDataParsed(ResultHolder<ChapterCache> result) {
                        CloudSyncManager.getInstance().setState(false);
                        ServerIdeaTable.getInstance().deleteByChapterIds(BaseIdeaLoader.this.book.mBookID, BaseIdeaLoader.this.descending, result.value == null ? null : result.value.getLoadedChapter());
                        if (result.value != null) {
                            ServerIdeaTable.getInstance().insert(result.value.getList());
                        }
                        return result;
                    }
                });
                // Fills chapterIds and may return null when the whole window is already loaded.
                String url = this.buildNumUrl(chapterIndex);
                this.httpRequest.get2(url);
            }
        }
    }
}
