/*
 * Shows one cartoon's chapter list and its bookmark list as two tabs of a pager, and opens the
 * reader from either list. onCreate reads the intent extras, builds both pages and shows a
 * spinner. It then starts a PaintListThread whose listener posts message codes that handleMessage
 * passes to showChapters. Bookmarks are read from DBAdapter at build time. Deleting a bookmark
 * queues a cloud-sync deletion before removing the database rows. Download events refresh the
 * matching visible chapter row and the unfinished-download badge.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.app.ui.ActivityBase;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.AutoOrderFeeManager;
import app.core.BookDownloadTask;
import app.core.CartoonDownloadEvent;
import app.core.ChapterDownloadItem;
import app.core.CartoonChapterListAdapter;
import app.core.FileDownloadInfo;
import app.core.IcuCache;
import app.core.StringUtil;
import app.core.TaskEventListener;

/**
 *  漫画章节与书签列表页面
 */
public class ActivityCartoonChapters extends CartoonDownloadBaseActivity {

    /**
     * Codes 910008 and 910009 both carry a BookDownloadTask and lead to showChapters, 910010 is
     * consumed with no visible change, and any other code falls through to the parent class.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 910008:
            case 910009:
                // The task may be null; showChapters turns a null task into the retry error view.
                BookDownloadTask bookDownloadTask = (BookDownloadTask) msg.obj;
                showChapters(bookDownloadTask);
                result = true;
                break;
            case 910010:
                result = true;
                break;

            default:
                break;
        }
        // Because of the short-circuit, the parent only sees messages this switch did not handle.
        return result || super.handleMessage(msg);
    }

    private CartoonChapterListAdapter chapterAdapter;
    private CartoonBookmarkAdapter bookMarkAdapter;

    private View headerView;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    private ChapterPagerAdapter pagerAdapter;
    /**
     * Holds exactly two pages, the chapter page at index 0 and the bookmark page at index 1,
     * matching the titles in ChapterPagerAdapter.getPageTitle.
     */
    private ArrayList<View> pages;
    private FrameLayout chapterPage;
    private FrameLayout markPage;
    private FrameLayout downloadIconContainer;
    private ListView chapterListView;
    private ListView markListView;

    private int margin;
    /**
     * Set by the pager's page listener; updateDownloadItem only refreshes rows while this is 0,
     * the chapter tab.
     */
    private int currentPage;

    private String cartoonId;
    private String bookName;
    /**
     * Falls back to 0 when the intent lacks the extra, because Bundle.getInt defaults to 0.
     */
    private int readingChapterId;
    /**
     * May be null or empty; it is reloaded from the database after each single delete and cleared
     * in memory after a full clear.
     */
    private List<BookMark> bookMarks;
    private int reserved;
    /**
     * Sits on top of the chapter list and switches between a spinner state (showLoading) and an
     * error-with-retry state (showError).
     */
    private View loadingView;
    /**
     * Badge on the download icon showing CartoonDownloadManager's unfinished count for this
     * cartoon.
     */
    private UIPointFrameLayout downloadPointView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoon_chapter_layout);

        headerView = findViewById(R.id.ll_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        margin = Util.dipToPixel2(getApplicationContext(), 15);
        // Extras must be read before initViews, which parses cartoonId as an integer for the
        // bookmark query and passes readingChapterId to the chapter adapter.
        readIntentExtras(getIntent());
        initViews();
        // Relies on loadingView, which initViews has just inflated.
        showLoading();
        PaintListThread paintListThread = new PaintListThread(new PaintListThread.Params(true,false,cartoonId));
        paintListThread.setCaroontPaintListListener(paintListener);
        // The chapter list loads asynchronously; its results reach this activity only through
        // paintListener.
        paintListThread.start();
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attaches the adapter here, after onCreate has given it both pages, so the tab strip can
        // read their titles.
        setupViewPager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows and the badge so download progress made while the activity was in the
        // background is shown on return.
        chapterAdapter.notifyDataSetChanged();
        if (downloadPointView != null) {
            downloadPointView.setPoint(CartoonDownloadManager.getInstance().getUnfinishedCount(cartoonId));
        }
    }

    @Override
    public void assembleToolbar() {
        // The menu label follows the saved sort flag: enabled gives cartoon_chapter_sort, disabled
        // gives cartoon_chapter_sort_r, the same mapping onToolMenuItemClick applies after a
        // toggle.
        mToolbar.setTitle(StringUtil.formatTitle(bookName));
        String menuTitle = null;
        if (CartoonHelper.isChapterSortEnabled(cartoonId)) {
            menuTitle = APP.getString(R.string.cartoon_chapter_sort);
        } else {
            menuTitle = APP.getString(R.string.cartoon_chapter_sort_r);
        }
        mToolbar.inflateMenu(R.menu.menu_cartoon_chap);
        MenuItem menuItem = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        menuItem.setTitle(menuTitle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Before any chapters have loaded the click does nothing, so the saved flag is never
        // flipped without the list also being reversed. Example: list [1,2,3] with the flag false
        // becomes [3,2,1] with the flag true and the label cartoon_chapter_sort.
        CartoonChapterListAdapter adapter = chapterAdapter;
        List<ChapterDownloadItem> paints = adapter == null ? null : adapter.getPaints();
        if (paints == null || paints.size() <= 0)
            return true;
        boolean isEnabled = CartoonHelper.isChapterSortEnabled(cartoonId);
        CartoonHelper.setChapterSortEnabled(cartoonId, !isEnabled);
        if (isEnabled) {
            item.setTitle(R.string.cartoon_chapter_sort_r);
        } else {
            item.setTitle(R.string.cartoon_chapter_sort);
        }
        int size = paints.size();
        if (size > 0) {
            Collections.reverse(chapterAdapter.getPaints());
            // Hands the same, now reversed, list back to the adapter.
            chapterAdapter.setPaints(chapterAdapter.getPaints());
        }
        return true;
    }


    /**
     * Serves the two prebuilt page views instead of creating views per position.
     */
    public class ChapterPagerAdapter extends PagerAdapter {

        private List<View> pages;

        public ChapterPagerAdapter() {

        }

        public void setPages(List<View> pages) {
            this.pages = pages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, as instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return ActivityCartoonChapters.this.getResources().getString(R.string.read_chap);
            case 1:
                return ActivityCartoonChapters.this.getResources().getString(R.string.read_mark);
            default:
                return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the same View instance every time; destroyItem removes it from the container so
            // it can be added again later.
            View v = pages.get(position);
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skips positions beyond the current page list instead of indexing past its end.
            if (position < pages.size()) {
                container.removeView(pages.get(position));
            }
        }
    }

    /**
     * A tab click moves the pager, and each page change records currentPage and shows or hides the
     * sort menu item.
     */
    private void setupViewPager() {
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int what) {
                currentPage = what;
                animateSortMenu(currentPage);
            }

        });
    }

    private void showChapters(BookDownloadTask bookTask) {
        hideLoading();
        // A name carried by the loaded task replaces the toolbar title set from the intent's
        // bookName.
        if (bookTask != null && bookTask.bookName != null)
            mToolbar.setTitle(StringUtil.formatTitle(bookTask.bookName));
        List<ChapterDownloadItem> paints = bookTask == null ? null : bookTask.getPaints();

        // A null task or an empty chapter list both end in the retry error view.
        if (paints == null || paints.size() <= 0) {
            showError();
        } else {

            // The list arrives in loaded order and is reversed once when the saved flag is set,
            // matching what the sort toggle does to a loaded list.
            if (CartoonHelper.isChapterSortEnabled(cartoonId)) {
                Collections.reverse(paints);
            }
            chapterAdapter.setPaints(paints);
            // The index is looked up after any reversal, so it is a position in the displayed
            // order. Example: ten chapters with ids 1 to 10, reversed, with reading chapter 3,
            // give index 7.
            int index = readingChapterIndex(paints);
            // Places the reading chapter one third of the list's measured height below its top.
            chapterListView.setSelectionFromTop(index, chapterListView.getMeasuredHeight() / 3);
            // The download icon is hidden before loading and shown after a successful load.
            downloadIconContainer.setVisibility(View.VISIBLE);
            CartoonDownloadManager manger = CartoonDownloadManager.getInstance();
            downloadPointView.setPoint(manger.getUnfinishedCount(cartoonId));
        }
    }


    /**
     * 当数据加载失败，提示用户点击进行重新加载
     */
    @SuppressWarnings("deprecation")
    private void showError() {
        // Switches the shared loading view from spinner to error state by hiding the progress bar
        // and showing the prompt image and text.
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_anim_image);
        TextView errorTxt = (TextView) loadingView.findViewById(R.id.loading_anim_txt);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.cartoon_chapter_error_prompt);
        String errorTipStr = getResources().getString(R.string.default_tip_no_Net);
        SpannableStringBuilder builder = new SpannableStringBuilder(errorTipStr);
        // Colours the text from the character after the first comma to the end. If there is no
        // comma, indexOf gives -1, the start becomes 0 and the whole tip is coloured.
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_common_accent)), errorTipStr.indexOf(',') + 1, errorTipStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置部分字体颜色
        errorTxt.setText(builder);
        errorTxt.setVisibility(View.VISIBLE);
        // Tapping the tip retries with the same loader setup as onCreate, and each tap starts a
        // new thread.
        errorTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLoading();

                PaintListThread paintListThread = new PaintListThread(new PaintListThread.Params(true,false,cartoonId));
                paintListThread.setCaroontPaintListListener(paintListener);
                paintListThread.start();
            }
        });
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示加载转动的progressbar
     */
    private void showLoading() {
        // Inverse of showError: hides the error container and shows the progress bar over the
        // chapter list.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载视图
     */
    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 创建章节列表与书签列表
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({ "InflateParams", "RtlHardcoded" })
    private void initViews() {
        // Builds the chapter page (list, download icon and loading view) and the bookmark page
        // (list or empty placeholder), then hands both pages to the pager adapter.
        pagerAdapter = new ChapterPagerAdapter();
        pages = new ArrayList<View>();
        LayoutInflater inflater;
        chapterPage = new FrameLayout(getApplicationContext());
        chapterListView = new ListView(getApplicationContext());
        inflater = LayoutInflater.from(getApplicationContext());
        loadingView = inflater.inflate(R.layout.loading_anim_layout, null);
        // Transparent cache hint and selector with a one-pixel divider; the marks list below gets
        // the same styling.
        chapterListView.setCacheColorHint(0);
        chapterListView.setSelector(new ColorDrawable(0));
        chapterListView.setCacheColorHint(0);

        chapterListView.setSelector(new ColorDrawable(0));
        chapterListView.setVerticalScrollBarEnabled(false);
        chapterListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
        chapterListView.setDividerHeight(1);
        chapterListView.setVerticalScrollBarEnabled(false);
        chapterListView.setHorizontalScrollBarEnabled(false);
        chapterListView.setScrollingCacheEnabled(false);
        chapterListView.setFadingEdgeLength(0);
        chapterListView.setScrollbarFadingEnabled(false);
        chapterListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, so the tapped chapter is found
                // correctly in either sort order.
                ChapterDownloadItem bookTask = chapterAdapter.getItem(position);
                int newChapterPos = bookTask.chapterId;
                // bookId must parse as an integer; the list is closed once the reader has been
                // asked to open at that chapter.
                CartoonUtil.openCartoonDefault(Integer.parseInt(bookTask.bookId), newChapterPos, 1);
                //漫画目录点击埋点
                AutoOrderFeeManager.getInstance().setPk("CLI_chapter_click","chapList");
                finish();
            }

        });
        // The adapter receives the reading chapter at creation; onNewIntent later updates it
        // through setReadingChapterId.
        chapterAdapter = new CartoonChapterListAdapter(getApplicationContext(), readingChapterId);

        chapterListView.setAdapter(chapterAdapter);

        View vd = View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon, null);
        downloadIconContainer = (FrameLayout) vd;
        downloadPointView = (UIPointFrameLayout) downloadIconContainer.findViewById(R.id.point_down_num);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pins the download icon to the bottom-right corner of the chapter page, over the list.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        downloadIconContainer.setLayoutParams(layoutParams);
        downloadIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CartoonUtil.showSelectionsFragment(cartoonId,"",0);
            }
        });
        downloadIconContainer.setVisibility(View.GONE);
        // The order of addView sets the drawing order: loadingView is added last so it covers both
        // the list and the icon.
        chapterPage.addView(chapterListView);
        chapterPage.addView(downloadIconContainer);
        chapterPage.addView(loadingView);

        pages.add(chapterPage);
        // Bookmarks are read synchronously from the database, keyed by the local book row found
        // for the numeric cartoonId. An unknown book counts as having no marks.
        BookItem bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        bookMarks = bookItem == null ? null : DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
        markPage = new FrameLayout(getApplicationContext());
        // With no marks, only the placeholder is built, and neither markListView nor
        // bookMarkAdapter is created.
        if (bookMarks == null || bookMarks.size() <= 0) {
            showEmptyMarks();
        } else {
            markListView = new ListView(getApplicationContext());

            markListView.setCacheColorHint(0);
            markListView.setSelector(new ColorDrawable(0));
            markListView.setVerticalScrollBarEnabled(false);
            markListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_common_divider_line)));
            markListView.setDividerHeight(1);
            markListView.setVerticalScrollBarEnabled(false);
            markListView.setHorizontalScrollBarEnabled(false);
            markListView.setScrollingCacheEnabled(false);
            markListView.setFadingEdgeLength(0);
            markListView.setScrollbarFadingEnabled(false);
            markListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            markListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The mark comes from the row view's tag_key tag; rows without one ignore the
                    // tap.
                    BookMark bookTask = (BookMark) view.getTag(R.id.tag_key);
                    if(bookTask != null){
                        // parsePageSize splits the stored position into two integers, passed in
                        // the same slots as the chapter id and the 1 used for a chapter tap.
                        int[] result = CartoonUtil.parsePageSize(bookTask.mPositon);
                        CartoonUtil.openCartoonDefault(Integer.parseInt(cartoonId), result[0], result[1]);
                        finish();
                    }
                }
            });

            markListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    BookMark book = (BookMark) view.getTag(R.id.tag_key);
                    if(book != null){
                        showMarkMenu(book);
                    }
                    // Returns true to consume the long press, so no item click follows it.
                    return true;
                }
            });
            bookMarkAdapter = new CartoonBookmarkAdapter(getApplicationContext(), cartoonId);

            markListView.setAdapter(bookMarkAdapter);
            bookMarkAdapter.setBookMarks(bookMarks);
            markPage.addView(markListView);
        }
        // The mark page is added in both branches, so the pager always has exactly two pages.
        pages.add(markPage);

        pagerAdapter.setPages(pages);
    }

    /**
     * Reuses the loading layout with the spinner hidden as a no-bookmarks placeholder.
     * removeAllViews drops any existing list, so this also works after the last mark has been
     * deleted.
     */
    private void showEmptyMarks(){
        ViewGroup markEmpty = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);
        markEmpty.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        markEmpty.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) markEmpty.findViewById(R.id.loading_anim_image);
        TextView hintText = (TextView) markEmpty.findViewById(R.id.loading_anim_txt);
        imageView.setImageResource(R.drawable.default_pic_no_data);
        hintText.setText(R.string.tip_book_no_mark);
        markPage.removeAllViews();
        markPage.addView(markEmpty);
    }
    /**
     * 读取Intent 中的Extra 值
     *
     * @param intent
     */
    private void readIntentExtras(Intent intent) {
        // With a null intent or no extras the fields keep their previous values. Missing keys give
        // a null string or 0.
        Bundle bundle = intent == null ? null : intent.getExtras();


        if (bundle != null) {
            cartoonId = bundle.getString("cartoonId");
            bookName = bundle.getString("bookName");
            readingChapterId = bundle.getInt("readingChapterId");

        }
    }

    /**
     *
     * @param intent Activity 重复生成的Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // A reused activity only re-marks and scrolls to the new reading chapter; the chapter and
        // bookmark data are not reloaded.
        super.onNewIntent(intent);
        readIntentExtras(intent);
        chapterAdapter.setReadingChapterId(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        chapterListView.setSelectionFromTop(readingChapterIndex(chapterAdapter.getPaints()), chapterListView.getMeasuredHeight() / 3);//可见的高度的1/3
    }

    /**
     * Linear search for the first item whose chapterId equals readingChapterId.
     */
    private int readingChapterIndex(List<ChapterDownloadItem> paints) {
        int size = paints == null ? 0 : paints.size();
        for (int index = 0; index < size; index++) {
            if (readingChapterId == paints.get(index).chapterId)
                return index;
        }
        // 未找到正在阅读的章节时定位到第一项
        return 0;
    }

    /**
     * Only footer event 11 clears. Cloud deletions for all marks are queued first, then the
     * database rows are deleted by the local book ID. The list is emptied and the placeholder
     * shown only if that delete succeeds, while the adapter is refreshed in either case.
     */
    private void showClearDialog(final String message) {
        APP.showDialog_custom(
                APP.getString(R.string.mark_clear), message,
                R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        if (what == 11) {

                            long mLocaBookID = uploadBookMarks(cartoonId);

                            if (DBAdapter.getInstance().deleteBookMarkByBookId(mLocaBookID)) {
                            	bookMarks.clear();
                                showEmptyMarks();
                            }
                            bookMarkAdapter.setBookMarks(bookMarks);
                        }
                    }

                }, true, null);

    }

    /**
     * Builds one sync key per stored mark from bookID and the mark's position, and queues them
     * with CloudSyncManager. It must run before the database delete because it reads the marks
     * from the database. Returns the local book row ID, or 0 for an empty ID or an unknown book.
     */
    private long uploadBookMarks(String bookID) {
        if (StringUtil.isEmpty(bookID)) {
            return 0;
        }
        BookItem bookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookID));
        if (bookItem == null) {
            return 0;
        }
        ArrayList<String> deleteList = new ArrayList<String>();
        ArrayList<BookMark> allList = DBAdapter.getInstance()
                .queryBookMarksA(bookItem.mID);
        int allMarkCount = allList == null ? 0 : allList.size();
        for (int i = 0; i < allMarkCount; i++) {
            deleteList.add(CloudUtil.concatTwo(bookID,
                    allList.get(i).mPositon));
        }
        CloudSyncManager
                .getInstance()
                .addToCacheIfEnabled(bookID,
                        1,
                        deleteList);
        return bookItem.mID;
    }

    /**
     * Builds a single sync key in the same format as uploadBookMarks and hands it to
     * deleteNotesLocal; an empty book ID sends nothing.
     */
    private void deleteMarkOnCloud(String mBookID, BookMark toDeleteMark) {
        if (StringUtil.isEmpty(mBookID)) {
            return;
        }
        String markKey = CloudUtil.concatTwo(mBookID,
                toDeleteMark.mPositon);
        ArrayList<String> deleteList = new ArrayList<String>();
        deleteList.add(markKey);
        CloudSyncManager
                .getInstance()
                .deleteNotesLocal(
                        1,
                        mBookID, deleteList);
    }

    /**
     * LinkedHashMap keeps insertion order, so delete is listed before clear, and the switch
     * matches the clicked id against the keys 1 and 2 put in the map.
     */
    public void showMarkMenu(final BookMark toDeleteMark) {
        if(toDeleteMark == null){
            return;
        }
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(1, APP.getResources().getString(R.string.mark_delete));
        map.put(2, APP.getResources().getString(R.string.mark_clear));
        mListDialogHelper = new ListDialogHelper(this, map);
        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // Queues the cloud deletion and then removes the row. The list is then
                        // reloaded from the database rather than edited in memory, which requires
                        // the book row for cartoonId to exist.
                        deleteMarkOnCloud(cartoonId, toDeleteMark);
                        DBAdapter.getInstance().deleteBookMark(toDeleteMark.mID);
                        BookItem item = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
                        bookMarks = DBAdapter.getInstance().queryBookMarksA(item.mID);
                        if(bookMarks == null || bookMarks.size() < 1){
                                showEmptyMarks();
                        }
                        bookMarkAdapter.setBookMarks(bookMarks);
                        break;
                    case 2:
                        showClearDialog(APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(this, itemClickListener).show();
    }

    /**
    * 隐藏或显示排序菜单
    * @param which 选择的viewpager 页面
    */
    public void animateSortMenu(int which){
        // Page 0, the chapter tab, makes the sort item visible and enabled; any other page
        // disables and hides it.
        final MenuItem sortMenu = mToolbar.getMenu().findItem(R.id.menu_cartoon_sort_id);
        if(which == 0){

                sortMenu.setVisible(true);
                sortMenu.setEnabled(true);

                final TranslateAnimation anim= new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                anim.setDuration(300);
                anim.setFillAfter(true);

        }else{
                final TranslateAnimation anim= new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                anim.setDuration(300);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sortMenu.setVisible(false);
                    }
                });
                sortMenu.setEnabled(false);
                sortMenu.setVisible(false);
        }

    }

    /**
     * 章节列表加载监听器
     */
    private TaskEventListener paintListener = new TaskEventListener() {

        // Events 4 and 2 reload the IcuCache entry for this cartoon and then post 910008 or
        // 910009. Event 1 posts 910010 without a reload, and other events are ignored. Views are
        // not touched here; the chapters are shown by showChapters once handleMessage receives the
        // code.
        @Override
        public void onTaskEvent(int what, BookDownloadTask bookTask, String errorInfo) {
            switch (what) {
                case 4:
                    IcuCache.getInstance().reload(cartoonId);
                    APP.sendMessage(910008, bookTask);
                    break;
                case 2:
                    IcuCache.getInstance().reload(cartoonId);
                    APP.sendMessage(910009, bookTask);
                    break;
                case 1:
                    APP.sendMessage(910010, bookTask);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void updateDownloadItem(CartoonDownloadEvent event) {
        // Only rows currently laid out are scanned, so off-screen chapters pick up the new state
        // when they are next bound. Nothing is scanned while the bookmark tab is selected.
        if(event != null && currentPage==0){
            int size = chapterListView.getChildCount();
            for(int i=0;i<size;i++){
                View view=  chapterListView.getChildAt(i);
                ChapterDownloadItem bookTask = (ChapterDownloadItem)view.getTag(R.id.tag_key);
                // A row matches on both chapter id and cartoon id, and only the first match is
                // rebound with the event's status.
                if (event.chapterId == bookTask.chapterId&&bookTask.bookId.equals(event.cartoonId)) {
                    chapterAdapter.bindItemView(view, bookTask, new FileDownloadInfo(bookTask.paintPath, null, event.status, false, false));
                    break;
                }
            }

        }
        // The badge is updated for every event, whichever tab is showing.
        if(downloadPointView!=null){
            CartoonDownloadManager manger = CartoonDownloadManager.getInstance();
            downloadPointView.setPoint(manger.getUnfinishedCount(cartoonId));
        }
    }

}
