/*
 * Drives a paged message list for one fragment and notifies that fragment on the UI thread.
 * Messages are kept as maps in messages. refresh fetches page one going "down" from cursor 0 and
 * replaces the list, while loadMore fetches going "up" from pageCursor and appends to it. Both
 * store the page's end id as the next cursor. Selection is a per-map is_selected flag, with
 * selectedCount kept alongside it. The read, mark-all, delete and new-count calls go through
 * MessageService and report back through the view. Most request methods first clear this source's
 * badge through resetBadge.
 */
package app.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.read.edu.R;

import app.message.ActionCallback;
import app.message.ApiResponse;
import app.message.HttpCallback;
import app.message.MessageItem;
import app.message.MessagePageFetcher;
import app.message.MessageResult;
import app.message.MessageService;
import app.message.PageInfo;
import app.core.ArticleConverter;
import app.messagedata.OffMoreAction;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import app.core.PageRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageBasePresenter extends FragmentPresenter<MessageBaseFragment> {

    public static final String TAG = "MessageBasePresenter";

    /**
     * The value is a Boolean stored in each message map. A map without this key counts as
     * unselected.
     */
    public static final String IS_SELECTED_KEY = "is_selected";       //删除状态标记
    /**
     * Both refresh and loadMore ask for this many items per request.
     */
    public static final int PAGE_SIZE = 10;
    
    /**
     * Refresh types tell RefreshCallback.onFailure how to react: a user refresh reports the error,
     * while a delete-triggered refresh drops the deleted ids locally.
     */
    public static final String REFRESH_TYPE_BY_USER = "refresh_type_by_user";
    public static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";

    /**
     * One instance is shared by every refresh. refreshByType overwrites its type and targetId
     * before each fetch, so a callback always sees the values of the latest call.
     */
    public RefreshCallback refreshCallback = new RefreshCallback();

    /**
     * 消息返回
     */
    public class RefreshCallback implements HttpCallback<ApiResponse<MessageResult>>{

        /**
         * Holds a comma-separated id list, such as "4,9". It is read only on failure, where it is
         * passed to removeMessagesByIds.
         */
        public String targetId;

        public String refreshType = REFRESH_TYPE_BY_USER;


        public String getTargetId() {
            return targetId;
        }

        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public String getRefreshType() {
            return refreshType;
        }

        public void setRefreshType(String refreshType) {
            this.refreshType = refreshType;
        }


        @Override
        public void onFailure(final Exception e) {
            // Posted to the UI thread because the view is touched. A failure of any other refresh
            // type changes nothing.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) return;
                    if (REFRESH_TYPE_BY_USER.equals(refreshType)) {
                        getView().onRefreshFailed(e);
                    } else if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                        // Even when the fresh page fails to load, the ids sent in the batch delete
                        // are removed from the local list. The view then hears
                        // onDeleteBatchFailed.
                        removeMessagesByIds(targetId);
                        getView().onDeleteBatchFailed();
                    }
                }
            });
        }

        @Override
        public void onComplete(final ApiResponse<MessageResult> response) {
            LOG.D(TAG,"refreshCallback onComplete");
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) return;
                    LOG.D(TAG,"refreshCallback onComplete2");
                    // Stores the response so getUnreadCount reads from the latest page. The end id
                    // becomes the cursor that the next loadMore continues from.
                    MessageBasePresenter.this.response = response;

                    List<MessageItem> items = response.data.getList();
                    PageInfo page = response.data.getPage();
                    MessageBasePresenter.this.pageCursor = page.getEndId();

                    List<Map<String, Object>> resultMessages = ArticleConverter.convert(items);
                    // Replaces the list rather than appending, unlike loadMore. The selected count
                    // is reset because the maps that carried the old flags are gone.
                    MessageBasePresenter.this.messages.clear();
                    MessageBasePresenter.this.messages.addAll(resultMessages);
                    MessageBasePresenter.this.setSelectedCount(0);
                    LOG.D(TAG,"refreshCallback onComplete3");
                    getView().onDeleteRefreshComplete(response,resultMessages,refreshType);
                }
            });
        }
    }

    /**
     * Holds the latest response from either refresh or loadMore. It stays null until the first
     * page arrives.
     */
    public ApiResponse<MessageResult> response;

    /*
     * 消息列表数据
     */
    public List<Map<String, Object>> messages;


    /**
     * setSelected adds or subtracts exactly one, so callers must pass the opposite of the item's
     * current flag to keep this count equal to the number of flagged maps. setAllSelected resets
     * the count to the list size or to 0.
     */
    public int selectedCount;

    /**
     * Set from the HasNew response, and never negative because setNewCount clamps it.
     */
    public int newCount;

    /**
     * Holds the end id of the last loaded page. It starts at 0, the value refresh always sends.
     */
    public int pageCursor;

    /**
     * The view's list type is the source key for every request and for the badge count in
     * MsgCenterManager.
     */
    private String getSourceKey() {
        return this.getView().getListType();
    }

    /**
     * The view's getPageSize value is appended as the tab parameter of the URLs opened in
     * onItemClick.
     */
    private int getTabIndex() {
        return this.getView().getPageSize();
    }

    public MessageBasePresenter(MessageBaseFragment view) {
        super(view);
        messages = new ArrayList<>();
        pageCursor = 0;
        // This is the loadMore handler. Its results are posted to the UI thread and ignored if the
        // view has detached.
        callback=new HttpCallback<ApiResponse<MessageResult>>() {
            @Override
            public void onFailure(final Exception e) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        getView().onLoadMoreFailed(e);
                    }
                });
            }

            @Override
            public void onComplete(final ApiResponse<MessageResult> response) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        // Completing a page load also zeroes the badge count for this source.
                        MsgCenterManager.getInstance().setMsgNumForType(0, getSourceKey());
                        MessageBasePresenter.this.response = response;
                        List<MessageItem> moreItems = response.data.getList();
                        PageInfo page = response.data.getPage();
                        pageCursor = page.getEndId();
                        List<Map<String, Object>> newMessages = ArticleConverter.convert(moreItems);
                        // New items are appended after the existing ones, and only the new slice
                        // is passed to the view.
                        messages.addAll(newMessages);
                        getView().onLoadMoreComplete(MessageBasePresenter.this.response, newMessages);
                    }
                });
            }
        };
    }

    /**
     * Zeroes this source's badge and asks the parent fragment to redraw its tab indicators. The
     * parent must be a MessageFragment, or the cast fails.
     */
    private void resetBadge() {
        if (!isViewAttached()) return;
        MsgCenterManager.getInstance().setMsgNumForType(0, this.getSourceKey());
        ((MessageFragment) this.getView().getParentFragment()).updateTabIndicators();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * 未读消息数量
     */
    public int getUnreadCount() {
        // Returns 0 before any response arrives. After that, it is the total record count from the
        // latest page info.
        if (response == null) return 0;
        return response.data.getPage().getTotalRecord();
    }

    public int getNewCount() {
        return newCount;
    }

    /**
     * Continues "up" from pageCursor. Because the request reads the cursor when it is made, a
     * second call sent before the first completes uses the same cursor.
     */
    public void loadMore() {
        resetBadge();
        MessagePageFetcher fetcher = new MessagePageFetcher();
        fetcher.fetchPage("?ca=ClientApi_Message.List", this.getSourceKey(), "up", this.pageCursor, PAGE_SIZE, this.callback);
    }

    /**
     * 跳到点击的内容页/标记为已读
     *
     * @param adapterView
     * @param view        点击的item
     * @param position
     * @param id
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions at or beyond the list size are ignored. Each map must hold int values for "id"
        // and "is_read" and a non-null "url" string, or the casts and the url check throw.
        resetBadge();
        if (position < this.messages.size()) {
            Map<String, Object> message = this.messages.get(position);
            int messageId = (int) message.get("id");
            int isRead = (int) message.get("is_read");
            String url = (String) message.get("url");
            String type = (String) message.get("type");
            // The read request is not awaited, so navigation goes ahead whatever the server
            // answers.
            if (isRead == 0) {
                // 如果没有读过这篇帖子则先服务器端确认已读
                this.markRead(this.getSourceKey(), position, messageId, 1);
            }
            // An "off_more" item runs its extra action and still opens its URL.
            if ("off_more".equals(type)) {
                OffMoreAction.perform();
            }
            // Adds the client parameters with the right separator. For example, with a tab value
            // of 2, "/a" becomes "/a?pk=client_news&tab=2" and "/a?b=1" becomes
            // "/a?b=1&pk=client_news&tab=2".
            if (url.indexOf('?') >= 0) {
                url = url + "&pk=client_news&tab=" + getTabIndex();
            } else {
                url = url + "?pk=client_news&tab=" + getTabIndex();
            }
            // The match ignores case, so "Launch=Outside" also opens the system browser. Every
            // other URL goes to the in-app PageRouter.
            if (url.toLowerCase().contains("launch=outside")) {
                APP.openURLByBrowser(url);
            } else {
                PageRouter.openUrl(this.getView().getActivity(), url, null);
            }
        }
    }

    /**
     * 更新消息全部已读
     */
    public void markAllRead(final String sourceKey) {
        // The reply is treated as an ApiResponse<String>. Only code 0 counts as success, and any
        // other code is reported the same way as a transport failure.
        resetBadge();
        MessageService messageService = new MessageService();
        messageService.fetchByType("?ca=ClientApi_Message.ReadAll", sourceKey, new ActionCallback<Object>() {
            @Override
            public void onActionFailed(Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        getView().onMarkReadFailed();
                    }
                });
            }

            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        ApiResponse<String> resultMsg = (ApiResponse<String>) result;
                        if (resultMsg.code == 0) {
                            getView().onAllMarkedRead();
                        } else {
                            getView().onMarkReadFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * 刷新，获取列表第一页数据
     */
    public void refresh() {
        // A user refresh has no target ids, so a failure only reports the error.
        refreshByType(REFRESH_TYPE_BY_USER, "");
    }

    public void refreshByType(String targetRefreshType, String targetId) {
        // If the view is detached, nothing is sent and the shared callback keeps its previous type
        // and target.
        if (!isViewAttached()) return;
        resetBadge();
        MessagePageFetcher fetcher = new MessagePageFetcher();

        // Both values must be set before fetchPage, because the shared callback reads them when
        // the reply arrives.
        refreshCallback.setRefreshType(targetRefreshType);
        refreshCallback.setTargetId(targetId);

        // Always loads the first page from cursor 0 going "down". The new-message check is sent
        // right after without waiting for the page.
        fetcher.fetchPage("?ca=ClientApi_Message.List", this.getSourceKey(), "down", 0, PAGE_SIZE, refreshCallback);
        String listType = getView().getListType();
        checkHasNew(listType);
    }


    /**
     * Assigned in the constructor and passed to every loadMore fetch.
     */
    public HttpCallback<ApiResponse<MessageResult>> callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Expects JSON shaped like {"code":0,"body":{"<sourceKey>":{"num":n}}}. For example, a body of
     * {"code":0,"body":{"sys":{"num":3}}} with sourceKey "sys" sets newCount to 3 and calls
     * onReloaded. Every other outcome sets newCount to 0 and calls onSelectionChanged.
     */
    public void checkHasNew(final String sourceKey) {
        new MessageService().checkNewCount("?ca=ClientApi_Message.HasNew", sourceKey, new ActionCallback<String>() {
            @Override
            public void onActionFailed(String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        setNewCount(0);
                        getView().onSelectionChanged();

                    }
                });
            }

            @Override
            public void onActionSuccess(final String result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        try {
                            JSONObject body = new JSONObject(result);
                            // A missing code defaults to -1 and is handled as failure.
                            int code = body.optInt("code", -1);
                            if (code == 0) {
                                // optJSONObject returns null for a missing key, so a body without
                                // this source throws on the next call. That exception lands in the
                                // catch below, which sets the count to 0.
                                JSONObject data = body.optJSONObject("body").optJSONObject(sourceKey);
                                //是否有新消息
                                setNewCount(data.optInt("num", 0));
                                getView().onReloaded();
                            } else {
                                setNewCount(0);
                                getView().onSelectionChanged();
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            setNewCount(0);
                            getView().onSelectionChanged();
                        }
                    }
                });
            }
        });
    }

    public void setSelectedCount(int count) {
        this.selectedCount = count;
    }

    /**
     * 根据message id 更改list中message元素
     * @param idsStr list中message元素
     */
    private void removeMessagesByIds(String idsStr){

        // A null or empty id list removes nothing.
        if(TextUtils.isEmpty(idsStr)){
            return;
        }

        // A string of only commas, such as ",,", splits into an empty array. This guard then
        // returns.
        String ids[] = idsStr.split(",");
        if(ids.length<1){
            return;
        }

        for(String id : ids){
            // Walking backwards keeps indices valid after a removal. Every message whose id string
            // matches is removed, duplicates included. For example, "12,15" drops every map whose
            // id prints as "12" or "15".
            for(int i = messages.size()-1 ;i>=0;--i){
                if(id.equals(String.valueOf(messages.get(i).get("id")))){
                    messages.remove(i);
                }
            }
        }
    }

    /**
     * 给一条消息加已读标签
     * @param sourceKey
     * @param position
     * @param messageId
     * @param isRead
     */
    public void markRead(final String sourceKey, final int position, final int messageId, final int isRead) {
        // ReadCallback carries the position and the requested read state back to the view when the
        // request succeeds.
        final MessageService messageService = new MessageService();
        messageService.fetchById("?ca=ClientApi_Message.Read", sourceKey, messageId, new ReadCallback(this, position, isRead));
    }

    /**
     * Flips the item's flag, treating a missing flag as false. This keeps selectedCount in step
     * because setSelected always receives the opposite of the current value.
     */
    public void toggleSelected(int position) {
        if (this.messages == null || position >= this.messages.size() || position < 0) return;
        Object isSelected = this.messages.get(position).get(IS_SELECTED_KEY);
        if (isSelected == null) isSelected = false;
        boolean nextSelected = !((boolean) isSelected);
        this.setSelected(position, nextSelected);
    }

    public void setSelected(int position, boolean selected) {
        // Indices outside 0 to size minus 1 are ignored.
        if (this.messages == null || position >= this.messages.size() || position < 0) return;
        this.messages.get(position).put(IS_SELECTED_KEY, selected);
        if (selected) {
            this.setSelectedCount(this.getSelectedCount() + 1);
        } else {
            this.setSelectedCount(this.getSelectedCount() - 1);
        }
    }

    /**
     * Writes the flag into every map and sets the count directly, which brings selectedCount back
     * in step with the maps.
     */
    private void setAllSelected(boolean allTo) {
        for (int i = 0; i < this.messages.size(); i++) {
            this.messages.get(i).put(IS_SELECTED_KEY, allTo);
        }
        if (allTo) {
            this.setSelectedCount(this.messages.size());
        } else {
            this.setSelectedCount(0);
        }
    }

    public void selectAll() {
        this.setAllSelected(true);
    }

    public void deselectAll() {
        this.setAllSelected(false);
    }

    public void setNewCount(int count) {
        // Negative counts are stored as 0.
        this.newCount = count < 0 ? 0 : count;
    }

    /**
     * The first call with an attached view always refreshes. Later calls refresh only while
     * MsgCenterManager reports a nonzero count for this source.
     */
    public void lazyLoad() {
        if (this.loaded) {
            if (MsgCenterManager.getInstance().getMsgNumForType(this.getSourceKey()) == 0) {
                return;
            }
        }
        // A detached view leaves loaded false, so the next call tries the first load again.
        if (!isViewAttached()) return;
        getView().setRefreshingState(true);
        this.refresh();
        this.loaded = true;
    }

    public boolean loaded;

    /**
     * 删除一条消息
     * @param sourceKey
     * @param position
     * @param id
     */
    public void deleteOne(final String sourceKey, final int position, final int id) {
        // The progress dialog is shown before the request. DeleteCallback reports the position and
        // id to the view in either outcome.
        resetBadge();
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        final MessageService messageService = new MessageService();
        messageService.fetchById("?ca=ClientApi_Message.DelOne", sourceKey, id, new DeleteCallback(this, position, id));
    }

    /**
     * 删除多条消息
     * @param sourceKey
     */
    public void deleteSelected(final String sourceKey) {
        // Joins the ids of flagged messages with commas. For example, flagged ids 4 and 9 give
        // "4,9,", and the trailing comma is cut below to make "4,9".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < this.messages.size(); i++) {
            Map<String, Object> message = this.messages.get(i);
            Object isSelected = message.get(IS_SELECTED_KEY);
            if (isSelected != null && (boolean) isSelected == true) {
                ids.append(String.valueOf(message.get("id"))).append(",");
            }
        }
        // With nothing selected, no request is sent and the badge is not reset.
        if (TextUtils.isEmpty(ids.toString())) {
            return;
        }
        final String idsStr = ids.substring(0, ids.length() - 1);
        resetBadge();
        MessageService messageService = new MessageService();

        messageService.fetchByIds("?ca=ClientApi_Message.DelBatch", sourceKey, idsStr, new ActionCallback<Object>() {
            @Override
            public void onActionFailed(Object result) {
                if (!isViewAttached()) return;
                getView().onCheckedDeleteFailed();
            }

            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        final ApiResponse<String> resultMsg = (ApiResponse<String>) result;
                        if (resultMsg.code == 0) {
                            // On code 0 the selection is cleared and the view is given the deleted
                            // ids. Any other code counts as failure.
                            setSelectedCount(0);
                            getView().refreshByDelete(idsStr);
                        } else {
                            getView().onCheckedDeleteFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * 删除所有消息
     * @param sourceKey
     */
    public void deleteAll(final String sourceKey) {
        // A progress dialog is shown first. On failure this method hides it and shows a toast. On
        // success the sourceKey and the raw result go to the view.
        resetBadge();
        APP.showProgressDialog(APP.getString(R.string.message_clear_process));
        final MessageService messageService = new MessageService();
        messageService.fetchByType("?ca=ClientApi_Message.DelAll", sourceKey, new ActionCallback<Object>() {
            @Override
            public void onActionFailed(Object result) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.message_clear_fail));
            }

            @Override
            public void onActionSuccess(final Object result) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        getView().onDeleteSuccess(sourceKey, result);
                    }
                });
            }
        });
    }
}
