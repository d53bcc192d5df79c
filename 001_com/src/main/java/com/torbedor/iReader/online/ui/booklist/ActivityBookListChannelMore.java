/*
 * Shows a paged, scrolling list of book lists for either a category (booklist_type 1) or a tag,
 * fetched over HTTPS ten at a time. requestData sends a signed request with the current start
 * offset, and the NetCallback passes the JSON to parseData. parseData appends new items to
 * booklists, skipping ids already in seenIds, then posts a UI update that advances the offset,
 * decides whether another page exists and hands a copy of the list to ChannelAdapter. The
 * loadingMore flag is shared by the scroll listener, the footer and the callbacks, and gates each
 * follow-up request. Tapping a row records its position so onActivityResult can write the detail
 * page's favourite and like counts back into that item.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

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
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookListNavigator;
import app.core.NetCallback;

public class ActivityBookListChannelMore extends ActivityBase {
    /**
     * Index into booklists of the last tapped row, set in the row click handler and read when the
     * detail page returns.
     */
    private int clickedPosition;

    //视图声明
    private ListView listView;
    /**
     * Footer row holding the loading animation and status text; it is enabled only after a failed
     * load, so a tap on it retries.
     */
    private View footerView;

    private TextView loadMoreText;
    private View noNetView;

    /**
     * Built once in initView; it holds a cloned snapshot of booklists, so edits to booklists show
     * only after setList is called again.
     */
    private ChannelAdapter adapter;

    private PlayTrendsView playTrendsView;
    private View loadMoreProgress;

    //数据声明
    private int page = 1;//请求起始位置
    /**
     * Total record count reported by the server; it is compared with page to decide whether
     * another page is left.
     */
    private int total;//记录总数
    private int pageSize = 10;//size
    /**
     * Gate for loadMore: true means a further request is allowed. loadMore clears it before
     * requesting, so repeated onScroll calls at the bottom send only one request until a response
     * sets it again.
     */
    private boolean loadingMore = false;
    private String className = "";//类别

    private ArrayList<BookListChannelItemBean> booklists = new ArrayList<BookListChannelItemBean>();
    /**
     * The start offset advances by a fixed step, so pages can overlap if the server data shifts;
     * this set keeps each id in the list at most once.
     */
    private HashSet<String> seenIds = new HashSet<String>();//已加载的id,用来过滤重复书单


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        mToolbar = (com.torbedor.iReader.toolbar.ZYToolbar) findViewById(R.id.toolbar_layout_id); // requestData titles it before onPostCreate attaches it
        initView();
        requestData();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-right transition replaces the default exit
        // animation.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4353 is the request code this screen checks for results from the book list detail page.
        if (requestCode == 4353) {
            if (data != null) {  // 处理详情页的修改
                // A value of -1 (also the default when the extra is absent) means the detail page
                // reported no change for that count.
                int collect = data.getIntExtra("collect", -1);
                int doLike = data.getIntExtra("doLike", -1);

                if(booklists == null) {
                    return ;
                }

                BookListChannelItemBean item3 = booklists.get(clickedPosition);
                if (item3 == null || adapter == null) {
                    return;
                }
                // -1 不处理
                if (collect != -1) {
                    item3.favCount = collect;
                }

                if (doLike != -1) {
                    item3.likeCount = doLike;
                }

                // The adapter holds a copy of the list, so it is refreshed with setList after the
                // item's counts change.
                adapter.setList(booklists);
            }
        }
    }

    @Override
    public void assembleToolbar() {
        playTrendsView = new PlayTrendsView(this);
        // Sizes the play-trend indicator from dimension resources before it is placed in the
        // toolbar.
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding,padding,padding,padding);
        mToolbar.addCustomView(playTrendsView);
        // Registers the indicator with the audio play helper in addition to adding it to the
        // toolbar.
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    private void initView() {
        noNetView = findViewById(R.id.booklist_channel_no_net);
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A net type of -1 is treated as having no connection, so the retry only shows a
                // toast.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                requestData();
            }
        });
        listView = (ListView) findViewById(R.id.booklist_channel_more_listview);
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        // The progress view's background is expected to be an AnimationDrawable; it is started
        // once here and later only shown or hidden.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadMoreProgress.getBackground();
        animationDrawable.start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                // The footer is clicked only after a failure, which had cleared loadingMore; it is
                // set back to true so loadMore goes on to call requestData.
                loadingMore = true;
                loadMore();
            }
        });
        // Disabled at first, so the footer cannot start a request while the first page loads.
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断滚动到底部
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    public void requestData() {
        /** 第一页拉取数据时 判断网络情况 */
        if (page == 1) {
            if (Device.getNetType() == -1) {
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        NetCallback httpCallback = new NetCallback() {
            @Override
            public void onResult(int code, Object rspData) {
                switch (code) {
                    // Code 0 is handled as a failed fetch: the footer is re-enabled as a retry
                    // button and loadingMore is cleared.
                    case 0:
                        // 数据拉取失败
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {

                                footerView.setEnabled(true);
                                loadingMore = false;
                                loadMoreProgress.setVisibility(View.GONE);
                                loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                            }
                        });
                        break;
                    // Code 5 carries the response body as a String, which is parsed and appended.
                    case 5:
                        if (rspData == null) {
                            return;
                        }
                        String result = (String) rspData;
                        parseData(result);
                        break;
                }
            }
        };
        // Type 1 requests the category endpoint by class id and takes its title from the response;
        // any other type requests the tag endpoint and uses the tag text as the title at once.
        if (getIntent().getIntExtra("booklist_type", 0) == 1) {
            String BOOKLIST_CHANNEL_URL = URL.URL_BOOKLIST_CHANNEL_MORE;

            String classId = getIntent().getStringExtra("booklist_class_id");
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("user_name", Account.getInstance().getUserName());
            params.put("class_id", classId);
            // start is an item offset, not a page number: 1, then 11, 21 and so on with pageSize
            // 10.
            params.put("start", String.valueOf(page));
            params.put("size", String.valueOf(pageSize)); // 默认十条数据
            // Called after every parameter is in the map, so the signing step sees the full set
            // that is then sent.
            AccountLoginBase.signParamsWithHash(params);
            BOOKLIST_CHANNEL_URL = URL.appendURLParamNoSign(BOOKLIST_CHANNEL_URL);
            new HttpsClient(httpCallback).request(BOOKLIST_CHANNEL_URL, params);
        } else {
            String BOOK_LIST_TAG_MORE = URL.URL_BOOKLIST_TAG_MORE;
            String value = getIntent().getStringExtra("booklist_tag_str");
            if (!TextUtils.isEmpty(value)) {
                mToolbar.setTitle(value);
            }
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("user_name", Account.getInstance().getUserName());
            params.put("tag", value);
            params.put("start", String.valueOf(page));
            params.put("size", String.valueOf(pageSize)); // 默认十条数据
            AccountLoginBase.signParamsWithHash(params);
            BOOK_LIST_TAG_MORE = URL.appendURLParamNoSign(BOOK_LIST_TAG_MORE);
            new HttpsClient(httpCallback).request(BOOK_LIST_TAG_MORE, params);
        }
    }

    // 解析书单数据并刷新列表
    private void parseData(String result) {
        try {
            JSONObject json = new JSONObject(result);

            // Only types 1 and 2 are parsed; the category response nests the list under
            // body.booklist_info, while the tag response has total and book_lists directly under
            // body.
            if (getIntent().getIntExtra("booklist_type", 0) == 1) {
                JSONObject body = json.optJSONObject("body");
                className = body.optString("class_name");
                JSONObject booklist_info = body.optJSONObject("booklist_info");
                total = booklist_info.optInt("total");
                JSONArray array = booklist_info.optJSONArray("book_lists");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    BookListChannelItemBean item = new BookListChannelItemBean();

                    item.listDescription = obj.optString("description");
                    item.commentCount = obj.optInt("comment_num");
                    item.createTime = obj.optString("create_time");
                    item.userNick = obj.optString("user_nick");
                    item.id = obj.optString("id");
                    item.listName = obj.optString("name");
                    item.bookCount = obj.optInt("count");
                    item.likeCount = obj.optInt("like");
                    item.coverUrl = obj.optString("cover");
                    item.userLevel = obj.optInt("user_level");
                    item.type = obj.optString("type");
                    item.favCount = obj.optInt("fav_num");

                    JSONArray tags = obj.optJSONArray("tags");
                    for (int j = 0; j < tags.length(); j++) {
                        // Each tag is followed by the separator "、" and the trailing one is cut
                        // below; for tags ["a","b"] the loop appends "a、b、", which becomes "a、b".
                        item.tagsText += tags.optString(j) + "、";
                    }
                    if (tags.length() > 0) {
                        item.tagsText = item.tagsText.substring(0, item.tagsText.length() - 1);
                    }

                    // New items are appended to booklists, which is not cleared here, so each page
                    // adds to the earlier ones.
                    if (!seenIds.contains(item.id)) {
                        seenIds.add(item.id);
                        booklists.add(item);
                    }
                }
            } else if (getIntent().getIntExtra("booklist_type", 0) == 2) {
                JSONObject body = json.optJSONObject("body");
                total = body.optInt("total");
                JSONArray array = body.optJSONArray("book_lists");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    BookListChannelItemBean item = new BookListChannelItemBean();

                    item.listDescription = obj.optString("description");
                    item.commentCount = obj.optInt("comment_num");
                    item.createTime = obj.optString("create_time");
                    item.userNick = obj.optString("user_nick");
                    item.id = obj.optString("id");
                    item.listName = obj.optString("name");
                    item.bookCount = obj.optInt("count");
                    item.likeCount = obj.optInt("like");
                    item.coverUrl = obj.optString("cover");
                    item.userLevel = obj.optInt("user_level");
                    item.type = obj.optString("type");
                    item.favCount = obj.optInt("fav_num");

                    JSONArray tags = obj.optJSONArray("tags");
                    for (int j = 0; j < tags.length(); j++) {
                        item.tagsText += tags.optString(j) + "、";
                    }
                    if (tags.length() > 0) {
                        item.tagsText = item.tagsText.substring(0, item.tagsText.length() - 1);
                    }

                    if (!seenIds.contains(item.id)) {
                        seenIds.add(item.id);
                        booklists.add(item);
                    }
                }
            }
            //请求成功
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Example with total 25: page goes 1 to 11, then 21, both within total so more
                    // is allowed; after the third page it is 31, which exceeds 25, so the footer
                    // shows END.
                    page += pageSize; //起始位置累加
                    if (page <= total) {
                        loadingMore = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else {
                        loadingMore = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                        // When all records fit in one page (e.g. total 8), the footer is removed
                        // entirely instead of showing END.
                        if (total <= pageSize) {
                            listView.removeFooterView(footerView);
                        }
                    }

                    //设置title
                    if (!TextUtils.isEmpty(className)) {
                        mToolbar.setTitle(className);
                    }

                    //加载数据成功刷新adapter
                    if (adapter != null) {
                        adapter.setList(booklists);
                    }
                }
            });
        } catch (Exception e) {
            LOG.e(e);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    footerView.setEnabled(true);
                    loadingMore = false;
                    loadMoreProgress.setVisibility(View.GONE);
                    loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                }
            });
        }
    }

    public void loadMore() {

        // Clearing the flag before the request keeps later scroll events from starting a second
        // request for the same offset.
        if (loadingMore) {
            loadingMore = false;
            requestData();
        }
    }

    public class ChannelAdapter extends BaseAdapter {
        private ArrayList<BookListChannelItemBean> items = new ArrayList<BookListChannelItemBean>();

        private ChannelAdapter() {
        }

        public void setList(ArrayList<BookListChannelItemBean> list) {
            if (list != null) {
                // The adapter keeps a shallow copy: it gets its own list, but the items are the
                // same objects that onActivityResult edits.
                this.items = (ArrayList<BookListChannelItemBean>) list.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not the BookListChannelItemBean. Callers that need the item use the
            // adapter's list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            // Rows are built from the adapter's own snapshot, not from booklists.
            BookListChannelItemBean book = items.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(ActivityBookListChannelMore.this, R.layout.booklist_channel_item, null);
                holder.picBg = (ImageView) view.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = view.findViewById(R.id.booklist_title_ll);
                holder.nameView = (TextView) view.findViewById(R.id.booklist_title_name);
                holder.moreView = (TextView) view.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) view.findViewById(R.id.booklist_pic);
                holder.itemTextView = (BookListItemTextView) view.findViewById(R.id.booklist_item_textview);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.book = book;

            // The title block in the row layout is always hidden on this screen.
            holder.titleLayout.setVisibility(View.GONE);
            // The background image is chosen by list position through the channel screen's helper.
            holder.picBg.setImageResource(ActivityBookListChannel.getIconBgRes(position));

            // The cache key is stored in the holder so a late image response can be checked
            // against the row's current content.
            holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(book.coverUrl);
            Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            // On a cache miss the icon is reset first, so a recycled row does not keep the
            // previous item's cover while the new one loads.
            if (BitmapUtil.isBitmapInvalid(coverBitmap)) {
                holder.iconView.reset();
                VolleyLoader.getInstance().get(book.coverUrl, holder.coverKey,
                        new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                // 图标是否有效
                                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                    return;
                                }
                                // cachekey是否相同(避免adapter复用,图标加载错位)
                                if (response.mCacheKey.equals(holder.coverKey)) {
                                    holder.iconView.setBitmapAnim(response.mBitmap);
                                    holder.iconView.postInvalidate();//刷新页面图标
                                }
                            }

                        }, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            } else {
                holder.iconView.setBitmap(coverBitmap);
            }

            // Builds display strings from the bean, such as "标签：" plus the joined tags, the book
            // count followed by "本" and the level prefixed with "LV".
            holder.itemTextView.setItemData(book.listName, book.userNick, "标签：" + book.tagsText, book.listDescription, book.bookCount + "本", "LV" + book.userLevel, String.valueOf(book.favCount), String.valueOf(book.likeCount));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is saved before opening the detail page so onActivityResult
                        // updates the right item; any exception from navigation is discarded.
                        clickedPosition = position;
                        BookListNavigator.openBookListDetail(ActivityBookListChannelMore.this, holder.book.id);
                    } catch (Exception e) {

                    }
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's child views, its current item and the cover cache key, so getView can reuse
     * inflated rows and spot stale image responses.
     */
    public static class ViewHolder {
        private BookListChannelItemBean book;
        private BookListItemTextView itemTextView;
        private TextView moreView;
        private BookListChannelIconView iconView;
        private TextView nameView;
        private View titleLayout;
        private String coverKey;
        private ImageView picBg;

        private ViewHolder() {
        }
    }
}
