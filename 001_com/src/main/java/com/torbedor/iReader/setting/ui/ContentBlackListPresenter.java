/*
 * Loads a paged list of blocked content from the server and removes selected entries. requestList
 * builds a signed URL from page, PAGE_SIZE and resType. Its callback parses the pager and "lists"
 * fields, then posts applyListResult or showLoadError to the view's handler; the loading flag
 * keeps a single list request in flight. changeResType resets to page 1 and reloads, while
 * loadNextPage requests the next page in append mode. removeSelected groups selected items into
 * bookIds, videoIds and tingIds and posts them to the delete endpoint; on success it clears the
 * isdeleted flag for matching rows in the local booklist table before refreshing the view.
 */
package com.torbedor.iReader.setting.ui;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.model.BlackListItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.iReader.ui.presenter.BasePresenter;

/**
 * Description: 屏蔽内容 通过网络请求数据
 */
public class ContentBlackListPresenter extends BasePresenter<ActivityContentBlackList> {

    /**
     * Sent as pageSize with every list request.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Set while a list request is outstanding. requestList and loadNextPage return early while it
     * is true, so every callback path must reset it through onListResult or onLoadError.
     */
    private boolean loading = false;
    /**
     * Resource type sent with list requests; it starts at 1 and is replaced by changeResType.
     */
    private int resType = 1;
    /**
     * This is a 1-based page number that buildListUrl reads. loadNextPage advances it before
     * requesting, onLoadError rolls it back, and applyListResult overwrites it with the server's
     * currentPage.
     */
    private int page = 1;
    /**
     * This is the last totalPage reported by the server, and it is compared with page to decide
     * whether more pages exist.
     */
    private int totalPage = 1;
    private int totalRecord = 0;
    /**
     * Handle of the current list request, kept so that cancelRequest and the next requestList can
     * cancel it.
     */
    private PluginRely.HttpChannelContainer httpContainer;

    public ContentBlackListPresenter(ActivityContentBlackList view) {
        super(view);
    }

    /**
     * The increment comes before the request, so a failed load must undo it; onLoadError does so
     * when page is above 1. For example, page 2 becomes 3, the request fails, and page returns to
     * 2.
     */
    public void loadNextPage() {
        if (loading) return;
        page++;
        requestList(true);
    }

    /**
     * Asks for page 1 with pageSize=1 and resType "0", only to read pager.totalRecord from the
     * response. The value is stored only when code is 0 and both body and pager exist; otherwise
     * totalRecord keeps its old value. This request is not stored in httpContainer, so
     * cancelRequest does not cancel it.
     */
    public void queryTotalRecord() {
        if (!isViewAttached()) return;
        final String url = PluginRely.appendURLParam(URL.URL_BASE_PHP + "/k12cloud/out/bookblack/list?" + "&page=" + 1 + "&pageSize=1");
        final Map<String, String> headMap = new HashMap<>();
        headMap.put("ku", K12Rely.getKUser());
        headMap.put("resType", "0");
        // The map goes to signParamsWithHash before it is serialized, so whatever that call puts
        // in the map ends up in the query string.
        AccountLoginBase.signParamsWithHash(headMap);
        final String mTempUrl = URL.appendURLParam(url + "&" + Util.getUrledParamStr(headMap, "ku"));
        PluginRely.getUrlString(false, mTempUrl, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... obj) {
                switch (event) {
                case 5: // response received
                    if (msg instanceof String && !TextUtils.isEmpty((String) msg)) {
                        try {
                            final JSONObject object = new JSONObject((String) msg);
                            int code = object.optInt("code");
                            if (code == 0) {
                                JSONObject body = object.optJSONObject("body");
                                if (body != null) {
                                    JSONObject pager = body.optJSONObject("pager");
                                    if (pager != null) {
                                        totalRecord = pager.optInt("totalRecord", 0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                    break;
                }
            }
        }, null);
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }

    /**
     * The order matters: clear the view, cancel the pending request, then force loading to false
     * so requestList is not blocked by the cancelled request's flag.
     */
    public void changeResType(int resType) {
        this.resType = resType;
        page = 1;
        if (isViewAttached()) {
            getView().clearListData();
        }
        cancelRequest();
        loading = false;
        requestList(false);
    }

    @Override
    public void onDestroy() {
        cancelRequest();
        destroyUI();
    }

    /**
     * Does nothing when no channel exists; httpContainer is cleared only after a cancel.
     */
    public void cancelRequest() {
        if (httpContainer != null && httpContainer.getHttpChannel() != null) {
            httpContainer.getHttpChannel().cancel();
            httpContainer = null;
        }

    }

    /**
     * When loadMore is false the view shows loading and the result replaces the list; when it is
     * true the result is appended. !loadMore is passed as the first argument to getUrlString.
     */
    private void requestList(final boolean loadMore) {
        if (loading) return;
        if (!isViewAttached()) return;
        loading = true;
        if (!loadMore) {
            getView().showLoading();
        }
        if (httpContainer != null && httpContainer.getHttpChannel() != null) {
            httpContainer.getHttpChannel().cancel();
        }
        final String url = buildListUrl();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("ku", K12Rely.getKUser());
        paramsMap.put("resType", String.valueOf(resType));
        AccountLoginBase.signParamsWithHash(paramsMap);
        // The signed ku and resType parameters are appended after the page and pageSize parameters
        // that buildListUrl adds.
        final String mTempUrl = URL.appendURLParam(url + "&" + Util.getUrledParamStr(paramsMap, "ku"));
        httpContainer = PluginRely.getUrlString(!loadMore, mTempUrl, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... obj) {
                switch (event) {
                case 5: // response received
                    if (msg instanceof String && !TextUtils.isEmpty((String) msg)) {
                        try {
                            final JSONObject object = new JSONObject((String) msg);
                            int code = object.optInt("code");
                            if (code == 0) {
                                JSONObject body = object.optJSONObject("body");
                                if (body != null) {
                                    // Defaults of 1 for both values mean a response without a
                                    // pager ends with hasMore false.
                                    int currentPage = 1;
                                    int totalPageLocal = 1;
                                    JSONObject pager = body.optJSONObject("pager");
                                    if (pager != null) {
                                        currentPage = pager.optInt("currentPage", 1);
                                        totalPageLocal = pager.optInt("totalPage", 1);
                                    }
                                    JSONArray lists = body.optJSONArray("lists");
                                    List<BlackListItem> blackList = parseBlackList(lists);
                                    onListResult(blackList, currentPage, totalPageLocal, loadMore);
                                    // Returning here skips the onLoadError below. A non-string or
                                    // empty message, a parse failure, a nonzero code or a missing
                                    // body all fall through to the error path.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                    onLoadError(loadMore);
                    break;
                case 0: // request failed
                    onLoadError(loadMore);
                    break;
                }
            }
        }, null);
    }

    /**
     * Runs on the view handler. It stores the server's page and totalPage, then appends, replaces
     * or clears the list. For example, page 2 of totalPage 3 gives hasMore true and keeps
     * load-more open, while page 3 of 3 calls finishLoadMore(false) and showNoMore.
     */
    private void applyListResult(int page, int totalPage, List<BlackListItem> blackList, boolean loadMore) {
        if (!isViewAttached()) return;
        getView().stopRefreshing();
        this.page = page;
        this.totalPage = totalPage;
        if (blackList != null && !blackList.isEmpty()) {
            if (loadMore) {
                getView().appendListData(blackList);
            } else {
                getView().updateListData(blackList);
            }
        } else {
            // An empty page in append mode leaves the existing rows as they are; only a refresh
            // clears them.
            if (!loadMore) {
                getView().clearListData();
            }
        }
        boolean hasMore = page < totalPage;
        if (loadMore) {
            getView().finishLoadMore(hasMore);
            if (!hasMore) {
                getView().showNoMore();
            }
        } else {
            hasMore = page < totalPage;
            // After a refresh, an empty result shows the no-data state instead of the list.
            if (blackList == null || blackList.isEmpty()) {
                getView().showNoData();
            } else {
                getView().showListData();
                if (!hasMore) {
                    getView().showNoMore();
                }
            }
        }
    }

    /**
     * triggerRefresh reloads the list so that removed entries disappear.
     */
    private void showRemoveSuccess() {
        if (!isViewAttached()) return;
        getView().showToast(R.string.content_blacklist_remove_success);
        getView().closeEditMode();
        getView().triggerRefresh();
    }

    private void showLoadError(boolean loadMore) {
        if (!isViewAttached()) return;
        getView().stopRefreshing();
        if (!loadMore) {
            getView().showNetError();
        } else {
            getView().showLoadMoreError();
        }
    }

    private void showRemoveFailed() {
        if (!isViewAttached()) return;
        getView().showToast(R.string.content_blacklist_remove_failed);
    }

    /**
     * Only non-null items with isSelect set and a non-null bookId are sent. resType 1 goes to
     * bookIds, 2 to videoIds and 3 to tingIds, and any other resType is skipped. If no item
     * qualifies, no request is made. The full list is passed on so that the success path can
     * restore local books.
     */
    public void removeSelected(List<BlackListItem> blackListItems) {
        if (blackListItems == null || blackListItems.isEmpty()) {
            return;
        }
        List<String> bookIds = new ArrayList<>();
        List<String> tingIds = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();
        for (BlackListItem item : blackListItems) {
            if (item == null || !item.isSelect || item.getBookId() == null) {
                continue;
            }
            switch (item.getResType()) {
            case 1:
                bookIds.add(item.getBookId());
                break;
            case 2:
                videoIds.add(item.getBookId());
                break;
            case 3:
                tingIds.add(item.getBookId());
                break;
            }
        }
        if (bookIds.isEmpty() && tingIds.isEmpty() && videoIds.isEmpty()) {
            return;
        }
        requestDelete(bookIds, tingIds, videoIds, blackListItems);
    }

    /**
     * Restores the local rows before posting the UI update to the handler.
     */
    private void onRemoveSuccess(List<BlackListItem> blackListItems) {
        if (!isViewAttached()) return;
        restoreSelectedBooks(blackListItems);
        getView().getHandler().post(this::showRemoveSuccess);
    }

    /**
     * loading is reset before the attachment check, so a later request can still run after the
     * view has detached.
     */
    private void onLoadError(boolean loadMore) {
        loading = false;
        if (loadMore && page > 1) {
            page--;
        }
        if (!isViewAttached()) return;
        getView().getHandler().post(() -> showLoadError(loadMore));
    }

    /**
     * loading is cleared at once, but the list is applied later on the handler, so a new request
     * can start before this result is shown.
     */
    private void onListResult(List<BlackListItem> result, int page, int totalPage, boolean loadMore) {
        loading = false;
        if (!isViewAttached()) return;
        getView().getHandler().post(() -> applyListResult(page, totalPage, result, loadMore));
    }

    /**
     * The org.json array is converted through its string form into a list of BlackListItem. For
     * null or empty input, or when parsing throws, an empty list is returned.
     */
    private List<BlackListItem> parseBlackList(JSONArray jsonArray) {
        List<BlackListItem> list = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return list;
        }
        try {
            com.alibaba.fastjson.JSONArray array = JSON.parseArray(jsonArray.toString());
            if (array != null && !array.isEmpty()) {
                list = array.toJavaList(BlackListItem.class);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return list;
    }

    /**
     * Builds a condition such as "bookid IN (12,34) AND isdeleted = 1" from integer IDs and sets
     * isdeleted to 0 in booklist, so only rows currently marked deleted change. Failures are
     * logged, not thrown.
     */
    private void restoreBooks(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            StringBuilder bookIdsStr = new StringBuilder("bookid IN (");
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    bookIdsStr.append(",");
                }
                bookIdsStr.append(list.get(i));
            }
            bookIdsStr.append(")").append(" AND ").append("isdeleted").append(" = 1");
            ContentValues values = new ContentValues();
            values.put("isdeleted", 0);
            int count = DBAdapter.getInstance().update("booklist", values, bookIdsStr.toString(), null);
            LOG.D("ContentBlackListPresenter", "恢复书籍完成，成功恢复: " + count + " 本");
        } catch (Exception e) {
            LOG.E("ContentBlackListPresenter", "批量恢复书籍失败", e);
        }
    }

    /**
     * Only selected items with resType 1 count. A bookId that is not an integer is logged and
     * skipped, so it does not stop the other IDs.
     */
    private void restoreSelectedBooks(List<BlackListItem> blackListItems) {
        if (blackListItems == null || blackListItems.isEmpty()) {
            return;
        }
        try {
            List<Integer> bookIds = new ArrayList<>();
            for (BlackListItem item : blackListItems) {
                if (item != null && item.isSelect && item.getResType() == 1 && item.getBookId() != null) {
                    try {
                        bookIds.add(Integer.parseInt(item.getBookId()));
                    } catch (NumberFormatException e) {
                        LOG.E("ContentBlackListPresenter", "解析 bookId 失败: " + item.getBookId(), e);
                    }
                }
            }
            if (!bookIds.isEmpty()) {
                restoreBooks(bookIds);
            }
        } catch (Exception e) {
            LOG.E("ContentBlackListPresenter", "恢复书籍失败", e);
        }
    }

    /**
     * The IDs go in the POST body as comma-joined lists, with an empty string for any type that
     * has none; the signed ku parameters go in the URL. A response counts as success only when
     * code is 0. Every other outcome, including an encoding failure while building the body, posts
     * showRemoveFailed.
     */
    private void requestDelete(List<String> bookIds, List<String> tingIds, List<String> videoIds, List<BlackListItem> blackListItems) {
        if (!isViewAttached()) return;
        String url = URL.appendURLParam(URL.URL_BASE_PHP + "/k12cloud/out/bookblack/delete");
        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put("bookIds", joinIds(bookIds));
        paramsMap.put("tingIds", joinIds(tingIds));
        paramsMap.put("videoIds", joinIds(videoIds));
        Map<String, String> headMap = new HashMap<>();
        headMap.put("ku", K12Rely.getKUser());
        AccountLoginBase.signParamsWithHash(headMap);
        String mTempUrl = URL.appendURLParam(url + "&" + Util.getUrledParamStr(headMap, "ku"));
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... obj) {
                switch (event) {
                case 5: // response received
                    if (msg instanceof String && !TextUtils.isEmpty((String) msg)) {
                        try {
                            JSONObject object = new JSONObject((String) msg);
                            int code = object.optInt("code");
                            if (code == 0) {
                                onRemoveSuccess(blackListItems);
                                return;
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                    notifyRemoveFailed();
                    break;
                case 0: // request failed
                    notifyRemoveFailed();
                    break;
                }
            }
        };
        try {
            PluginRely.postUrlString(false, mTempUrl, listener, null, Util.getUrledParamStr(paramsMap));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            notifyRemoveFailed();
        }
    }

    /**
     * For example, ["5","9"] becomes "5,9", and an empty or null list gives "".
     */
    private String joinIds(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", values);
    }

    /**
     * Reads the current page field, so page must be set before requestList is called.
     */
    private String buildListUrl() {
        String url = URL.URL_BASE_PHP + "/k12cloud/out/bookblack/list?";
        url += "&page=" + page;
        url += "&pageSize=" + PAGE_SIZE;
        return PluginRely.appendURLParam(url);
    }

    /**
     * The failure toast is shown by posting to the view's handler, as the other UI updates are.
     */
    private void notifyRemoveFailed() {
        if (!isViewAttached()) return;
        getView().getHandler().post(this::showRemoveFailed);
    }

}
