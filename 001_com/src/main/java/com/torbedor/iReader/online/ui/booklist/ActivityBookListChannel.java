/*
 * Shows booklists grouped by class, pages in more lists from the last class, and builds a panel of
 * tag buttons, all backed by signed form requests. onCreate sets the layout, calls initViews, then
 * loadChannel. parseChannelBooklists fills booklists and sids and stores the last class's hasMore,
 * classId and nextStart. Scrolling to the end, or a click on the footer, calls loadMoreBooklists,
 * which sends a request only while loadingMore is true; parseMoreBooklists then appends the new
 * page and advances nextStart. Views are changed from the network callbacks only through
 * getHandler().post, and every list refresh goes through BookListAdapter.setList, which copies
 * booklists.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.net.HttpsClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookListNavigator;
import app.core.NetCallback;

/**
 * @ description 控制布局+绑定数据
 */
public class ActivityBookListChannel extends ActivityBase
{
    /**
     * 书单广场页面两种入口
     */
    public static final int ENTRY_TYPE_NORMAL   = 1;
    /**
     * onCreate reads EXTRA_ENTRY_TYPE with NORMAL as the default, so only an intent that carries
     * SHORTCUT gets the delayed channelLayout.toggle().
     */
    public static final int ENTRY_TYPE_SHORTCUT = 2;

    /*跳转参数*/
    public static final String EXTRA_CLASS_ID = "booklist_class_id";
    /**
     * EXTRA_CLASS_ID is sent with TYPE_CLASS by a row's more button, and EXTRA_TAG_STR with
     * TYPE_TAG by the tag grid; EXTRA_TYPE carries the type that goes with each of them.
     */
    public static final String EXTRA_TAG_STR  = "booklist_tag_str";
    public static final String EXTRA_TYPE     = "booklist_type";
    public static final int    TYPE_CLASS     = 1;
    public static final int    TYPE_TAG       = 2;
    /*入口*/
    public static final String EXTRA_ENTRY_TYPE  = "entry_type";

    /**
     * Shown in place of the list when there is no network or when a channel request or parse
     * fails; a click on it retries loadChannel.
     */
    private View                   noNetChannelView;
    /**
     * The tag panel's counterpart of noNetChannelView; a click on it retries loadSearchTags.
     */
    private View                   noNetSearchView;
    private View                   loadingView;
    private View                   loadingIconView;
    /**
     * Its state field is read in onKeyDown, and toggle() is called from there and from onCreate
     * for shortcut entries.
     */
    private BookListChannelLayout  channelLayout;
    private LinearLayout           searchTagsLayout;
    private ListView               listView;
    /**
     * loadMoreText and loadMoreProgress live inside footerView and show the paging status:
     * loading, END, or the error text.
     */
    private TextView               loadMoreText;
    private View                   loadMoreProgress;
    private View                   footerView;
    private PlayTrendsView         trendsView;
    /**
     * Gate for loadMoreBooklists, which sends a request only when this is true and clears it at
     * once. It is set to true by a footer click, by parseChannelBooklists when hasMore is not yes,
     * and by parseMoreBooklists while nextStart <= totalCount.
     */
    private boolean                loadingMore = false;
    // 已加载的书单列表
    private ArrayList<BookListChannelItemBean>   booklists = new ArrayList<>();
    // Adapter
    private BookListAdapter        adapter;
    // 已经加载过的书单ID记录，用来过滤广场中重复的书单
    private HashSet<String>        sids = new HashSet<>();
    // 标签列表
    private LinkedHashMap<String, ArrayList<String>> tagMap = new LinkedHashMap<>();
    // 分页加载的起始位置，默认从第一条开始
    private int                    nextStart  = 1;
    /**
     * nextStart and pageSize become the start and size params of the more request. The channel
     * parse sets nextStart to the last class's size + 1, and each page adds pageSize: size 20
     * gives start 21, then 31, then 41.
     */
    private int                    pageSize   = 10;   // 每次分页加载多少条数据
    /**
     * Taken from booklist_info.total in each more response. Paging goes on while the advanced
     * nextStart is still <= totalCount: with a total of 35, start 21 advances to 31 and paging
     * continues, then start 31 advances to 41 and the footer shows END.
     */
    private int                    totalCount = 0;

    /*更多广场的参数*/
    private String      classId;              //分类ID，加载更多要用
    /**
     * Copied from the last class of the channel response, and read by the runnable that
     * parseChannelBooklists posts.
     */
    private String      hasMore;              //有没有更多，yes/no
    /**
     * Set by a row click and used in onActivityResult as an index into booklists. It matches the
     * row position because the adapter's items are a copy of booklists.
     */
    private int         clickedPosition;      //点击的书单位置，返回时更新收藏和点赞数
    /*书单广场的图标和背景图*/
    public static final Integer[] BG_RES_IDS = new Integer[]{R.drawable.booklist_channel_item_icon_bg1, R.drawable.booklist_channel_item_icon_bg2, R.drawable.booklist_channel_item_icon_bg3, R.drawable.booklist_channel_item_icon_bg4, R.drawable.booklist_channel_item_icon_bg5};
    /**
     * The same pixel size is passed to the cache lookup and to the loader in getView, so a cached
     * cover is found under the key and size it was loaded with.
     */
    public static final int COVER_WIDTH  = Util.dipToPixel(APP.getAppContext(), 90);
    public static final int COVER_HEIGHT = Util.dipToPixel(APP.getAppContext(), 120);
    /**
     * @ description 初始化布局View
     */
    private void initViews()
    {
        // 加载中视图
        loadingView = findViewById(R.id.booklist_search_loadding);
        loadingIconView = findViewById(R.id.booklist_search_loadding_iv);
        //无网点击重试
        noNetChannelView = findViewById(R.id.booklist_channel_no_net);
        // With netType -1 only a toast is shown and the retry view stays up; otherwise the full
        // channel request is sent again.
        noNetChannelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Device.getNetType() == -1)
                {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else
                {
                    loadChannel();
                }
            }
        });
        noNetSearchView = findViewById(R.id.booklist_search_no_net);
        noNetSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Device.getNetType() == -1)
                {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else
                {
                    // Same check as the channel retry, but it reloads the tag panel.
                    loadSearchTags();
                }
            }
        });
        // 搜索书单按钮
        findViewById(R.id.booklist_channel_search_ll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the search screen with no transition animation (0, 0).
                Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelSearch.class);
                startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
            }
        });
        // 标签布局
        channelLayout = (BookListChannelLayout) findViewById(R.id.channel_layout);
        searchTagsLayout = (LinearLayout) findViewById(R.id.booklist_channel_search_tags_ll);
        // 书单列表
        listView = (ListView) findViewById(R.id.booklist_channel_listview);
        // The footer starts out disabled and is enabled again only after a failed page load, so a
        // click on it works as a retry.
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        ((AnimationDrawable) loadMoreProgress.getBackground()).start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The footer is disabled until the next failure, and loadingMore is set so that
                // the loadMoreBooklists call below gets past its gate.
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loadingMore = true;
                loadMoreBooklists();
            }
        });
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        // The scroll listener is handed to APP.setPauseOnScrollListener rather than set on the
        // list directly; only its onScroll does anything here.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // totalItemCount includes the footer, so this fires when the footer comes into
                // view. For example, 12 rows plus the footer make 13, and firstVisible 6 with 7
                // visible reaches it. Repeated events send no extra requests because loadingMore
                // gates them.
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    loadMoreBooklists();
                }
            }
        });
    }
    /**
     * @ description 书单广场列表Adapter
     */
    public class BookListAdapter extends BaseAdapter
    {
        /**
         * The adapter's own copy of booklists, replaced as a whole by setList.
         */
        private ArrayList<BookListChannelItemBean> items;

        private BookListAdapter()
        {
            items = new ArrayList<BookListChannelItemBean>();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // getItem returns the boxed position, not the BookListChannelItemBean. Callers must read from items
            // or booklists themselves.
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View itemView = null;
            final ChannelItemHolder itemHolder;
            final BookListChannelItemBean booklist = items.get(position);
            // A holder is built only when a row is first inflated and is kept as the view's tag;
            // recycled views reuse it, so every field below must be set again on every bind.
            if (convertView == null)
            {
                itemHolder = new ChannelItemHolder();
                itemView = View.inflate(ActivityBookListChannel.this, R.layout.booklist_channel_item, null);
                itemHolder.setItemTextView((BookListItemTextView) itemView.findViewById(R.id.booklist_item_textview));
                itemHolder.setPicBgView((ImageView) itemView.findViewById(R.id.booklist_pic_bg));
                itemHolder.setBottomView(itemView.findViewById(R.id.booklist_bottom_ll));
                // 横条
                itemHolder.setTitleBgView(itemView.findViewById(R.id.booklist_channel_title_bg));
                itemHolder.setTitleLayout(itemView.findViewById(R.id.booklist_title_ll));
                itemHolder.setTitleNameView((TextView) itemView.findViewById(R.id.booklist_title_name));
                itemHolder.setMoreView((TextView) itemView.findViewById(R.id.booklist_title_more));
                // 图片
                itemHolder.setPicView((BookListChannelIconView) itemView.findViewById(R.id.booklist_pic));
                itemView.setTag(itemHolder);
            } else
            {
                itemView = convertView;
                itemHolder = (ChannelItemHolder) itemView.getTag();
            }
            // 横条
            itemHolder.getTitleBgView().setVisibility(View.GONE);
            itemHolder.setBooklist(booklist);
            // parseChannelBooklists puts the class id into author only on the first item of each
            // class, and parseMoreBooklists never sets it, so a non-empty author marks the row
            // that starts a class.
            if (!TextUtils.isEmpty(booklist.author))
            {
                itemHolder.getTitleLayout().setVisibility(View.VISIBLE);
                //书单数量小于等于分页数量的时候，不显示  "更多" 按钮
                if (TextUtils.equals(booklist.hasMore, "yes") && booklist.count > booklist.size)
                {
                    itemHolder.getMoreView().setVisibility(View.VISIBLE);
                    itemHolder.getMoreView().setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                            // The listener is set again on every bind and reads the holder's
                            // current booklist, so a recycled row opens the class it shows now.
                            intent.putExtra(EXTRA_CLASS_ID, itemHolder.getBooklist().author);
                            intent.putExtra(EXTRA_TYPE, TYPE_CLASS);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });
                } else
                {
                    itemHolder.getMoreView().setVisibility(View.GONE);
                }
                itemHolder.getTitleNameView().setText(booklist.className);
                // 第一个不显示头部背景
                if (position != 0)
                {
                    itemHolder.getTitleBgView().setVisibility(View.VISIBLE);
                }
            } else
            {
                itemHolder.getTitleLayout().setVisibility(View.GONE);
            }
            // 图片
            itemHolder.getPicBgView().setImageResource(getIconBgRes(position));
            // The cover key is derived from the cover URL stored in coverUrl. It is kept in the holder
            // so a late image response can be matched against the row's current cover.
            itemHolder.setCoverKey(FileDownloadConfig.getDownloadFullIconPathHashCode(booklist.coverUrl));
            // The lookup uses the same key and cover size that the loader gets below.
            Bitmap b = VolleyLoader.getInstance().getCachedBitmap(itemHolder.getCoverKey(), COVER_WIDTH, COVER_HEIGHT);
            if (BitmapUtil.isBitmapInvalid(b))
            {
                // The cover is cleared before the async load so a recycled row does not keep
                // showing the cover it had before. Load errors are ignored, which leaves the cover
                // cleared.
                itemHolder.getPicView().reset();
                VolleyLoader.getInstance().get(booklist.coverUrl, itemHolder.getCoverKey(), new ImageListener()
                {
                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap))
                        {
                            // 校验键值是否正确，图标涉及上下拖动，出现错位的问题
                            if (response.mCacheKey.equals(itemHolder.getCoverKey()))
                            {
                                // Covers that arrive later go through setBitmapAnim, while cache
                                // hits go through setBitmap in the else branch.
                                itemHolder.getPicView().setBitmapAnim(response.mBitmap);
                            }
                        }
                    }
                }, COVER_WIDTH, COVER_HEIGHT);
            } else
            {
                itemHolder.getPicView().setBitmap(b);
            }
            // 文字
            itemHolder.getItemTextView().setItemData(booklist.listName, // name
                    booklist.userNick, // user_nick
                    "标签：" + booklist.tagsText, // tags
                    booklist.listDescription, // description
                    booklist.bookCount + "本", // count
                    "LV" + booklist.userLevel, // user_level
                    String.valueOf(booklist.favCount), String.valueOf(booklist.likeCount));
            // 点击整个列表Item
            itemHolder.getBottomView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The position is stored before the detail screen opens so that
                        // onActivityResult can find the booklist again. Any exception from
                        // navigation is only logged.
                        clickedPosition = position;
                        BookListNavigator.openBookListDetail(ActivityBookListChannel.this, itemHolder.getBooklist().id);
                    } catch (Exception e)
                    {
                        LOG.e(e);
                    }
                }
            });
            return itemView;
        }

        public void setList(ArrayList<BookListChannelItemBean> items)
        {
            // A null list is ignored and the current rows stay.
            if (items != null)
            {
                // The adapter keeps its own copy of the list, so appends to booklists change
                // nothing on screen until setList is called again. The copy is shallow: the
                // BookListChannelItemBean objects are shared, so field edits made through booklists show after
                // the next notify.
                this.items = (ArrayList<BookListChannelItemBean>) items.clone();
                notifyDataSetChanged();
            }
        }
    }
    /**
     * @ description 获取书单封面的背景图
     */
    public static int getIconBgRes(int index)
    {
        // Position modulo 5 picks the background: position 7 gives index 2, the third drawable.
        return BG_RES_IDS[index % 5];
    }

    /**
     * @ description 加载书单广场数据
     */
    public void loadChannel()
    {
        // With no network, no request is sent; the list is hidden behind the retry view.
        if (Device.getNetType() == -1)
        {
            noNetChannelView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            return;
        } else
        {
            noNetChannelView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // Result code 0 shows the retry view, and code 5 with a non-null body is parsed as a JSON
        // string; any other code does nothing.
        HttpsClient httpsGet = new HttpsClient(new NetCallback()
        {
            @Override
            public void onResult(int what, Object obj)
            {
                switch (what)
                {
                    case 0: // 请求失败
                    {
                        getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                noNetChannelView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    break;
                    case 5: // 请求成功
                    {
                        if (obj == null)
                            return;
                        String json = (String) obj;
                        parseChannelBooklists(json);
                    }
                    break;
                }
            }
        });
        String mURL = URL.URL_BOOKLIST_CHANNEL;
        Map<String, String> mParam = new ArrayMap<String, String>();
        // All params are put before signParamsWithHash is called on the map, and that same map is
        // posted as the form.
        mParam.put("user_name", Account.getInstance().getUserName());
        AccountLoginBase.signParamsWithHash(mParam);
        httpsGet.postForm(URL.appendURLParamNoSign(mURL), mParam);
    }

    private void parseChannelBooklists(String json)
    {
        try
        {
            JSONObject root = new JSONObject(json);
            // Each entry of body is one class with its own booklist_info. If body is missing,
            // length() throws and the catch below shows the retry view.
            JSONArray class_array = root.optJSONArray("body");
            for (int i = 0; i < class_array.length(); i++)
            {
                JSONObject jsc = class_array.optJSONObject(i);
                // 每个分类的属性，最后一个分类的属性用于加载更多
                String hasMore = jsc.optString("has_more");
                String className = jsc.optString("class_name");
                String classId = jsc.optString("id");
                int size = jsc.optInt("size");
                JSONObject bf = jsc.optJSONObject("booklist_info");
                JSONArray array = bf.optJSONArray("book_lists");
                int total = bf.optInt("total");
                // Only the last class drives paging: its has_more, its id and its size + 1 as the
                // next start. Size 10 gives nextStart 11.
                if (i == class_array.length() - 1)// 广场的最后一个Item
                {
                    this.hasMore = hasMore;
                    this.classId = classId;// 用于加载更多
                    nextStart = size + 1;
                }
                for (int j = 0; j < array.length(); j++)
                {
                    JSONObject jsb = array.optJSONObject(j);
                    BookListChannelItemBean bookItem = new BookListChannelItemBean();
                    // The first item of each class carries the class header data that getView
                    // reads: hasMore, the class id in author, the total and the size.
                    if (j == 0)// 广场的第一个Item
                    {
                        bookItem.hasMore = hasMore;
                        bookItem.author = classId;
                        bookItem.count = total;
                        bookItem.size = size;
                    }
                    bookItem.className = className;
                    bookItem.listDescription = jsb.optString("description");
                    bookItem.commentCount = jsb.optInt("comment_num");
                    bookItem.createTime = jsb.optString("create_time");
                    bookItem.userNick = jsb.optString("user_nick");
                    bookItem.id = jsb.optString("id");
                    bookItem.listName = jsb.optString("name");
                    bookItem.bookCount = jsb.optInt("count");
                    bookItem.likeCount = jsb.optInt("like");
                    bookItem.coverUrl = jsb.optString("cover");
                    bookItem.userLevel = jsb.optInt("user_level");
                    bookItem.type = jsb.optString("type");
                    bookItem.favCount = jsb.optInt("fav_num");
                    // 标签有多个、以“、”分隔
                    JSONArray tagsArray = jsb.optJSONArray("tags");
                    // A list with no tags array makes length() throw, so the whole parse falls
                    // into the catch and shows the retry view.
                    for (int t = 0; t < tagsArray.length(); t++)
                    {
                        // Each tag is appended followed by 、, and the last separator is then
                        // dropped. Tags A and B give A、B after whatever tagsText held before. With
                        // no tags, tagsText is left as it was.
                        bookItem.tagsText = bookItem.tagsText + tagsArray.optString(t) + "、";
                    }
                    if (tagsArray.length() > 0)
                    {
                        // Removes the separator added after the last tag.
                        bookItem.tagsText = bookItem.tagsText.substring(0, bookItem.tagsText.length() - 1);
                    }
                    // 过滤已加载的书单
                    if (i == class_array.length() - 1)// 最后一个Item,过滤重复
                    {
                        if (!sids.contains(bookItem.id))
                        {
                            sids.add(bookItem.id);
                            booklists.add(bookItem);
                        }
                    } else// 其它的直接添加
                    {
                        booklists.add(bookItem);
                    }
                }
            }
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    // This reads the hasMore field, not the loop local. When it is yes the footer
                    // is removed; otherwise loadingMore is set, so the first scroll to the end
                    // asks for the start page stored above.
                    if (TextUtils.equals(hasMore, "yes"))
                    {
                        listView.removeFooterView(footerView);
                    } else
                    {
                        loadingMore = true;
                    }
                    // When nothing was parsed, the footer is removed in one more post instead of
                    // the list being set.
                    if (adapter != null && booklists != null && booklists.size() > 0)
                    {
                        adapter.setList(booklists);
                    } else
                    {
                        getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listView.removeFooterView(footerView);
                            }
                        });
                    }
                }
            });
        } catch (Exception e)
        {
            // A malformed response is handled like a failed request: the retry view replaces the
            // list.
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    noNetChannelView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            });
            LOG.e(e);
        }
    }

    /**
     * Parses one more page from body.booklist_info; totalCount is refreshed from every response.
     */
    private void parseMoreBooklists(String json)
    {
        try
        {
            JSONObject jso = new JSONObject(json);
            JSONObject jsoBody = jso.optJSONObject("body");
            JSONObject jsoBooklist_info = jsoBody.optJSONObject("booklist_info");
            totalCount = jsoBooklist_info.optInt("total");
            JSONArray array = jsoBooklist_info.optJSONArray("book_lists");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jso_b = array.optJSONObject(i);
                BookListChannelItemBean bookItem = new BookListChannelItemBean();
                bookItem.listDescription = jso_b.optString("description");
                bookItem.commentCount = jso_b.optInt("comment_num");
                bookItem.createTime = jso_b.optString("create_time");
                bookItem.userNick = jso_b.optString("user_nick");
                bookItem.id = jso_b.optString("id");
                bookItem.listName = jso_b.optString("name");
                bookItem.bookCount = jso_b.optInt("count");
                bookItem.likeCount = jso_b.optInt("like");
                bookItem.coverUrl = jso_b.optString("cover");
                bookItem.userLevel = jso_b.optInt("user_level");
                bookItem.type = jso_b.optString("type");
                bookItem.favCount = jso_b.optInt("fav_num");
                JSONArray tagsArray = jso_b.optJSONArray("tags");
                for (int j = 0; j < tagsArray.length(); j++)
                {
                    bookItem.tagsText = bookItem.tagsText + tagsArray.optString(j) + "、";
                }
                if (tagsArray.length() > 0)
                {
                    bookItem.tagsText = bookItem.tagsText.substring(0, bookItem.tagsText.length() - 1);
                }
                // 过滤已加载的书单
                if (!sids.contains(bookItem.id))
                {
                    sids.add(bookItem.id);
                    booklists.add(bookItem);
                }
            }
            getHandler().post(new Runnable()
            {
                @Override
                @SuppressLint("SetTextI18n")
                public void run()
                {
                    // nextStart moves forward by pageSize however many items came back or survived
                    // the duplicate filter; the field comments trace an example.
                    nextStart = nextStart + pageSize;
                    if (nextStart <= totalCount)
                    {
                        loadingMore = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else
                    {
                        loadingMore = false;
                        // Paging is over: loadingMore stays false, so scroll events send nothing
                        // more.
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                    }
                    if (adapter != null)
                    {
                        adapter.setList(booklists);
                    }
                }
            });
        } catch (Exception e)
        {
            LOG.e(e);
            // A parse failure is handled like a failed request: the footer is enabled as a retry
            // and the error text is shown.
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    footerView.setEnabled(true);
                    loadingMore = false;
                    loadMoreProgress.setVisibility(View.GONE);
                    loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                }
            });
        }
    }
    /**
     * @ description 加载更多书单
     */
    public void loadMoreBooklists()
    {
        // Requests go out only when loadingMore was set by the channel parse, a previous page or a
        // footer click.
        if (loadingMore)
        {
            // The gate is cleared before the request so that scroll events fired while it is
            // running do not start a second one.
            loadingMore = false;
            HttpsClient httpsGet = new HttpsClient(new NetCallback()
            {
                @Override
                public void onResult(int what, Object obj)
                {
                    switch (what)
                    {
                        case 0: // 请求失败
                        {
                            getHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    footerView.setEnabled(true);
                                    loadingMore = false;
                                    loadMoreProgress.setVisibility(View.GONE);
                                    loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                                }
                            });
                        }
                        break;
                        case 5: // 请求成功
                        {
                            if (obj == null)
                                return;
                            String json = (String) obj;
                            parseMoreBooklists(json);
                        }
                        break;
                    }
                }
            });
            String mURL = URL.URL_BOOKLIST_CHANNEL_MORE;
            ArrayMap<String, String> mParam = new ArrayMap<>();
            mParam.put("user_name", Account.getInstance().getUserName());
            // Pages come from the class stored in classId by parseChannelBooklists, starting at
            // nextStart.
            mParam.put("class_id", classId);// 广场分类 ID
            mParam.put("start", String.valueOf(nextStart));
            mParam.put("size", String.valueOf(pageSize));
            AccountLoginBase.signParamsWithHash(mParam);
            httpsGet.postForm(URL.appendURLParamNoSign(mURL), mParam);
        }
    }
    /**
     * @ description 加载书单标签
     */
    public void loadSearchTags()
    {
        // When offline, only the retry view is shown; the loading view is not touched.
        if (Device.getNetType() == -1)
        {
            noNetSearchView.setVisibility(View.VISIBLE);
            return;
        } else
        {
            noNetSearchView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // The loading icon's background animation runs while the tags are being fetched.
            AnimationDrawable animation = (AnimationDrawable) loadingIconView.getBackground();
            animation.start();
        }
        HttpsClient httpsGet = new HttpsClient(new NetCallback()
        {
            @Override
            public void onResult(int what, Object obj)
            {
                switch (what)
                {
                    case 0: // 请求失败
                    {
                        getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // On failure the loading view is removed from the tags layout, not
                                // just hidden, and the retry view is shown.
                                searchTagsLayout.removeView(loadingView);
                                searchTagsLayout.invalidate();
                                noNetSearchView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;
                    case 5: // 请求成功
                    {
                        if (obj == null)
                            return;
                        String json = (String) obj;
                        parseTags(json);
                    }
                    break;
                }
            }
        });
        String mURL = URL.URL_BOOKLIST_SEARCH_TAG;
        ArrayMap<String, String> mParam = new ArrayMap<String, String>();
        // This request carries no user name, only the signed empty map.
        AccountLoginBase.signParamsWithHash(mParam);
        httpsGet.postForm(URL.appendURLParamNoSign(mURL), mParam);
    }

    private void parseTags(String json)
    {
        try
        {
            // The map is emptied first so that a retry replaces the earlier tags instead of adding
            // to them.
            tagMap.clear();
            JSONObject root = new JSONObject(json);
            JSONArray array = root.optJSONArray("body");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jsm = array.optJSONObject(i);
                JSONArray jsa = jsm.optJSONArray("values");
                String mainTag = jsm.optString("name");
                ArrayList<String> tags = new ArrayList<String>();
                for (int j = 0; j < jsa.length(); j++)
                {
                    tags.add(jsa.getString(j));
                }
                // LinkedHashMap keeps the main tags in response order, which is the order
                // renderTags adds their blocks.
                tagMap.put(mainTag, tags);
            }
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    // Rendering runs only after the whole map has been parsed without an
                    // exception.
                    loadingView.setVisibility(View.GONE);
                    searchTagsLayout.invalidate();
                    renderTags();
                }
            });
        } catch (Exception e)
        {
            getHandler().post(new Runnable()
            {
                public void run()
                {
                    loadingView.setVisibility(View.GONE);
                    searchTagsLayout.invalidate();
                    noNetSearchView.setVisibility(View.VISIBLE);
                }
            });
            LOG.e(e);
        }
    }
    /**
     * @ description 显示书单标签
     */
    private void renderTags()
    {
        // Each main tag gets one inflated block with its name and a grid of its sub tags, and the
        // blocks are appended to searchTagsLayout in map order.
        for (Map.Entry<String, ArrayList<String>> entry : tagMap.entrySet())// 大标签
        {
            String name = entry.getKey();
            final ArrayList<String> tags = entry.getValue();
            final View mainTagsView = View.inflate(this, R.layout.booklist_channel_tag_item, null);
            ((TextView) mainTagsView.findViewById(R.id.booklist_tags_name)).setText(name);
            LimitGridView limitGrid = (LimitGridView) mainTagsView.findViewById(R.id.booklist_tags_limit);
            limitGrid.setGridViewMode(1);
            limitGrid.setFixedLineCount(4);
            // The row limit is size / 4 + 1 in integer math: 3 tags give 1, 8 give 3 and 9 give 3.
            limitGrid.setMaxRowCount(tags.size() / 4 + 1);
            limitGrid.setMinSpacingX(Util.dipToPixel(this, 7.5F));
            limitGrid.setMinSpacingY(Util.dipToPixel(this, 7.5F));
            limitGrid.setItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                    // The clicked cell's position indexes the same tags list the grid adapter
                    // shows, so the sub tag string is sent with TYPE_TAG.
                    intent.putExtra(EXTRA_TAG_STR, tags.get(position));// 小标签
                    intent.putExtra(EXTRA_TYPE, TYPE_TAG);
                    startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            });
            limitGrid.setAdapter(new BaseAdapter()
            {
                @Override
                public int getCount()
                {
                    return tags.size();
                }

                @Override
                public Object getItem(int pos)
                {
                    return tags.get(pos);
                }

                @Override
                public long getItemId(int pos)
                {
                    return pos;
                }

                @SuppressWarnings("deprecation")
                @Override
                public View getView(int pos, View convertView, ViewGroup parent)
                {
                    // Each cell is inflated fresh without reusing convertView. Its background is a
                    // pressed-state drawable built from two framed RoundRectDrawables, a lighter
                    // one for normal and a darker one for pressed.
                    View view = LayoutInflater.from(ActivityBookListChannel.this).inflate(R.layout.booklist_channel_general_text_view, parent, false);
                    TextView textView = view.findViewById(R.id.search_general__text_view_text);
                    int fillColor = Color.rgb(248, 248, 248);
                    RoundRectDrawable normalDrawable = new RoundRectDrawable(fillColor);
                    normalDrawable.setFrameColor(Color.rgb(238, 238, 238)); // GRAY
                    normalDrawable.setHasFrame(true);
                    RoundRectDrawable pressedDrawable = new RoundRectDrawable(Color.rgb(240, 240, 240)); // GRAY
                    pressedDrawable.setFrameColor(Color.rgb(230, 230, 230));
                    pressedDrawable.setHasFrame(true);
                    textView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normalDrawable, pressedDrawable));
                    String tag = (String) getItem(pos);
                    textView.setText(tag);
                    return view;
                }
            });
            limitGrid.getAdapter().notifyDataSetChanged();
            searchTagsLayout.addView(mainTagsView);
        }
    }
    /*-------------------------Toolbar部分----------------------------------*/
    @Override
    public void assembleToolbar()
    {
        // The title and the menu are set before the click listener that handles the menu's two
        // items.
        mToolbar.setTitle(R.string.booklist_channel_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_channel);
        //toolbar的事件监听
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                switch (menuItem.getItemId())
                {
                    // 我的书单
                    case R.id.menu_booklist_channel_my_bklist:
                        Intent intent0 = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
                        startActivity(intent0);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    // 搜索书单
                    case R.id.menu_booklist_channel_search:
                        // The search plugin is launched with a searchResult action and a bkList
                        // data string; any exception is only logged.
                        try
                        {
                            Bundle bd = new Bundle();
                            bd.putString("action", "searchResult");
                            bd.putString("data", "{'type':'bkList'}");
                            PluginFactory.launchSearchPlugin(ActivityBookListChannel.this, bd, 0);
                        } catch (Exception e)
                        {
                            LOG.e(e);
                        }
                        break;
                }
                return true;
            }
        });
        // 初始化听书动效
        trendsView = new PlayTrendsView(this);
        // The play trends view is sized from dimens and padded before it is added to the toolbar.
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addCustomView(trendsView);
        // The trends view is handed to AudioPlayEntryUtils after being added to the toolbar.
        AudioPlayEntryUtils.addView(trendsView);
    }
    /*-------------------------生命周期----------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before initViews looks up its views, and initViews must run
        // before loadChannel, which uses noNetChannelView, listView and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel);
        AccountLoginBase.showLoginIfNeeded();
        initViews();
        loadChannel();
        // For shortcut entries the channel layout is toggled 300 ms after creation.
        if (getIntent().getIntExtra(EXTRA_ENTRY_TYPE, ENTRY_TYPE_NORMAL) == ENTRY_TYPE_SHORTCUT)
        {
            getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    channelLayout.toggle();
                }
            }, 300);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // The slide-right transition is applied after super.finish.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 4353 are handled; all others are ignored.
        if (requestCode == 4353)
        {
            if (null != data)
            {
                // -1 means the extra was absent, and the matching field is left as it was. collect
                // maps to favCount (fav_num) and doLike maps to likeCount (like), the same fields the
                // row shows as its last two values.
                int lis = data.getIntExtra("collect", -1);
                int likes = data.getIntExtra("doLike", -1);
                if (booklists != null)
                {
                    // clickedPosition comes from the last row click. The counts are written into
                    // the shared bean, and setList copies the list again so the row shows them.
                    BookListChannelItemBean b = booklists.get(clickedPosition);
                    if (b != null && adapter != null)
                    {
                        if (lis != -1)
                        {
                            b.favCount = lis;
                        }
                        if (likes != -1)
                        {
                            b.likeCount = likes;
                        }
                        adapter.setList(booklists);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // While channelLayout.state is 11, back toggles the layout and consumes the key
            // instead of leaving the screen.
            if (channelLayout.state == 11)
            {
                channelLayout.toggle();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * @ description 各个Item控件的ViewHolder
     */
    public static class ChannelItemHolder
    {
        /**
         * Set again on every bind so that click listeners read the booklist the row shows now.
         */
        private BookListChannelItemBean booklist;
        private TextView               titleNameView;
        private TextView               moreView;
        private View                   titleBgView;
        private View                   titleLayout;
        private BookListChannelIconView picView;
        /**
         * The cache key of the cover bound last; the image callback checks its response key
         * against this before drawing, so a response that arrives after the row was recycled is
         * dropped.
         */
        private String                 coverKey;
        private View                   bottomView;
        private ImageView              picBgView;
        private BookListItemTextView itemTextView;

        private ChannelItemHolder()
        {
        }

        public TextView getTitleNameView()
        {
            return titleNameView;
        }

        public TextView getMoreView()
        {
            return moreView;
        }

        public View getTitleBgView()
        {
            return titleBgView;
        }

        public View getTitleLayout()
        {
            return titleLayout;
        }

        public BookListChannelIconView getPicView()
        {
            return picView;
        }

        public BookListItemTextView getItemTextView()
        {
            return itemTextView;
        }

        public ImageView getPicBgView()
        {
            return picBgView;
        }

        public View getBottomView()
        {
            return bottomView;
        }

        public String getCoverKey()
        {
            return coverKey;
        }

        /**
         * Each setter returns the value it assigned.
         */
        public TextView setTitleNameView(TextView titleNameView)
        {
            return this.titleNameView = titleNameView;
        }

        public TextView setMoreView(TextView moreView)
        {
            return this.moreView = moreView;
        }

        public View setTitleBgView(View titleBgView)
        {
            return this.titleBgView = titleBgView;
        }

        public View setTitleLayout(View titleLayout)
        {
            return this.titleLayout = titleLayout;
        }

        public BookListChannelIconView setPicView(BookListChannelIconView picView)
        {
            return this.picView = picView;
        }

        public BookListChannelItemBean getBooklist()
        {
            return booklist;
        }

        public BookListChannelItemBean setBooklist(BookListChannelItemBean booklist)
        {
            return this.booklist = booklist;
        }

        public ImageView setPicBgView(ImageView picBgView)
        {
            return this.picBgView = picBgView;
        }

        public View setBottomView(View bottomView)
        {
            return this.bottomView = bottomView;
        }

        public String setCoverKey(String coverKey)
        {
            return this.coverKey = coverKey;
        }

        public BookListItemTextView setItemTextView(BookListItemTextView itemTextView)
        {
            return this.itemTextView = itemTextView;
        }
    }
}
