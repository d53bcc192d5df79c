/*
 * Shows the signed-in user's own book lists and saved book lists as two swipeable pages, each with
 * pull-to-refresh, paging that loads on scroll and long-press removal. Each page has its own start
 * offset, page size, total, item list and load flags, and most flows read or change them: loadList
 * sends a signed POST, ListResponseListener receives the reply, parseListResponse fills the list
 * and then posts view updates through getHandler(). A refresh generation counter per tab makes
 * replies to superseded requests be ignored. Deletions go through confirmDelete, then
 * deleteBookList, then a BookListCallback that trims both the adapter copy and the backing list.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookListNavigator;
import app.core.NetCallback;

/**
 * The activity is its own ViewPager, tab and SwipeRefreshLayout listener. One onRefresh serves
 * both pages and picks the tab by the pager's current item.
 */
public class ActivityMyBookList extends ActivityBase implements ViewPager.OnPageChangeListener, SlidingTabStrip.OnTabClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * 我创建的
     */
    private static final int TYPE_CREATED = 1;
    /**
     * 我收藏的
     */
    private static final int TYPE_COLLECTED = 2;
    /**
     * Static, so other screens can set it. When it is true at onResume, the saved page reloads
     * from its first item and the flag is cleared.
     */
    public static boolean sNeedRefresh = false;
    /**
     * Page 0 holds the created lists and page 1 the saved lists. onRefresh and setCurrentTab rely
     * on this order.
     */
    private ZYViewPager viewPager;
    private SlidingTabStrip tabStrip;
    private BookListPagerAdapter pagerAdapter;
    private View headerLayout;
    private View collectNoNetView;
    private SwipeRefreshLayout collectRefreshLayout;
    /**
     * Backing list for the saved page. A first-page response clears it, later pages append to it,
     * and the adapter is given a shallow copy of it.
     */
    private ArrayList<BookListChannelItemBean> collectList = new ArrayList<>();
    private View collectEmptyView;
    private ListView collectListView;
    private BookListAdapter collectAdapter;
    private View collectFooter;
    /**
     * 1-based item offset of the next saved page to request. It grows by collectSize after each
     * parsed page and shrinks by one per deleted item.
     */
    private int collectStart = 1;
    private int collectSize = 10;
    /**
     * Total count reported by the server for the saved page. Against collectStart, it decides
     * whether more pages remain.
     */
    private int collectTotal = 0;
    private TextView collectLoadMoreText;
    private View collectLoadMoreProgress;
    /**
     * True when the next scroll to the bottom, or a footer tap, should fetch another saved page.
     * loadMoreIfNeeded clears it before loading, so one bottom reach sends at most one request.
     */
    private boolean collectLoading = false;
    private View createNoNetView;
    private View createEmptyView;
    private ListView createListView;
    private SwipeRefreshLayout createRefreshLayout;
    private BookListAdapter createAdapter;
    private ArrayList<BookListChannelItemBean> createList = new ArrayList<>();
    /**
     * Created-page offset, with the same paging rules as collectStart: starts at 1 and grows by
     * createSize per parsed page.
     */
    private int createStart = 1;
    private int createSize = 10;
    private int createTotal = 0;
    private View createFooter;
    private TextView createLoadMoreText;
    private View createLoadMoreProgress;
    /**
     * Created-page counterpart of collectLoading. It is set when more pages remain and consumed by
     * loadMoreIfNeeded.
     */
    private boolean createLoadPending = false;
    /**
     * Row position of the last opened list. onActivityResult uses it to find the item to patch
     * with returned counts.
     */
    private int clickedPosition;

    /**
     * Set when the create menu item is used, or from the detail screens' static flags. onResume
     * then reloads the created page from its start.
     */
    private boolean resumeRefresh = false;
    /**
     * Set in onActivityResult when a returned favourite count differs from the stored one.
     */
    private boolean dataChanged = false;

    /**
     * In-flight guards: false from the moment loadList sends a request until its listener receives
     * any event, or until a pull-to-refresh supersedes that request.
     */
    private boolean createCanLoad = true;
    /**
     * Saved-page guard, with the same rules as createCanLoad.
     */
    private boolean collectCanLoad = true;
    /**
     * Bumped by each created-page pull-to-refresh. A ListResponseListener whose captured value no
     * longer matches drops its events.
     */
    private int createRefreshGen = 0;
    /**
     * Bumped by each saved-page pull-to-refresh, with the same role as createRefreshGen.
     */
    private int collectRefreshGen = 0;
    private int lastTabType = TYPE_COLLECTED;
    /**
     * 1 for the created page and 2 for the saved page, matching TYPE_CREATED and TYPE_COLLECTED.
     * reportClickEvent subtracts one to get the tab position.
     */
    private int currentTab = 1;
    private PlayTrendsView playTrendsView;
    /**
     * True while the user drags the pager. onPageSelected uses it to report whether the tab
     * changed by sliding or by a tap.
     */
    private boolean pageSliding = false;

    /**
     * Sets the title and the create menu, and adds a PlayTrendsView to the toolbar. The view is
     * sized from dimension resources and registered with AudioPlayEntryUtils.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.my_booklist_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_create);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Set before leaving, so the created page reloads in onResume when the user
                // returns from the creator.
                resumeRefresh = true;
                Intent intent = new Intent(ActivityMyBookList.this, ActivityBookListCreater.class);
                intent.putExtra("CreateType", 0);//创建书单
                startActivityForResult(intent, 0x1108);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);

                ArrayMap<String, String> args = new ArrayMap<String, String>();
                args.put("page_type", "booklist");
                args.put("cli_res_type", "add");
                BEvent.clickEvent(args, true, null);
                return true;
            }
        });

        // 播放控件初始化
        playTrendsView = new PlayTrendsView(this);
        // The three dimensions are passed in the order length, item padding, item width.
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long)
                , getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad)
                , getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * The exit animation is applied after super.finish() so it replaces the default transition for
     * this close.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Builds one analytics record for a click on this screen. The block name is the label of the
     * current tab, and the given type goes into the ext map under "type".
     */
    private void reportClickEvent(String cli_res_type, String cli_res_id, String cli_res_name, int cli_res_pos, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "booklist";
        data.cli_res_type = cli_res_type;
        data.cli_res_id = cli_res_id;
        data.cli_res_name = cli_res_name;
        data.cli_res_pos = String.valueOf(cli_res_pos);
        data.block_type = "tab";
        data.block_name = getTabName(currentTab - 1);

        SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("type", type);
        data.ext = map;

        Util.clickEvent(data);
    }

    /**
     * Inflates the saved page, wires its retry, refresh, scroll paging and footer, and starts its
     * first load. initViews needs the returned view for pager slot 1.
     */
    private View getCollectView() {
        final View view = View.inflate(this, R.layout.my_booklist_item, null);
        collectNoNetView = view.findViewById(R.id.booklist_channel_no_net);
        collectNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When getNetType returns -1, only a toast is shown. Otherwise loadList(2) tries
                // again, and the in-flight guard stops it if a request is still open.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadList(2);
                }
            }
        });
        ImageView ivNo = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
        TextView tvNo = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
        ivNo.setImageResource(R.drawable.default_pic_no_data);
        tvNo.setText(getResources().getString(R.string.my_booklist_find));

        collectRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        collectRefreshLayout.setOnRefreshListener(this);
        collectRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        // The spinner shows at once because this method ends by sending the first request. The
        // parsed reply or the error branch turns it off.
        collectRefreshLayout.setRefreshing(true);

        collectListView = (ListView) view.findViewById(R.id.my_booklist_listview);
        collectListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // First visible plus visible count equals total only when the last row, the footer
                // included, is on screen. For example: 5 + 8 == 13.
                if (i + i1 == i2) {
                    loadMoreIfNeeded(2);
                }
            }
        });
        // Type 2 makes rows show the favourite time and apply the saved-page click rules.
        collectAdapter = new BookListAdapter(2);
        collectEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
        collectEmptyView.setVisibility(View.GONE);
        collectFooter = View.inflate(this, R.layout.booklist_channel_footerview, null);
        // The progress view's background is cast to AnimationDrawable and started here, so the
        // layout must give it an animation-list background.
        collectLoadMoreProgress = collectFooter.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) collectLoadMoreProgress.getBackground()).start();
        collectLoadMoreText = (TextView) collectFooter.findViewById(R.id.load_more_text);
        collectFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The footer is clickable only after an error branch enables it. A tap disables it
                // again, shows the working text and re-arms collectLoading, so loadMoreIfNeeded
                // sends the request.
                collectFooter.setEnabled(false);
                collectLoadMoreProgress.setVisibility(View.VISIBLE);
                collectLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                collectLoading = true;
                loadMoreIfNeeded(2);
            }
        });
        // Disabled until a failed load, so normal taps on the footer do nothing.
        collectFooter.setEnabled(false);
        collectListView.addFooterView(collectFooter);
        collectListView.setAdapter(collectAdapter);
        // The adapter and footer are attached before the request goes out, so the reply always has
        // views to update.
        loadList(2);
        return view;
    }

    /**
     * Builds the created page with the same wiring as getCollectView, using the type 1 fields and
     * its own empty text.
     */
    private View getCreateListView() {
        View view = View.inflate(this, R.layout.my_booklist_item, null);
        createNoNetView = view.findViewById(R.id.booklist_channel_no_net);
        createNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadList(1);
                }
            }
        });
        createEmptyView = view.findViewById(R.id.my_booklist_item_no_ll);
        ImageView ivNo = (ImageView) view.findViewById(R.id.my_booklist_item_no_iv);
        TextView tvNo = (TextView) view.findViewById(R.id.my_booklist_item_no_tv);
        ivNo.setImageResource(R.drawable.default_pic_no_data);
        tvNo.setText(getResources().getString(R.string.my_booklist_no_book));
        createListView = (ListView) view.findViewById(R.id.my_booklist_listview);
        createRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        createRefreshLayout.setOnRefreshListener(this);
        createRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        createRefreshLayout.setRefreshing(true);

        // The scroll listener is passed through APP.setPauseOnScrollListener, unlike the saved
        // page, but the bottom check is the same.
        APP.setPauseOnScrollListener(createListView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the bottom only loads when createLoadPending was set by a parsed page
                // that left more to fetch.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMoreIfNeeded(1);
                }
            }
        });
        createAdapter = new BookListAdapter(1);
        createEmptyView.setVisibility(View.GONE);
        createFooter = View.inflate(this, R.layout.booklist_channel_footerview, null);
        createLoadMoreProgress = createFooter.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) createLoadMoreProgress.getBackground()).start();
        createLoadMoreText = (TextView) createFooter.findViewById(R.id.load_more_text);
        createFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFooter.setEnabled(false);
                createLoadMoreProgress.setVisibility(View.VISIBLE);
                createLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                createLoadPending = true;
                loadMoreIfNeeded(1);
            }
        });
        createFooter.setEnabled(false);
        createListView.addFooterView(createFooter);
        createListView.setAdapter(createAdapter);
        // The first created-page request is sent while the page is being built, before the pager
        // has an adapter.
        loadList(1);
        return view;

    }

    /**
     * Builds both pages, which also starts both first loads, then attaches them to the pager and
     * strip. The header background comes from the current theme.
     */
    private void initViews() {
        tabStrip = (SlidingTabStrip) findViewById(R.id.my_booklist_strip);
        viewPager = (ZYViewPager) findViewById(R.id.my_booklist_view_pager);
        headerLayout = findViewById(R.id.ll_header);
        List<View> views = new ArrayList<>();
        // The created view is added first so it lands at pager position 0.
        View createView = getCreateListView();
        View collectView = getCollectView();
        views.add(createView);
        views.add(collectView);
        pagerAdapter = new BookListPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        // The strip takes the pager and forwards page and tab events to this activity through the
        // delegate listeners.
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegatePageListener(this);
        tabStrip.setDelegateTabClickListener(this);

        headerLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    /**
     * Sends one signed list request for the given type: 1 for created, 2 for saved. It returns
     * early while that type's previous request is still unanswered.
     */
    private void loadList(int type) {
        // The listener is built before the guard check and captures the tab's refresh generation
        // now. A refresh bumps the generation afterwards, so this request's replies are then
        // ignored.
        NetCallback listResponseListener = new ListResponseListener(type);
        HttpsClient httpChannel = new HttpsClient(listResponseListener);
        String url = "";
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        if (type == TYPE_COLLECTED) {
            // The guard is checked before anything is sent and cleared to false just after. It
            // opens again when the listener gets any event for the current generation, or in
            // onRefresh.
            if (!collectCanLoad) return;
            url = URL.URL_BOOKLIST_COLLECT_LIST;
            params.put("start", String.valueOf(collectStart));
            params.put("size", String.valueOf(collectSize));
            // start and size carry the current offset. For example, start 11 and size 10 ask for
            // the second page of ten.
            collectCanLoad = false;
        } else if (type == TYPE_CREATED) {
            if (!createCanLoad) return;
            url = URL.URL_BOOKLIST_MY_LIST;
            params.put("start", String.valueOf(createStart));
            params.put("size", String.valueOf(createSize));
            createCanLoad = false;
        }

        // Any type other than 1 or 2 leaves url empty, so no request is sent and no guard changes.
        if (!TextUtils.isEmpty(url)) {
            // The map already holds every parameter when it is passed to signParamsWithHash.
            AccountLoginBase.signParamsWithHash(params);
            httpChannel.postFormResolved(URL.appendURLParamNoSign(url), params);
        }
    }

    /**
     * @param type：删除类型，1创建的列表，2是收藏的列表
     * @param id：书单
     * @Description:删除书单列表时调用
     */
    private void deleteBookList(final int type, String id, final BookListCallback callback) {
        // With getNetType at -1, a toast is shown and neither the dialog nor the request is
        // started, and the callback is not called.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // The callback may run off the UI thread. It only hides the dialog and calls the
        // BookListCallback, and onSuccess posts its own view changes.
        NetCallback netCallback = new NetCallback() {
            @Override
            public void onResult(int netType, Object objData) {
                switch (netType) {
                    // Event 5 carries the body as a String. The dialog is hidden first so it
                    // closes whatever the result.
                    case 5: {
                        APP.hideProgressDialog();
                        // A null body returns after hiding the dialog, without calling either
                        // callback method.
                        if (objData == null) return;
                        String body = (String) objData;
                        JSONObject json = null;
                        try {
                            json = new JSONObject(body);
                            String msg = json.optString("msg");
                            // Only a "msg" equal to OK, in any case, counts as success. A missing
                            // msg, another value or a JSON parse exception all go to onFailure.
                            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("OK")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                            callback.onFailure();
                        }
                    }
                    break;
                    // Event 0 also hides the dialog and reports failure. Other events are ignored
                    // and leave the dialog showing.
                    case 0: {
                        APP.hideProgressDialog();
                        callback.onFailure();
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        HttpsClient channel = new HttpsClient(netCallback);
        // The dialog text depends on the type: deleting for created lists, cancelling the save for
        // saved lists. Its cancel listener does nothing.
        APP.showProgressDialog(APP.getString(type == TYPE_CREATED ? R.string.booklist_delete_ing : R.string.booklist_collect_cancel_ing), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object objData) {
            }
        }, null);
        String url = null;
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("user_name", Account.getInstance().getUserName());
        params.put("booklist_id", id);
        if (type == TYPE_COLLECTED) {
            url = URL.URL_BOOKLIST_DELETE_COLLECT;
        } else if (type == TYPE_CREATED) {
            url = URL.URL_BOOKLIST_DELETE_MY;
        }
        // A type other than 1 or 2 leaves url null, so nothing is sent while the progress dialog
        // stays open.
        if (!TextUtils.isEmpty(url)) {
            AccountLoginBase.signParamsWithHash(params);
            channel.postFormResolved(URL.appendURLParamNoSign(url), params);
        }
    }

    /**
     * @param type：删除类型，1创建的列表，2是收藏的列表
     * @param id:删除项id
     * @param name:删除项name
     * @param pos:删除项position
     * @Description:二次确认删除，或取消收藏
     */
    private void confirmDelete(final int type, final String id, final String name, final int pos, final BookListCallback callback) {
        // The title and message both switch on type, so one dialog serves both delete and unsave.
        APP.showDialog(
                APP.getString(type == TYPE_CREATED ? R.string.remove_book_list : R.string.booklist_collect_cancel),
                APP.getString(type == TYPE_CREATED ? R.string.booklist_channel_delete_toast : R.string.booklist_channel_collect_cancel_toast),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object objData) {
                        // Event code 1 returns at once. Code 11 counts as confirmation, and any
                        // other code does nothing.
                        if (eventCode == 1) {
                            return;
                        }
                        // On confirmation the request is sent and a "delete" click is reported.
                        // The report does not wait for the server result.
                        boolean positive = eventCode == 11;
                        if (positive) {
                            deleteBookList(type, id, callback);
                            reportClickEvent("delete", id, name, pos, "");
                        }
                    }
                },
                null
        );
    }

    /**
     * Parses one page for the given type into its backing list, then posts the view update.
     * Parsing and list changes happen in the calling thread, and only view work goes through
     * getHandler().
     */
    private void parseListResponse(String data, final int type) {
        JSONObject json = null;
        try {
            json = new JSONObject(data);
            // optJSONObject returns null when "body" is missing, so the next line throws. The
            // catch block then shows the error footer instead of the list.
            JSONObject bodyJson = json.optJSONObject("body");
            JSONArray booklistsArray = bodyJson.optJSONArray("book_lists");
            if (type == TYPE_COLLECTED) {
                collectTotal = bodyJson.optInt("total");
                // For example, total 3 with collectStart 1 and an empty array makes total 0, so
                // the empty view shows below instead of an endless footer.
                if (collectTotal > 0 && collectStart == 1 && booklistsArray.length() == 0) {
                    //第一页没有数据时，总数按0处理
                    collectTotal = 0;
                }
                // Only a first-page reply replaces the list, which is what a refresh or a reload
                // in onResume relies on. Any later page appends.
                if (collectStart == 1) {
                    collectList.clear();
                }

            } else if (type == TYPE_CREATED) {
                createTotal = bodyJson.optInt("total");
                if (createStart == 1) {
                    createList.clear();
                }
            }

            // Each entry is mapped into a BookListChannelItemBean. Missing keys give opt defaults:
            // 0 for counts and an empty string for text.
            for (int i = 0; i < booklistsArray.length(); i++) {
                JSONObject favInfo = booklistsArray.optJSONObject(i);
                // BookListChannelItemBean is a general item type whose fields hold book list data here, and the
                // adapter reads them back with the same mapping. type "2" shows the 求书单 icon,
                // chapterId holds is_public and coverUrl the cover; createTime is the
                // creation time and favoriteTime the favourite time. favCount, likeCount and commentCount are the
                // favourite, like and comment counts.
                BookListChannelItemBean item = new BookListChannelItemBean();
                //book count
                item.bookCount = favInfo.optInt("count");
                //update_time
                item.updateTime = favInfo.optString("update_time");
                //description
                item.listDescription = favInfo.optString("description");
                //creator
                item.createdBy = favInfo.optString("create_by");
                //favNo
                item.favCount = favInfo.optInt("fav_num");
                //booklist_name
                item.listName = favInfo.optString("name");
                //booklist_id
                item.id = favInfo.optString("id");
                //doLike
                item.likeCount = favInfo.optInt("like");
                //reviewNo
                item.commentCount = favInfo.optInt("comment_num");
                //cover
                item.coverUrl = favInfo.optString("cover");
                //booklist_type
                item.type = favInfo.optString("type");
                //CreateTime
                item.createTime = favInfo.optString("create_time");
                //collectTime
                item.favoriteTime = favInfo.optString("favorite_time");
                //isPublic
                item.chapterId = favInfo.optString("is_public");

                // Items are appended to the backing list. The adapter only sees them after setList
                // runs in the posted block.
                if (type == TYPE_COLLECTED) {
                    collectList.add(item);
                } else if (type == TYPE_CREATED) {
                    createList.add(item);
                }
            }
            // The view changes are posted to the activity handler so they run on its looper, after
            // the list has been filled.
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (type == TYPE_COLLECTED) {
                        collectRefreshLayout.setRefreshing(false);
                        // Advances the offset past the page just parsed. With size 10, start goes
                        // 1, 11, 21 and so on, even when fewer than ten items came back.
                        collectStart += collectSize;
                        if (collectTotal <= 0) {
                            collectEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            collectEmptyView.setVisibility(View.GONE);
                        }
                        // More remain while the next start does not pass the total. With total 25,
                        // starts 11 and 21 keep paging, and start 31 shows END.
                        if (collectStart <= collectTotal) {
                            collectLoading = true;
                            collectLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                            collectLoadMoreProgress.setVisibility(View.VISIBLE);
                        } else {
                            collectLoading = false;
                            collectLoadMoreText.setText("END");
                            collectLoadMoreProgress.setVisibility(View.GONE);
                            collectFooter.setOnClickListener(null);
                            // When the whole list fits in one page, for example total 8 with size
                            // 10, the footer is removed instead of showing END.
                            if (collectTotal <= collectSize) {
                                collectListView.removeFooterView(collectFooter);
                            }
                        }
                        collectNoNetView.setVisibility(View.INVISIBLE);
                        collectRefreshLayout.setVisibility(View.VISIBLE);
                        if (collectAdapter != null) {
                            collectAdapter.setList(collectList);
                        }
                    } else if (type == TYPE_CREATED) {
                        createRefreshLayout.setRefreshing(false);
                        createStart += createSize;
                        if (createTotal <= 0) {
                            createEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            createEmptyView.setVisibility(View.GONE);
                        }
                        // The created branch hides the retry view before the paging check.
                        // Otherwise it follows the same paging rules as the saved branch.
                        createNoNetView.setVisibility(View.INVISIBLE);
                        createRefreshLayout.setVisibility(View.VISIBLE);
                        if (createStart <= createTotal) {
                            createLoadPending = true;
                            createLoadMoreText.setText(getResources().getString(R.string.dealing_tip));
                            createLoadMoreProgress.setVisibility(View.VISIBLE);
                        } else {
                            createLoadPending = false;
                            createLoadMoreText.setText("END");
                            createLoadMoreProgress.setVisibility(View.GONE);
                            createFooter.setOnClickListener(null);
                            if (createTotal <= createSize) {
                                createListView.removeFooterView(createFooter);
                            }
                        }

                        if (createAdapter != null) {
                            createAdapter.setList(createList);
                            // createStart minus createSize equals 1 only right after the first
                            // page. For example, 11 − 10 = 1. Only then does the list jump back to
                            // the top.
                            if ((createStart - createSize) == 1) {
                                createListView.setSelection(0);
                            }
                        }
                    }
                }
            });
        } catch (final Exception e) {
            // On any parse failure the footer becomes tappable with the error text. collectLoading
            // or createLoadPending is cleared, so scrolling alone will not retry, and the offset
            // is not advanced.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (type == TYPE_COLLECTED) {
                        collectFooter.setEnabled(true);
                        collectLoading = false;
                        collectLoadMoreProgress.setVisibility(View.GONE);
                        collectLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                    } else if (type == TYPE_CREATED) {
                        createFooter.setEnabled(true);
                        createLoadPending = false;
                        createLoadMoreProgress.setVisibility(View.GONE);
                        createLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                    }
                }
            });
            LOG.e(e);
        }
    }

    /**
     * Sends the next page only if the pending flag was set. The flag is cleared first, so repeated
     * scroll callbacks at the bottom send one request.
     */
    public void loadMoreIfNeeded(int type) {
        if (type == TYPE_COLLECTED) {
            if (collectLoading) {
                collectLoading = false;
                loadList(type);
            }
        } else if (type == TYPE_CREATED) {
            if (createLoadPending) {
                createLoadPending = false;
                loadList(type);
            }
        }
    }

    /**
     * Maps pager position 0 to 1 (created) and any other position to 2 (saved), in the same
     * numbering as the TYPE constants.
     */
    public void setCurrentTab(int position) {
        this.currentTab = position == 0 ? 1 : 2;
        lastTabType = TYPE_COLLECTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4353 with result data is handled. The extras default to -1, which
        // means "no value returned".
        if (requestCode == 4353 && data != null) {
            int favNo = data.getIntExtra("collect", -1);
            int doLikeNum = data.getIntExtra("doLike", -1);
            // The item is looked up by clickedPosition in the list of the current tab. The size
            // check skips the update if that position no longer exists.
            if (currentTab == 2 && collectList != null && collectList.size() > clickedPosition) {
                BookListChannelItemBean item = collectList.get(clickedPosition);
                if (item != null && collectAdapter != null) {
                    // Only a real change to the favourite count sets dataChanged. The like count
                    // is copied whenever it is present.
                    if (favNo != -1 && item.favCount != favNo) {
                        item.favCount = favNo;
                        dataChanged = true;
                    }
                    if (doLikeNum != -1) {
                        item.likeCount = doLikeNum;
                    }
                    collectAdapter.setList(collectList);
                }
            }
            if (currentTab == 1 && createList != null && createList.size() > clickedPosition) {
                BookListChannelItemBean itemCreate = createList.get(clickedPosition);
                if (itemCreate != null && createAdapter != null) {
                    if (favNo != -1 && itemCreate.favCount != favNo) {
                        itemCreate.favCount = favNo;
                        dataChanged = true;
                    }
                    if (doLikeNum != -1) {
                        itemCreate.likeCount = doLikeNum;
                    }
                    createAdapter.setList(createList);
                }
            }
        }
    }

    /**
     * Views, and with them both first list requests, are set up right after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_booklist);
        initViews();
    }

    /**
     * Tracks whether a drag is under way. Only the idle and dragging states change the flag, and
     * settling leaves it as it was.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                pageSliding = false;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                pageSliding = true;
                break;
        }
    }

    /**
     * Updates currentTab, then reports the tab change. The try block keeps an analytics exception
     * from reaching the pager callback.
     */
    @Override
    public void onPageSelected(int position) {
        setCurrentTab(position);
        try {
            EventMapData data = new EventMapData();
            data.page_type = "booklist";
            data.cli_res_type = "tab";
            data.cli_res_name = getTabName(position);

            SimpleArrayMap<String, String> map = new ArrayMap<String, String>();
            // "slide" when the change followed a drag, "click" otherwise.
            map.put("type", pageSliding ? "slide" : "click");
            data.ext = map;

            Util.clickEvent(data);
        } catch (Throwable e) {

        }
    }

    /**
     * Tab taps need no extra work here, because the strip itself switches the pager page.
     */
    @Override
    public void onTabClick(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Pull-to-refresh on either page restarts that page from offset 1. Bumping the generation
     * makes any reply still coming for the old request be ignored.
     */
    @Override
    public void onRefresh() {
        if (viewPager.getCurrentItem() == 0) {
            createStart = 1;
            createRefreshGen++;
            // The guard is reopened on purpose. The superseded request would otherwise keep it
            // closed, and its late reply is now dropped by the generation check.
            createCanLoad = true;
            createRefreshLayout.setRefreshing(true);
            loadList(1);
        } else {
            collectStart = 1;
            collectRefreshGen++;
            collectCanLoad = true;
            collectRefreshLayout.setRefreshing(true);
            loadList(2);
        }
    }

    /**
     * Moves the detail screens' static change flags into resumeRefresh and clears them, then
     * reloads whichever pages were marked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ActivityDetailEdit.dataChanged || BookListDetailFragment.needRefreshOnReturn) {
            resumeRefresh = true;
            ActivityDetailEdit.dataChanged = false;
            BookListDetailFragment.needRefreshOnReturn = false;
        }
        if (resumeRefresh) { // a list made, edited or changed: the created tab reloads from its first page
            resumeRefresh = false;
            // The created page restarts at offset 1, so the parsed reply replaces the list. The
            // refresh generation is not bumped here, and if a created-page request is still in
            // flight loadList returns without sending.
            createStart = 1;
            loadList(TYPE_CREATED);
        }
        if (sNeedRefresh) { // a list saved or unsaved on its page: the saved tab reloads
            sNeedRefresh = false;
            collectStart = 1;
            loadList(TYPE_COLLECTED);
        }
    }

    /**
     * The header background is taken again from ThemeUtil so it follows the new day or night
     * theme.
     */
    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        headerLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    /**
     * Labels for the pager titles and analytics: 0 for the created page and 1 for the saved page.
     * Any other position gives an empty string.
     */
    public String getTabName(int position) {
        switch (position) {
            case 0:
                return "已创建";
            case 1:
                return "已收藏";
            default:
                return "";
        }
    }

    /**
     * Serves a fixed list of pre-built page views. Each view is added to the container when the
     * page is created and removed when it is destroyed, so the same view objects are reused.
     */
    public class BookListPagerAdapter extends PagerAdapter {
        private List<View> pages;

        public BookListPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view for this position, which is the same object instantiateItem
            // returned.
            container.removeView(pages.get(position));
        }

        public void setPages(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return null == pages ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabName(position);
        }

        /**
         * Returns the view itself as the page key, which is why isViewFromObject compares with ==.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        /**
         * POSITION_NONE tells the pager to rebuild every page on notifyDataSetChanged, for example
         * after setPages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Result of a delete or unsave request. It may be called off the UI thread, so view work in it
     * must be posted.
     */
    public interface BookListCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Reply handler for one loadList call. It remembers its tab type and the refresh generation in
     * effect when it was built.
     */
    class ListResponseListener implements NetCallback {
        int type = -1;
        int gen;

        public ListResponseListener(int type) {
            this.type = type;
            // Captures the generation of its own tab. Type 1 reads createRefreshGen, and any type
            // other than 2 does too.
            this.gen = type == TYPE_COLLECTED ? collectRefreshGen : createRefreshGen;
        }

        @Override
        public void onResult(int netType, Object objData) {
            // Events for a request superseded by a pull-to-refresh are ignored. Otherwise the
            // in-flight guard is released for every event this listener gets, before the event
            // type is checked. Events other than 5 and 0 therefore also allow the next loadList
            // call.
            if (gen != (type == TYPE_COLLECTED ? collectRefreshGen : createRefreshGen)) return;
            // The guard reopens before the event type is checked, so even a null body lets the
            // next loadList through.
            if (type == TYPE_COLLECTED) {
                collectCanLoad = true;
            } else if (type == TYPE_CREATED) {
                createCanLoad = true;
            }
            switch (netType) {
                case 5: {
                    // A null body returns without any view update, so the refresh spinner and
                    // footer stay as they were.
                    if (objData == null) return;
                    String data = (String) objData;
                    parseListResponse(data, type);
                }
                break;
                case 0: {
                    // The failure handling is posted to the handler. It stops the spinner, enables
                    // the footer as a retry button and clears the pending flag so scrolling does
                    // not retry.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (type == TYPE_COLLECTED) {
                                collectRefreshLayout.setRefreshing(false);
                                collectFooter.setEnabled(true);
                                collectLoading = false;
                                collectLoadMoreProgress.setVisibility(View.GONE);
                                collectLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                                // An empty list shows the full-page retry view instead of the
                                // list. If items are already loaded, they stay visible with the
                                // error text in the footer. The empty view is hidden in both
                                // cases.
                                if (collectList.size() == 0) {
                                    collectNoNetView.setVisibility(View.VISIBLE);
                                    collectRefreshLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    collectNoNetView.setVisibility(View.INVISIBLE);
                                    collectRefreshLayout.setVisibility(View.VISIBLE);
                                }
                                collectEmptyView.setVisibility(View.INVISIBLE);
                            } else if (type == TYPE_CREATED) {
                                createRefreshLayout.setRefreshing(false);
                                createFooter.setEnabled(true);
                                createLoadPending = false;
                                createLoadMoreProgress.setVisibility(View.GONE);
                                createLoadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                                if (createList.size() == 0) {
                                    createNoNetView.setVisibility(View.VISIBLE);
                                    createRefreshLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    createNoNetView.setVisibility(View.INVISIBLE);
                                    createRefreshLayout.setVisibility(View.VISIBLE);
                                }
                                createEmptyView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-row cache of views plus the bound item. Click and long-click listeners read the current
     * item through the row's tag.
     */
    public static class ViewHolder {
        private View itemView;
        private TextView nameView;
        private TextView draftView;
        private TextView countView;
        private TextView timeView;
        private TextView scCountView;
        private TextView zanCountView;
        private TextView msgCountView;
        private ImageView coverView;
        private BookListChannelItemBean item;
        /**
         * Cache path of the cover being shown. Image callbacks compare their cache key with it so
         * a recycled row ignores a reply meant for an earlier item.
         */
        private String coverPath;
        private ImageView qiuIcon;
    }

    /**
     * Row adapter for one page. listType is 1 or 2 and chooses the time label, the click rules and
     * which backing list a deletion updates.
     */
    public class BookListAdapter extends BaseAdapter {

        private int listType;
        /**
         * Shallow copy set by setList. Deletions remove from it and from the backing list.
         */
        private ArrayList<BookListChannelItemBean> items = new ArrayList<BookListChannelItemBean>();

        public BookListAdapter(int type) {
            listType = type;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The position is used as the id. Rows have no stable id across list changes.
         */
        @Override
        public long getItemId(int itemId) {
            return itemId;
        }

        /**
         * Binds one row. New rows get a ViewHolder and a DrawableCover with the default cover,
         * then text, counts, cover loading and both listeners are set again on every bind.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;
            final BookListChannelItemBean item = items.get(position);

            // A null convertView means a new row. The DrawableCover is installed only then, and
            // reused rows update the drawable they already hold.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(ActivityMyBookList.this, R.layout.booklist_my_item, null);
                holder.qiuIcon = (ImageView) view.findViewById(R.id.booklist_qiu_icon);
                holder.nameView = (TextView) view.findViewById(R.id.booklist_name);
                holder.draftView = (TextView) view.findViewById(R.id.booklist_draft);
                holder.countView = (TextView) view.findViewById(R.id.booklist_count);
                holder.timeView = (TextView) view.findViewById(R.id.booklist_time);
                holder.scCountView = (TextView) view.findViewById(R.id.booklist_sc_count);
                holder.zanCountView = (TextView) view.findViewById(R.id.booklist_zan_count);
                holder.msgCountView = (TextView) view.findViewById(R.id.booklist_msg_count);
                holder.coverView = (ImageView) view.findViewById(R.id.booklist_pic);

                // The default cover bitmap is fetched from VolleyLoader by resource id and wrapped
                // in a DrawableCover, which later binds draw the real cover onto.
                Bitmap coverCacheDef = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.book_cover_default);
                DrawableCover drawableCover = new DrawableCover(ActivityMyBookList.this, null, coverCacheDef, null, -1);
                holder.coverView.setImageDrawable(drawableCover);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) (view.getTag());
            }
            holder.item = item;
            // A type of "2" shows the extra icon. Every other value hides it, which also clears it
            // on a recycled row.
            if ("2".equals(item.type)) {
                //类型为"2"的书单显示求书单图标
                holder.qiuIcon.setVisibility(View.VISIBLE);
            } else {
                holder.qiuIcon.setVisibility(View.GONE);
            }

            // The cover URL is turned into a local cache path. A valid cached bitmap is shown at
            // once, and otherwise an async load is started.
            holder.coverPath = FileDownloadConfig.getDownloadFullIconPath(item.coverUrl);
            final Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
            Drawable drawableCover = holder.coverView.getDrawable();
            if (drawableCover != null && drawableCover instanceof DrawableCover) {
                final DrawableCover offReadCover = (DrawableCover) drawableCover;

                // For an invalid bitmap the cover animation is reset and a load is started. The
                // holder is copied to a final local so the callbacks can check the row still
                // expects this path.
                if (BitmapUtil.isBitmapInvalid(cache)) {
                    offReadCover.resetAnim(holder.coverView);
                    final ViewHolder holderRef = holder;
                    VolleyLoader.getInstance().get(item.coverUrl, holder.coverPath, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // On error, the default cover is restored only if the failed key is
                            // still the row's current path.
                            if (error != null && error.mCacheKey.equals(holderRef.coverPath)) {
                                Bitmap coverCacheDef = VolleyLoader.getInstance().get(ActivityMyBookList.this, R.drawable.book_cover_default);
                                offReadCover.resetDefaultBitmap(coverCacheDef);
                                offReadCover.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // A loaded bitmap is applied with the cover animation only if it is
                            // valid and still matches this row's path.
                            if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holderRef.coverPath)) {
                                offReadCover.setCoverAnim(response.mBitmap, holderRef.coverView);
                                offReadCover.invalidateSelf();
                            }
                        }
                    });

                } else {
                    // The cache hit path sets the cover directly, without animation.
                    offReadCover.setCover(cache);
                    offReadCover.invalidateSelf();
                }
            }
            // Saved rows show the favourite time and created rows show the creation time, each
            // after a fixed label.
            if (listType == 2) {
                holder.timeView.setText("收藏于：" + item.favoriteTime);
            } else if (listType == 1) {
                holder.timeView.setText("编辑于：" + item.createTime);
            }
            holder.nameView.setText(item.listName);
            holder.countView.setText(item.bookCount + "本");
            holder.scCountView.setText(String.valueOf(item.favCount));
            holder.zanCountView.setText(String.valueOf(item.likeCount));
            holder.msgCountView.setText(String.valueOf(item.commentCount));
            final ViewHolder finalHolder = holder;
            final View finalView = view;
            // Long press asks to delete or unsave. The item comes from the view's tag and the
            // position from this bind, so they refer to the same row.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ViewHolder tag = (ViewHolder) view.getTag();
                    // The list type of this adapter selects the delete endpoint and the dialog
                    // text.
                    confirmDelete(getListType(), tag.item.id, tag.item.listName, position, new BookListCallback() {
                        @Override
                        public void onSuccess() {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the handler. The item is removed from the adapter
                                    // copy and from the backing list, since setList made them
                                    // separate lists.
                                    items.remove(finalHolder.item);
                                    if (getListType() == TYPE_COLLECTED) {
                                        // The next page offset moves back by one per removed item,
                                        // for example from 11 to 10, so paging stays in step with
                                        // the shorter list.
                                        collectStart -= 1;
                                        collectList.remove(finalHolder.item);
                                    } else if (getListType() == TYPE_CREATED) {
                                        createStart -= 1;
                                        createList.remove(finalHolder.item);
                                    }
                                    APP.showToast(getListType() == TYPE_CREATED ? APP.getString(R.string.booklist_delete_success) : APP.getString(R.string.booklist_collect_cancel_success));
                                    // When the last row is removed the empty view is shown. The
                                    // null checks cover a page whose views were never built.
                                    if (items.size() <= 0) {
                                        if (getListType() == TYPE_COLLECTED && collectEmptyView != null) {
                                            collectEmptyView.setVisibility(View.VISIBLE);
                                        } else if (getListType() == TYPE_CREATED && createEmptyView != null) {
                                            createEmptyView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            // Any failure shows the same toast, for both delete and unsave.
                            APP.showToast(APP.getString(R.string.booklist_delete_error));
                        }
                    });
                    reportClickEvent("bl", item.id, item.listName, position, "press");
                    return true;
                }
            });
            // Tap opens the detail screen. clickedPosition is saved first so onActivityResult can
            // patch this row's counts.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder holder = (ViewHolder) finalView.getTag();
                    // Only saved rows are checked before opening. Created rows always open.
                    if (getListType() == TYPE_COLLECTED) {
                        // The field chapterId holds is_public here. A value of "private" blocks
                        // opening, and so does a list with zero books, each with its own toast.
                        if ("private".equals(holder.item.chapterId)) {
                            APP.showToast(R.string.booklist_private_toast);
                            return;
                        } else if (holder.item.bookCount == 0) {
                            APP.showToast(R.string.booklist_delete_all_toast);
                            return;
                        }
                    }

                    try {
                        // Any exception from starting the detail screen is caught. The click
                        // report below is still sent.
                        clickedPosition = position;
                        BookListNavigator.startBookListDetail(ActivityMyBookList.this, holder.item.id);
                    } catch (Exception e) {
                    }
                    reportClickEvent("bl", item.id, item.listName, position, "click");
                }
            });
            return view;
        }

        /**
         * Replaces the adapter's contents with a copy of the given list and redraws.
         */
        public void setList(ArrayList<BookListChannelItemBean> list) {
            // A null list leaves the current rows unchanged.
            if (list != null) {
                // ArrayList.clone is shallow. The adapter gets its own list but the same BookListChannelItemBean
                // objects. Field edits made on collectList or createList items show up here after
                // notifyDataSetChanged, but a removal has to be made on both lists, as the delete
                // callback does.
                items = (ArrayList<BookListChannelItemBean>) list.clone();
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the type given at construction, 1 or 2, which callbacks compare with the TYPE
         * constants.
         */
        public int getListType() {
            return listType;
        }
    }
}
