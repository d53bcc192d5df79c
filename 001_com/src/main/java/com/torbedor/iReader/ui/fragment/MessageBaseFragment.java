/*
 * Shows one type of message as a list, with pull-to-refresh, paging from a footer row, a
 * multi-select edit mode, and single, batch and full deletion. User actions are passed to a
 * MessageBasePresenter, which is created in the constructor. The presenter owns the message list
 * and the unread and selection counts, and reports back through the public on...Complete and
 * on...Failed callbacks. Those callbacks update the footer state, refresh the adapter, swap
 * between the list and the empty view, and report whether unread messages remain. Subclasses
 * provide the adapter and the list type, and the list type is passed to every presenter request
 * that depends on the type.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.exception.JSONCodeException;
import app.message.adapter.MessageAdapter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import app.login.MessageBasePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

import app.message.ApiResponse;
import app.message.MessageResult;

public abstract class MessageBaseFragment extends BaseFragment<MessageBasePresenter> {

    private RelativeLayout rootView;

    /**
     * Inflated once and cached, so later onCreateView calls return the same view tree and skip all
     * setup.
     */
    private View contentView;
    public ListView listView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    //列表视图的空自定义布局
    private LinearLayout emptyView;
    /**
     * Footer row whose integer state gates paging: 0 allows a scroll-triggered load, 1 is set
     * while loading, 2 is set when no more pages remain, and 3 is set after a failed load.
     */
    private FooterView footerView;
    //列表视图的数据配适器
    private MessageAdapter adapter;

    //编辑（删除）状态
    private boolean editStatus;
    /**
     * Holds one deferred lazyLoad request made before the view existed. It runs once in
     * onViewCreated and is then cleared, and a second request made before that replaces the first.
     */
    private Runnable pendingRunnable;
    //在检测到有新消息数据导致未读状态改变之后的回调函数
    private OnMsgCountChangedListener msgCountListener;
    /**
     * Receives the counts from notifyCheckChanged, and no count is reported while it is null.
     */
    public OnCheckListener checkListener;
    public OnLongClickListener longClickListener;
    public final static String MSG_TYPE_COMMON = "common";
    public final static String MSG_TYPE_REMIND = "remind";
    public final static String MSG_TYPE_RECOMMEND = "recommend";

    private final static String TAG = "MessageBaseFragment";

    //设定当有新的消息或者消息被标记为已读状态改变之后的回调函数的接口
    public interface OnMsgCountChangedListener {
        public void onMsgCountChanged(boolean hasUnread);
    }

    //设定当有数据被选中情形下回调函数的接口
    public interface OnCheckListener {
        public void onCheckChanged(int totalCount,int loadCount,int checkCount);
    }

    //设定长按回调接口，默认只包含当前项目的序号(index)
    public interface OnLongClickListener{
        public void onLongClick(int index);
    }
    /**
     * 构造函数，设置相关的控制器
     */
    public MessageBaseFragment() {
        // The presenter is created here, not in onCreateView, so the loading methods can use it
        // before the view exists.
        setPresenter(new MessageBasePresenter(this));
    }
    /**
     * 根据列表是否为空，切换显示列表或空视图
     */
    private void updateEmptyView() {
        // Posting to getView() delays the swap until the layout has the adapter's latest data. It
        // also needs the fragment's view to exist when this is called.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // 如果list是空的，用emptyview盖住list，否则显示list
                if (adapter.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // Runs after the visibility swap because the unread flag depends on
                // adapter.isEmpty(), which must see the same data.
                updateMsgCountState();
            }
        });
    }

    /**
     * Fragment为当前的页面时，调用其有效化函数，刷新消息状态
     */
    public void onPageShown() {
        // Shown and hidden both only recompute the unread flag, so the listener gets the current
        // state whenever the page changes.
        updateMsgCountState();
    }

    /**
     * Fragment不为当前的页面时，调用其失效化函数
     */
    public void onPageHidden() {
        updateMsgCountState();
    }
    /**
     * 邦定数据到视图上
     */
    private void loadData() {
        // Asks the presenter whether this list type has new messages and leaves everything else to
        // the presenter.
        mPresenter.checkHasNew(getListType());
    }

    public void onReset() {
    }

    /**
     * 生成并设置监听函数
     */
    private void initListeners() {
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener() {
            public void onFooterClick(int which) {
                switch (which) {
                    // Only footer event 3 retries paging, and state 3 is the state set by
                    // onLoadMoreFailed. This click is the only retry path after a failure, because
                    // onScroll loads only in state 0.
                    case 3:
                        mPresenter.loadMore();
                        break;
                }
            }
        });
        // 列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //补充判断是否当前处于多选状态，多选状态下相关处理交由点击事件处理
                if(editStatus){
                    return;
                }
                mPresenter.onItemClick(parent, view, position, id);
            }
        });
        // 长按进入多选编辑状态
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false here leaves the long press unconsumed, either while already
                // editing or when no listener is set.
                if (editStatus || longClickListener == null) return false;
                longClickListener.onLongClick(position);
                return true;
            }
        });
        // list滚动监听
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Paging starts only when every check passes: not editing, data present, something
            // visible, footer in state 0, and the last row reached. For example, first 20 plus
            // visible 6 equals total 26, where the total includes the footer, so loading starts.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                //监听滚动事件
                if (editStatus) return;//编辑状态不处理
                if (adapter.getCount() == 0)//无数据不处理
                    return;
                if (visibleItemCount == 0)//可视为0不处理
                    return;
                // Requiring state 0 stops repeated scroll events from starting overlapping loads
                // while state 1 is set, and stops retries after state 2 or 3.
                if (footerView.getFooterState() != 0)
                    return;
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // The footer state is set before loadMore so that the next scroll callback,
                    // which may arrive before the request returns, is already blocked.
                    footerView.setFooterState(1);//设置加载中
                    mPresenter.loadMore();//加载更多
                }
            }
        });
        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mPresenter.refresh();//下拉刷新
            }
        });
    }

    /**
     * 初始化相关的视图
     * @param inflaterView	显示该Fragment的LayoutInflater
     * @param parentView	Fragment所属的Container
     * @param bundle		由Activity传递过来的信息数据
     * @return				该Fragment的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflaterView, ViewGroup parentView, Bundle bundle) {
        if (contentView == null) {
            // 初始化界面
            contentView = inflaterView.inflate(R.layout.frag_msg_list_common, parentView, false);
            // 绑定标签和列表数据
            rootView = (RelativeLayout) findViewById(R.id.message_root);
            // Every other view is looked up on contentView because the fragment's own view is not
            // set until this method returns.
            listView = (ListView) contentView.findViewById(R.id.list_view);
            swipeRefreshLayout = (MultiSwipeRefreshLayout) contentView
                    .findViewById(R.id.pull_to_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = (LinearLayout) contentView.findViewById(R.id.empty_view);

            swipeRefreshLayout.setSwipeableChildren(listView);
            swipeRefreshLayout.setSwipeableChildren(emptyView);
            // 添加列表底部
            footerView = new FooterView(getActivity());
            // Starts in state 0 so that scrolling can page before the first refresh result updates
            // the footer.
            footerView.setFooterState(0);
            listView.addFooterView(footerView);

            // Replaces the resource color set just above with the current theme's font color, and
            // onThemeChanged applies the same color again.
            swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
            // 初始状态,使列表与空视图都不显示
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // 设置列表数据配适器
            adapter = getListAdapter();
            listView.setAdapter(adapter);
            //设置监听事件
            initListeners();
        }
        return contentView;
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        // Depends on onCreateView having run, because swipeRefreshLayout is null before then.
        swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }



    /**
     * 绑定视图
     * @param view	要绑定的相关视图
     * @param savedInstanceState	先前的状态信息
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the load that loadWhenAttached deferred, after the view hierarchy exists. Clearing
        // the field afterwards keeps it from running again on a later view creation.
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    /**
     * 选中或取消选中列表的某一项，并更新选中项的统计数据
     * @param pos	列表项的序号
     * @param bCheck	true:选中,false:取消选中
     */
    public void setItemChecked(int pos, boolean bCheck) {
        // The presenter stores the checked state and the adapter only redraws it. The listener is
        // told last so that it reads the updated selected count.
        mPresenter.setSelected(pos, bCheck);
        adapter.notifyDataSetChanged();
        notifyCheckChanged();
    }


    //当发生选中消息变动时，更新视图上显示的统计数据
    public void notifyCheckChanged() {
        if (null == checkListener) return;
        // The arguments are, in order, the presenter's getUnreadCount, getMessageCount and
        // getSelectedCount, matching totalCount, loadCount and checkCount.
        checkListener.onCheckChanged(mPresenter.getUnreadCount(), mPresenter.getMessageCount(), mPresenter.getSelectedCount());
    }

    //将列表中所有的项变为选中状态
    public void clearSelection() {
        // Despite its name, this calls selectAll, so every row becomes checked. resetSelection is
        // the method that unchecks.
        mPresenter.selectAll();
        adapter.notifyDataSetChanged();
        notifyCheckChanged();
    }

    //将列表中所有的项变为非选中状态
    public void resetSelection() {
        mPresenter.deselectAll();
        adapter.notifyDataSetChanged();
        notifyCheckChanged();
    }

    public void deleteSelectedMessages() {
        // The progress dialog stays up until onDeleteRefreshComplete with the delete refresh type,
        // or until one of the delete failure callbacks hides it.
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteSelected(getListType());
    }
    /**
     * 按当前消息类型交由控制器清空消息
     */
    public void loadLocal(){
        // Asks the presenter to delete every message of this list type. On success,
        // onDeleteSuccess clears the local list.
        mPresenter.deleteAll(getListType());
    }
    /**
     * 视图已附加时立即加载，否则等视图创建后再加载
     */
    public void loadWhenAttached() {
        // Loads now if the presenter reports an attached view. Otherwise the load waits in
        // pendingRunnable for onViewCreated.
        if(mPresenter.isViewAttached()){
            mPresenter.lazyLoad();
        }else{
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mPresenter.lazyLoad();
                }
            };
        }
    }

    public void onRefreshComplete(ApiResponse<MessageResult> refreshPage,List<Map<String, Object>> validData ){
        LOG.D(TAG,getClass().getSimpleName()+"onRefreshComplete");
        // A page whose hasNext is 0 moves the footer to state 2, which stops further scroll
        // paging. Any other value reopens paging with state 0.
        if (refreshPage.data.getPage().getHasNext() == 0) {	//已经载入所有数据
            footerView.setFooterState(2);
        } else {
            footerView.setFooterState(0);
        }
        adapter.notifyDataSetChanged();
        // Stops the pull-to-refresh spinner for both swipe refreshes and refreshes started in
        // code.
        swipeRefreshLayout.setRefreshing(false);
        updateEmptyView();
    }
    public void onLoadMoreComplete(ApiResponse<MessageResult> loadMorePage,List<Map<String, Object>> validData ){
        LOG.D(TAG,getClass().getSimpleName()+"onLoadMoreComlete");
        // An empty page sets state 2 and returns early, so the adapter is not notified and hasNext
        // is not read.
        if (validData.size() == 0) {
            footerView.setFooterState(2);
            return;
        }
        if (loadMorePage.data.getPage().getHasNext() == 0) {
            footerView.setFooterState(2);
        } else {
            footerView.setFooterState(0);
        }
        adapter.notifyDataSetChanged();

    }
    /**
     * Every refresh outcome goes through onRefreshComplete. Only the tag used by refreshByDelete
     * also updates the counts, hides the delete progress dialog and shows the success toast.
     */
    public void onDeleteRefreshComplete(ApiResponse<MessageResult> deletePage,List<Map<String, Object>> validData, String refreshType){
        onRefreshComplete(deletePage,validData);
        if("refresh_type_by_delete".equals(refreshType)) {
            notifyCheckChanged();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }
    public void onMarkReadFailed(){
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }
    /**
     * The code and hasNext arguments are not used here. The empty view is updated anyway so the
     * list's visibility matches whatever data remains.
     */
    public void onDeleteFailed(int code,int hasNext){
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        updateEmptyView();
    }
    public void onDeleteBatchFailed(){
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }
    public void refreshByDelete(String refreshKey){
        // This tag is the same string that onDeleteRefreshComplete checks, so the reload that
        // follows a deletion ends with the delete success handling.
        mPresenter.refreshByType("refresh_type_by_delete", refreshKey);
    }
    public void onCheckedDeleteFailed(){
        adapter.notifyDataSetChanged();
        updateEmptyView();
        notifyCheckChanged();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }
    public void onLoadMoreFailed(Exception e){
        LOG.D(TAG,getClass().getSimpleName()+"onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        // State 3 stops scroll paging, so loading resumes only when the footer click handler
        // receives event 3.
        footerView.setFooterState(3);
    }
    public void onAllMarkedRead(){
        APP.hideProgressDialog();
        // Writes is_read 1 straight into each presenter map so the adapter shows every row as read
        // without a reload.
        for (int i = 0; i < mPresenter.messages.size(); i++) {
            mPresenter.messages.get(i).put("is_read", 1);
        }
        adapter.notifyDataSetChanged();
        //全部标识已读完成后让未读数目为0
        mPresenter.setNewCount(0);
        updateMsgCountState();
    }
    public void onRefreshFailed(Exception e){
        LOG.D(TAG,getClass().getSimpleName()+"onRefreshFailed");
        swipeRefreshLayout.setRefreshing(false);
        updateEmptyView();
        // Only a JSONCodeException with code 50000 opens login. The callback calls lazyLoad again
        // after login, and every other error only shows a toast.
        if (e instanceof JSONCodeException && ((JSONCodeException) e).mCode == 50000) {
            LoginLauncher.startLoginWithCallback(getActivity(),
                    new Runnable() {
                        public void run() {
                            mPresenter.lazyLoad();
                        }
                    });
        } else {
            APP.showToast(APP.getString(R.string.message_refresh_fail));
        }
    }
    public void onItemDeleted(int index,int code){
        APP.hideProgressDialog();
        // The size is read before the null check. The checks after it ignore empty lists and
        // indexes past the end, for example index 5 in a 5-item list.
        int length = mPresenter.messages.size();
        MessageBasePresenter presenter = mPresenter;
        if (null == presenter.messages || length <= 0){
            return;
        }
        if (index >= length) {
            return;
        }
        Map<String, Object> item = presenter.messages.remove(index);
        adapter.notifyDataSetChanged();
        // The is_read value is unboxed from the removed map. Removing an unread item lowers the
        // new count by one, for example from 3 to 2, while removing a read item leaves it
        // unchanged.
        int isReadState = (Integer) item.get("is_read");
        if (isReadState == 0){ // 1代表读过,0代表未读
            int unreadMessage = mPresenter.getNewCount() - 1;
            mPresenter.setNewCount(unreadMessage);
        }
        updateEmptyView();
    }
    public void onItemReadChanged(int index,int newReadState){//1代表已读
        MessageBasePresenter presenter = mPresenter;
        if (null == presenter.messages || index >= presenter.messages.size() || index < 0){
            return;
        }
        Map<String, Object> item = mPresenter.messages.get(index);
        int isReadState = (Integer) item.get("is_read");
        // Only a change from 0 to 1 lowers the count, so marking an already read item again does
        // not decrement it twice.
        if (isReadState == 0 && newReadState == 1){
            int unreadMessage = mPresenter.getNewCount() - 1;
            mPresenter.setNewCount(unreadMessage);
            updateMsgCountState();
        }
        item.put("is_read", newReadState);
        // invalidateViews redraws the visible rows from the modified map without a full
        // notifyDataSetChanged. It is posted to run on the list's UI queue.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.invalidateViews();
            }
        });
        // Sets the message center's number for this list type to 0 on every call, whatever the
        // read state was before.
        MsgCenterManager.getInstance().setMsgNumForType(0, getListType());
    }

    /**
     * 打开编辑菜单
     * @param parent	被点击的数据视图，一般指ListView
     * @param view	被点击的视图
     * @param index	被点击项的序号
     * @param id	被点击项的ID
     */
    public void showItemDeleteMenu(final AdapterView<?> parent, final View view, final int index, long id) {
        // ArrayMap keeps the keys 0 and 1 in order, and the dialog's click switch matches these
        // keys.
        Map<Integer, String> menuItem = new ArrayMap<Integer, String>();
        menuItem.put(0, APP.getString(R.string.message_delete));
        menuItem.put(1, APP.getString(R.string.message_cancel));
        mListDialogHelper = new ListDialogHelper(view.getContext(), menuItem);
        OnZYItemClickListener onItemClick = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                // Passes the list index of the pressed message, not the menu row position, to the
                // dialog helper.
                mListDialogHelper.updateView(index);
                switch ((int) id) {// 位置
                    case 0:
                        APP.showDialog(APP.getString(R.string.delete_message), APP.getString(R.string.message_delete_tip), new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int what, Object msg) {
                                switch (what) {
                                    case 1:
                                        return;
                                    // The message id is read from the presenter's list only when
                                    // the event arrives, so the index must still point to the same
                                    // message at that time.
                                    case 11:
                                        int id = (Integer) mPresenter.messages.get(index).get("id");
                                        mPresenter.deleteOne(getListType(), index, id);
                                        break;
                                }
                            }
                        }, null);
                        break;
                    case 1:
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), onItemClick).show();
    }
    public void onDeleteSuccess(String refreshType,Object objComplete){
        APP.hideProgressDialog();
        // The local list is cleared only if the adapter still has rows. The count is reset and the
        // empty view is updated either way.
        if(adapter.getCount()>0){
            mPresenter.messages.clear();
        }
        adapter.notifyDataSetChanged();
        //清空完成后让未读数目为0
        mPresenter.setNewCount(0);
        updateEmptyView();
    }


    /**
     * 标识已读
     */
    public void markAllAsRead() {
        // The dialog is hidden by onAllMarkedRead on success or by onMarkReadFailed on failure.
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead(getListType());
    }
    /**
     * 更新消息相关信息
     */
    public void updateMsgCountState() {
        // Reports unread only when the new count is positive and the adapter has rows. For
        // example, a count of 2 with an empty adapter reports false.
        if (mPresenter.getNewCount() > 0 && !adapter.isEmpty()){
            if(null != msgCountListener){
                msgCountListener.onMsgCountChanged(true);
            }
        }else{
            if(null != msgCountListener){
                msgCountListener.onMsgCountChanged(false);
            }
        }
    }

    /** The unread count came back from the server. */
    public void onReloaded() {
        updateMsgCountState();
    }

    /** The unread count was reset. */
    public void onSelectionChanged() {
        updateMsgCountState();
    }

    /**
     * 获取消息的数据数目
     * @return	消息数目
     */
    public int getDataCount() {

        return mPresenter.messages.size();
    }

    /**
     * 获取信息总数
     * @return	消息总数
     */
    public int getMessageTotalCount(){
        // Returns the presenter's unread count, not the size of the loaded list. The loaded size
        // comes from getDataCount.
        return mPresenter.getUnreadCount();
    }

    /**
     * 设置刷新状态(具体下拉刷新)
     * @param state	true:正在刷新状态，false:列表显示状态
     */
    public boolean setRefreshingState(boolean state) {
        // Returns false, and does nothing, when the fragment's view has not been created yet.
        if (swipeRefreshLayout != null) {
            if (state){
                swipeRefreshLayout.setRefreshing(true);
            }else{
                swipeRefreshLayout.setRefreshing(false);
            }
            return true;
        }
        return false;
    }
    /**
     * 获取是否处于编辑状态的标记位
     * @return	true：处于编辑状态，false:非编辑状态
     */
    public boolean isEditStatus(){
        return editStatus;
    }

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    // 设置是否是编辑状态
    public void setEditStatus(boolean isEdit) {
        // Repeated calls with the same value return early, so the footer is never added or removed
        // twice.
        if (this.editStatus == isEdit){
            return;
        }
        this.editStatus = isEdit;
        adapter.setSelectMode(isEdit);
        if (isEdit) {
            // Pull-to-refresh is disabled while editing so that a reload cannot replace the rows
            // during a selection.
            swipeRefreshLayout.setEnabled(false);
            adapter.setOnItemCheckListener(new MessageAdapter.OnItemCheckListener() {
                @Override
                public void onItemCheck(int position) {
                    mPresenter.toggleSelected(position);
                    notifyCheckChanged();
                }
            });
            // Removing the footer also hides the paging row, and onScroll already skips paging in
            // edit mode.
            listView.removeFooterView(footerView);
        } else {
            swipeRefreshLayout.setEnabled(true);
            adapter.setOnItemCheckListener(null);
            listView.addFooterView(footerView);
            // Leaving edit mode deselects everything and calls notifyCheckChanged, so the count
            // listener sees zero selected.
            resetSelection();
        }
        //更新相关的消息状态
        updateMsgCountState();
    }
    //设置长按回调函数
    public void setOnLongClickListener(OnLongClickListener onLongClick){
        longClickListener = onLongClick;
    }

    /**
     * 设置有新消息时或者消息未读状态改变的回调函数
     * @param msgCountState	各种状态变化时调用
     */
    public void setOnMsgCountChanged(OnMsgCountChangedListener msgCountState){
        msgCountListener = msgCountState;
    }
    //下列的函数均为对应Fragment的必须的函数，由子类必须重写，定义包括视图项目在内的上下文参数
    public abstract MessageAdapter getListAdapter();
    /**
     * Subclasses must provide a page size, a page title and the list type string. This class
     * passes the list type to the presenter calls that depend on it.
     */
    public abstract int getPageSize();
    public abstract String getPageTitle();
    public abstract String getListType();
}
