package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Permission.PermissionHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.BookShareStatus;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.util.CloudBookUtil;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailApi;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityInfo2;
import app.core.BookDetailNavigator;
import app.core.BookInfo3;
import app.core.BookOpener;
import app.core.LifecycleCallbacks;
import app.core.LoadCallback;
import app.core.NetCallback;
import app.core.PageRouter;
import app.core.ReaderStateRecovery;
import app.core.Refreshable2;
import app.core.StringUtil;
import app.core.SyncMessage;
import app.core.ViewHandler;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements LifecycleCallbacks
{
    /**
     * Normal is browsing. The two edit modes differ in whether books are being dragged.
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag,
    }

    private static final Object LOCK = new Object();

    private FrameLayout                     shelfFrame;
    private View searchText;
    private EditText searchEdit;
    private ImageView searchIcon;
    private ImageView blurImage;
    private DigestLayout                      digestLayout;

    public                                             ShelfMode                         shelfMode   = ShelfMode.Normal;
    private BookInfo3                                 currentBook = null;
    private String                           currentClassName;

    private OpenBookView openBookView;
    private Point                             firstPoint;
    private SyncMessage               bookAnimationConfig;
    private BookImageView clickedBookView;
    private boolean                                    isOpenAnimating  = false;
    private boolean                                    isMoving    = false;
    private boolean mIsPendingDelete = false;

    private BookCityWindow bookCityWindow;

    private ViewShelfHeadParent   shelfHeadParent;
    private BookShelfFrameLayout folderFrameLayout;
    private BookShelfFrameLayout shelfFrameLayout;
    private ViewGridBookShelf    bookGrid;
    private LoadCallback                       searchListener = new LoadCallback()
                                                               {
                                                                   @Override
                                                                   public void onSearch(String text)
                                                                   {
                                                                       onSearchTextChanged(BookShelfFragment.this, text);
                                                                   }
                                                               };

    private SignManager signManager;

    public ZYDialog dialog;

    private TextView bookList;
    private TextView bottomLabel;
    private LinearLayout folderContainer2;
    private int editBarHeight;
    private int editBarHeight2;
    private boolean allSelected = false;

    private BottomEditLayout bottomEditLayout;
    private RelativeLayout draggableBottomView;

    private Refreshable2 recycleListener = new Refreshable2()
    {
        @Override
        public void onRecycled()
        {
            // Detaches the listener and drops the window before reloading, so a recycled window is
            // not reused.
            if (getBookCityWindow(BookShelfFragment.this) != null)
            {
                getBookCityWindow(BookShelfFragment.this).setIRecyleBkWDCListener(null);
                setBookCityWindow(BookShelfFragment.this, null);
            }
            reloadShelf();
        }
    };

    /**
     * Counts exclude voice books. With one selection a shelf-wide share of that book is used. With
     * several, one book-city book is shared as a local book, two or more go through a server
     * request, and none gives the local-book tip.
     */
    private void shareSelectedBooks(final int id, ArrayMap<String, String> arrayMap) {
        String str1;
        BookItem localbookd;
        int len = BookshelfEditManager.getInstance().getSelectSizeWithoutVoice();
        int len2;
        if (len == 1) {
            ArrayList<BookInfo3> mBookCityBooks = BookshelfEditManager.getInstance().getBookCityBook();
            len2 = mBookCityBooks != null ? mBookCityBooks.size() : 0;
            if (len2 <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else {
                Long tempId = BookshelfEditManager.getInstance().getNoneVoiceBookid();
                localbookd = DBAdapter.getInstance().queryBook(tempId.longValue());
                if (localbookd != null) {
                    Share.getInstance().shareBook(getActivity(), String.valueOf(localbookd.mBookID), null);
                    // "num" records the action id and the book-city count, e.g. id 3 with 2 books
                    // gives "3_2". In this branch it is stored only when the database lookup finds
                    // the book.
                    str1 = id + "_" + len2;
                    arrayMap.put("num", str1);
                }
            }
        } else if (len > 1) {
            ArrayList<BookInfo3> mBookCityBooks = BookshelfEditManager.getInstance().getBookCityBook();
            if (mBookCityBooks == null) {
                len2 = 0;
            } else {
                len2 = mBookCityBooks.size();
            }
            // In the multi-select branch "num" is recorded before any share attempt, even when no
            // book-city book is selected.
            str1 = id + "_" + len2;
            arrayMap.put("num", str1);
            if (len2 > 0) {
                if (len2 == 1) {
                    BookInfo3 mBook= mBookCityBooks.get(0);
                    if (mBook == null) {
                        return;
                    }
                    localbookd = DBAdapter.getInstance().queryBook(mBook.dbId);
                    if (localbookd != null) {
                        new BookShareStatus().shareLocalBook(localbookd, getActivity(), ShareUtil.getPosShelf());
                        return;
                    }
                    return;
                }
                new BookListDetailApi().requestMultiBookShare(mBookCityBooks, new NetCallback() {
                    public void onHttpEvent(int id, Object jsonData) {
                        // Callback id 0 is treated as a network error and 5 as a response. Any
                        // other id is ignored.
                        if (id == 0) {
                            APP.showToast(R.string.tip_net_error);
                        } else if (id == 5 && jsonData != null) {
                            String str = (String) jsonData;
                            try {
                                JSONObject jsonObjectRoot = new JSONObject(str);
                                String msg = jsonObjectRoot.getString("msg");
                                String code = jsonObjectRoot.getString("code");
                                // Sharing happens only when code is "0" and msg is "ok". Code "0"
                                // with another msg shows nothing, and a nonzero code shows the
                                // server msg as a toast.
                                if ("0".equals(code)) {
                                    if ("ok".equalsIgnoreCase(msg)) {
                                        JSONObject jsonObjectbody = jsonObjectRoot.getJSONObject("body");
                                        String desc = jsonObjectbody.optString("desc", "");
                                        String title = jsonObjectbody.optString("name");
                                        String bookId = jsonObjectbody.optString("id");
                                        String thumb = jsonObjectbody.optString("cover");
                                        String link = URL.URL_BOOKLIST_MANY_BOOK_SHARE + bookId + "&id=multi_" + bookId + "&act=share";
                                        link = URL.appendURLParam(link);
                                        // Descriptions of 60 characters or more are cut to exactly
                                        // 60, with the last three replaced by dots: a 75-character
                                        // text becomes its first 57 characters plus "...". A text
                                        // of exactly 60 characters is also changed this way.
                                        if (desc.length() >= 60) {
                                            desc = desc.substring(0, 60);
                                            StringBuilder sb = new StringBuilder(desc);
                                            sb.setCharAt(59, '.');
                                            sb.setCharAt(58, '.');
                                            sb.setCharAt(57, '.');
                                            desc = sb.toString();
                                        }
                                        desc = APP.getString(R.string.bookshelf_share_recommend) + ":" + desc;
                                        JSONObject json = BookDetailNavigator.buildShareJson(title, desc, link, thumb);

                                        ShareStatus status = new BookShareStatus();
                                        status.setBookShelfMoreBookHideEdit(false);
                                        Share.getInstance().shareWeb(getActivity(), json, status);
                                    }
                                } else {
                                    APP.showToast("" + msg);
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON, or lacks msg, code or body, ends here
                                // as a send-failed toast.
                                LOG.e(e);
                                APP.showToast(R.string.send_failed);
                            }
                        }
                    }
                });
                return;
            }
            APP.showToast(APP.getString(R.string.share_local_book_tips));
        }
    }

    private void finishOpenAnim()
    {
        // With no first point recorded there is nothing to animate back to, so the open book is
        // cleared directly. Otherwise the shelf state is updated only from onAnimationEnd; cancel
        // does nothing.
        if(!openBookView.isFirstPointSetted())
        {
            clearOpenBook();
        }
        else
        {
            openBookView.endAnim(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    updateShelfState(BookShelfFragment.this);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }
            }, bookAnimationConfig);
        }
    }

    /**
     * Returns whether target duplicates an existing folder name.
     */
    public static boolean matchesFilter(BookShelfFragment shelfFragment, String target) {
        return shelfFragment.isFolderNameDuplicate(target);
    }

    public static View.OnClickListener getItemClickListener(BookShelfFragment shelfFragment) {
        return shelfFragment.toolbarClickListener;
    }

    /**
     * Returns the blur image view.
     */
    public static ImageView getSearchIcon(BookShelfFragment shelfFragment) {
        return shelfFragment.blurImage;
    }

    /**
     * Posted so the dismiss runs on the fragment handler's thread, whatever thread calls this.
     */
    private void dismissLoadingDialog() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                getProgressDialogHelper(BookShelfFragment.this).dismissDialog();
            }
        });
    }

    private void onDigestCardClick(View v) {
        if (v == digestLayout.getSignView()) {
            // Signing is triggered only while the header is pulled down so its scroll offset is
            // negative.
            if (shelfHeadParent.getScrollY() < 0) {
                signManager.doSign();
            }
        } else if (v == digestLayout.getReadTimeView()) {
            ActivityInfo2 vo = SignManager.getInstance().getReadTimeData();
            if (vo != null) {
                Intent intent = new Intent(getActivity(), ActivityWeb.class);
                intent.putExtra("url", vo.jumpUrl);
                intent.putExtra("hideRightIcon", true);
                startActivityForResult(intent, 8453);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }
            // The click event is logged even when no read-time data exists and nothing opens.
            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "digest");
            eventMap.put("cli_res_type", "read_time");
            BEvent.clickEvent(eventMap, true, null);
        } else if (v == digestLayout.getDigestView() || v == digestLayout.getRoundImageView()) {
            DigestData data = SignManager.getInstance().getBookDigest();
            // The default digest opens no detail page, but the click is still logged.
            if (!(data == null || data.isDefault)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_digest", data);
                BaseFragment fragment = PageRouter.createFragment(PageRouter.pluginUrl("pluginwebdiff_k12bookshelfcard") + "/DigestFragment", bundle);
                if (fragment != null) {
                    getCoverFragmentManager().startFragment(fragment);
                }
            }
            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "digest");
            eventMap.put("cli_res_type", "digest");
            BEvent.clickEvent(eventMap, true, null);
        }
    }

    /**
     * When every selected book is a voice book, the shelf refreshes from storage without asking.
     * Otherwise a confirmation dialog is shown, and footer event 11 turns the loading state off.
     */
    private void deleteSelectedBooks() {
        if (BookshelfEditManager.getInstance().isAllVoiceBooks()) {
            refreshFromSdcard(true);
            return;
        }
        BookshelfDialogs.showConfirmDialog(getActivity(), APP.getString(R.string.remove_book_tip), APP.getString(R.string.bookshelf_dialog_delete_book), new IDefaultFooterListener() {

            @Override
            public void onEvent(int resId, Object o) {
                if (resId == 11) {
                    setLoadingState(BookShelfFragment.this, false);
                }
            }
        }, false);
    }

    public static ViewHandler getBookAdapter(BookShelfFragment shelfFragment) {
        return shelfFragment.footerClickListener;
    }

    public static LinearLayout getHeaderLayout(BookShelfFragment shelfFragment) {
        return shelfFragment.folderContainer2;
    }

    /**
     * Returns the search icon view.
     */
    public static ImageView getEditIcon(BookShelfFragment shelfFragment) {
        return shelfFragment.searchIcon;
    }

    private void refreshTimeSortTop() {
        // Only in time sort with the folder frame visible is the folder view shown again with no
        // folder name.
        if (BookSHUtil.isTimeSort() && folderFrameLayout != null && folderFrameLayout.getVisibility() == View.VISIBLE){
            showFolder(null);
        }
    }

    public static void onDeleteClick(BookShelfFragment shelfFragment) {
        shelfFragment.deleteSelectedBooks();
    }

    public static EditText getSearchEdit(BookShelfFragment shelfFragment) {
        return shelfFragment.searchEdit;
    }

    public static TextView getEditTitle(BookShelfFragment shelfFragment) {
        return shelfFragment.bottomLabel;
    }

    /**
     * 处理云盘下载消息
     */
    private void handleCloudDownloadMessage(Message msg)
    {
        // The finished cloud download task is closed first. The shelf is then rebound only when
        // msg.obj carries a non-empty cover path, and the open folder reloads only while the
        // search frame is shown.
        if(msg.getData() != null)
        {
            String cloudBookPathTmp = msg.getData().getString("cloudBookPathTmp");
            if(cloudBookPathTmp != null)
            {
                DownloadTask downloadTaskFinal = Ebk3DownloadManager.getInstance().getDownloadTask(cloudBookPathTmp);
                if(downloadTaskFinal != null)
                {
                    downloadTaskFinal.finish();
                }
            }
        }
        String coverPath = (String) msg.obj;
        if (!StringUtil.isEmpty(coverPath))
        {
            bindShelfAdapter();
            if (isSearchFrameShown())
            {
                loadFolderContent(currentClassName, true);
            }
        }
    }

    private void checkPermissionAndScan() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // The callback runs with the result of a permission request. When permission is already
        // granted, local books open straight away.
        if (PermissionHelper.checkPermission(activity, granted -> {
            maybeRefreshShelf(granted);
        })) {
            openLocalBooks();
        }
    }

    public static void dispatchItemAction(BookShelfFragment shelfFragment, int action) {
        shelfFragment.handleItemAction(action);
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setPendingDelete(BookShelfFragment shelfFragment, boolean pending) {
        shelfFragment.mIsPendingDelete = pending;
        return pending;
    }

    public static void refreshEditState(BookShelfFragment shelfFragment) {
        shelfFragment.updateEditState();
    }

    private void exitEditModeIfIdle() {
        ShelfMode mode = shelfMode;
        // Edit mode is left only when no edit animation is running; a call during one does
        // nothing.
        if (mode == ShelfMode.Edit_Normal || mode == ShelfMode.Eidt_Drag) {
            if (isEditAnimating()) {
                return;
            }
            exitEditMode(null, false);
        }
    }

    private void startOpenBookAnim(BookInfo3 book, View view) {
        // The animated opening below runs only when mDisableAnimation is set; in every other case
        // message 203 is sent to the handler and nothing else here runs.
        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation) {
            getHandler().sendEmptyMessage(203);
            return;
        }
        if (isOpenAnimating) {
            return;
        }
        FragmentActivity activity = getActivity();
        BookInfo3 current = currentBook;
        // Reads currentBook, not the book argument, so currentBook must already be set by the
        // caller.
        if (CloudBookUtil.isCloudBookInterceptedForAnim(activity, current.bookId, current.bookPath, current.bookType, current.extraInfo)) {
            return;
        }
        prepareOpenAnim();
        BookImageView bookView = (BookImageView) view;
        clickedBookView = bookView;
        int[] location = getBookViewLocation(bookView);
        // With time sort the animation starts from the first grid cell, not from the clicked
        // cover. Its y is the grid's top plus padding, header offset and cover margins, minus the
        // header scroll, so a scrolled header moves the origin up by the same amount.
        if (BookSHUtil.isTimeSort()) {
            firstPoint = new Point();
            GridView grid = bookGrid;
            if (grid != null && grid.getChildCount() > 0) {
                BookImageView firstChild = (BookImageView) bookGrid.getChildAt(0);
                firstPoint.x = getBookViewX(firstChild);
            }
            firstPoint.y = Math.round(bookGrid.getY()) + bookGrid.getPaddingTop() + shelfHeadParent.getTop()
                    + BookImageView.sBookPaddingTop + BookImageView.sCoverMarginTop - shelfHeadParent.getScrollY();
            openBookView.setFirstPoint(firstPoint);
        } else {
            Point point = new Point();
            firstPoint = point;
            point.x = location[0];
            point.y = location[1];
            openBookView.setFirstPoint(point);
        }
        // Set before the animation starts so repeated taps return early. It is cleared only 200 ms
        // after onAnimationEnd; a cancelled animation leaves it set.
        isOpenAnimating = true;
        BookCoverDrawable bookCoverDrawable = bookView.getBookCoverDrawable();
        openBookView.startAnim(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setBookOpened(BookShelfFragment.this, true);
                BookShelfFragment.this.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOpenAnimating(BookShelfFragment.this, false);
                    }
                }, 200L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }, bookCoverDrawable.getCoverBitmap(), bookCoverDrawable.getCoverWidth(), bookCoverDrawable.getCoverHeight(),
                location[0], location[1], book.coverStyle);
    }

    private void checkPermissionAndLoad() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Opening Wi-Fi transfer needs permission already held. A grant obtained through the
        // request only updates the layout state.
        if (PermissionHelper.checkPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onRequested(boolean granted) {
                if (granted) {
                    updateLayoutState(BookShelfFragment.this);
                }
            }
        })) {
            openWifiSend();
        }
    }

    private void openShelfBook(boolean isFromShelf) {
        openBookByType(isFromShelf, true);
    }

    public static void applyFooterTranslation(BookShelfFragment bookShelfFragment, float value) {
        bookShelfFragment.setFooterTranslationY(value);
    }

    public static BottomEditLayout getBottomEditLayout(BookShelfFragment shelfFragment) {
        return shelfFragment.bottomEditLayout;
    }

    public static void handleDigestCardClick(BookShelfFragment shelfFragment, View view) {
        shelfFragment.onDigestCardClick(view);
    }

    private void dismissDialogThen(Runnable onComplete) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Gives each returned row a consecutive shelf order from startOrder upward, so startOrder 5
     * with three rows yields 5, 6 and 7. Type 1 rows are updated by item id and type 2 rows by
     * class name. Rows of any other type still use up an order number.
     */
    private void updateShelfOrderFromQuery(String sql, int startOrder) {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        if (cursor != null && cursor.getCount() > 0) {
            int mColumnId = -1;
            int columnIndex = -1;
            int columnIndex2 = -1;
            while (cursor.moveToNext()) {
                // Column indexes are looked up once, on the first row, and reused for the rest of
                // the cursor.
                if (mColumnId == -1) {
                    mColumnId = cursor.getColumnIndex("shelfItemId");
                }
                if (columnIndex == -1) {
                    columnIndex = cursor.getColumnIndex("shelfItemType");
                }
                if (columnIndex2 == -1) {
                    columnIndex2 = cursor.getColumnIndex("shelfItemClass");
                }
                int id = cursor.getInt(mColumnId);
                int type = cursor.getInt(columnIndex);
                String className = cursor.getString(columnIndex2);
                if (type == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(id, startOrder);
                } else if (type == 2) {
                    DBAdapter.getInstance().updateShelfOrderByClass(className, startOrder);
                }
                startOrder++;
            }
        }
        Util.close(cursor);
    }

    public interface ShelfActionListener {
        void onFinish();

        void onStart();
    }

    public static void selectBookItem(BookShelfFragment shelfFragment, BookInfo3 book) {
        shelfFragment.onBookItemSelected(book);
    }

    public static void exitEditModeWith(BookShelfFragment bookShelfFragment, ShelfActionListener actionListener) {
        bookShelfFragment.exitEditMode2(actionListener);
    }

    public static RelativeLayout getDraggableBottomView(BookShelfFragment shelfFragment) {
        return shelfFragment.draggableBottomView;
    }

    private void openBookCityWindow(int cityId) {
        // Every call creates a new window and replaces the stored reference to any earlier one.
        bookCityWindow = new BookCityWindow(this);
        bookCityWindow.setIRecyleBkWDCListener(recycleListener);
        // Id 1 loads the old-user config and 0 the normal config. Any other id leaves the new
        // window unconfigured.
        switch (cityId) {
            case 1:
            bookCityWindow.loadOldUserConfig();
            break;

            case 0:
            bookCityWindow.loadConfig();
            break;
        }

    }

    private void openBookByType(boolean animateEnter, boolean fromBook) {
        boolean supported;
        if (currentBook == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (CloudBookUtil.isCloudBookIntercepted(activity, currentBook.bookId, currentBook.bookPath, currentBook.bookType)) {
            return;
        }

        this.bookAnimationConfig = null;
        // Request code 4 only when an animated entry is wanted outside multi-window mode.
        // Multi-window mode or no animation gives 6, for example when opened from a plain tap in
        // split screen.
        int requestCode = !APP.isInMultiWindowMode && animateEnter ? 4 : 6;

        // Books flagged complete by totalSize open as cartoons from the two page sizes parsed out
        // of tagList. If opening is refused the shelf reloads.
        if (CartoonUtil.isCompleteFlag(currentBook.totalSize)) {
            int tagList[] = CartoonUtil.parsePageSize(currentBook.tagList);
            supported = CartoonUtil.openCartoonForResult(currentBook.bookId, tagList[0], tagList[1], requestCode);
            if (supported) {
                Util.overridePendingTransition(getActivity(), 0, 0);
                setFrsitToTop(500L);
            } else {
                reloadShelf();
            }
            return;
        }

        Intent intent;
        switch (currentBook.bookType) {
            // Type 29 opens a video lesson detail page with bookId passed as the course id, using
            // request code 0, not requestCode.
            case 29:
            Bundle bundle = new Bundle();
            bundle.putInt("courseId", currentBook.bookId);
            PluginRely.startActivityOrFragmentForResult(getActivity(), Util.makePluginUrl("pluginwebdiff_k12spare1") + "/VideoLessonDetailFragment", bundle, 0, true);
            return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            // Types 14 to 22 reset the reader state recovery before opening by path and read
            // count, and skip the intent path below.
            ReaderStateRecovery.setCurrentState(0);
            BookOpener.open(currentBook.bookPath, currentBook.readCount);
            return;
            case 3:
            case 4:
            intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
            break;
            case 12:
            // Without PDF support the open animation is closed and no reader starts.
            if (!PdfSupport.isAvailable()) {
                if (openBookView != null) {
                    finishOpenAnim();
                }
                return;
            }
            try {
                String pdfPath = currentBook.bookPath;
                // Only books with id 0 and a path are recorded in the database. An existing record
                // is updated with source 4 and a missing one is inserted into the current shelf
                // class with source 4.
                if (currentBook.bookId == 0 && !TextUtils.isEmpty(pdfPath)) {
                    String bookPath2 = currentBook.bookPath;
                    BookItem book = DBAdapter.getInstance().queryBook(pdfPath);
                    if (book == null && !TextUtils.isEmpty(bookPath2) && !pdfPath.equals(bookPath2)) {
                        book = DBAdapter.getInstance().queryBook(bookPath2);
                        if (book != null && !pdfPath.equals(book.mFile)) {
                            book.mFile = pdfPath;
                            book.mCoverPath = PATH.getCoverPathName(pdfPath);
                        }
                    }
                    if (book != null) {
                        if (book.mBookSrc != 4) {
                            book.mBookSrc = 4;
                        }
                        DBAdapter.getInstance().updateBook(book);
                    } else {
                        book = new BookItem(pdfPath);
                        book.mFile = pdfPath;
                        book.mName = FILE.getNameNoPostfix(pdfPath);
                        book.mType = 12;
                        book.mBookID = 0;
                        book.mBookSrc = 4;
                        book.mDownStatus = 0;
                        book.mReadTime = System.currentTimeMillis();
                        book.mCoverPath = PATH.getCoverPathName(pdfPath);
                        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        DBAdapter.getInstance().insertBook(book);
                    }
                }
                // The plugin is loaded first so the reader activity class can be found through the
                // application class loader.
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                ClassLoader pluginCL = IreaderApplication.getInstance().getClassLoader();
                Class<?> pdfClass = pluginCL.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                LOG.E("PDF", "PDF class loaded: " + pdfClass);
                intent = new Intent(getActivity(), pdfClass);
                intent.putExtra("bookId", currentBook.bookId);
                intent.putExtra("bookSrc", currentBook.readCount);

            } catch (Throwable e) {
                LOG.E("PDF", "Failed to load PDF class", e);
                CrashHandler.throwCustomCrash(e);
                if (openBookView != null) {
                    finishOpenAnim();
                }
                return;
            }
            break;
            case 26:
            case 27:
            intent = new Intent(getActivity(), ClubPlayerActivity.class);
            intent.putExtra("reqType", currentBook.bookType);
            intent.putExtra("albumId", currentBook.bookId);
            intent.putExtra("plugin_version", 0);
            break;
            default:
            intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
            break;
        }

        // Every type that breaks out of the switch gets FilePath, including the player types.
        intent.putExtra("FilePath", currentBook.bookPath);
        try {
            // Types 26 and 27 start through the play helper using only the intent extras, so
            // requestCode is not used for them.
            if (currentBook.bookType == 26 || currentBook.bookType == 27) {
                Util.startPlayActivity(getActivity(), intent.getExtras());
            } else {
                startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(getActivity(), 0, 0);
            }
            // Reached only when the start call did not throw; a failure is logged and the book is
            // not moved to the top.
            setFrsitToTop(500L);
            return;
        } catch (Throwable e) {
            LOG.e(e);
        }
    }


}
