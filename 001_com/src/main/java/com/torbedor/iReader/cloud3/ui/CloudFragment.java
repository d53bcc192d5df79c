/*
 * Runs a cloud bookshelf screen: cloud books, albums and reserved books each get a list page with
 * its own adapter, shown in a view pager under a sliding tab strip, while the presenter loads data
 * and reports back through onCloudBookLoaded, onAlbumLoaded and onReserveLoaded. Each load result
 * carries a request id, and one that no longer matches the matching field is dropped. A long press
 * on any row enters a batch edit mode that lays a top bar and a bottom bar over rootLayout and
 * locks paging; exitEditMode undoes all of it. The toolbar search item animates in a search field
 * whose every text change re-runs the presenter search. Action-button taps either open a book with
 * a cover animation or show its detail, and handleMessage turns download messages into row state
 * updates through refreshItemState.
 */
package com.torbedor.iReader.cloud3.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.cloud3.util.OpenBookUtil;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import app.core.ListFilter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.BottomNavigationLayout;
import com.torbedor.iReader.widget.CloudTopEditLayout;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.iReader.widget.SmoothProgressArc;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import app.core.AnimUtil;
import app.core.CloudShelfItem;
import app.core.BookListResult;
import app.core.BookShelfManager;
import app.core.CloudShelfBook;
import app.core.CloudBookDb;
import app.core.SerializableCallback;
import app.core.FileDownloadInfo;

/**
 * The presenter is attached in the constructor, so mPresenter already exists when onViewCreated
 * hands it to the three adapters and when any load callback or retry reaches it.
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    /**
     * Argument key read in initViews to pick the starting pager page; if it is missing the page
     * defaults to 0.
     */
    public static final String VIEWPAGER_POSITION_TAG_KEY = "viewpager_position_tag";

    /**
     * Tab indices match pager positions and the switch cases in getCurrentTabAdapter,
     * getCurrentTabListView, getCurrentRootView and scrollListToTop.
     */
    public static final int TAB_CLOUD_BOOK = 0;
    public static final int TAB_ALBUM = 1;
    public static final int TAB_RESERVE = 2;
    public static final int TAB_COUNT = 3;

    /**
     * Sort type values stored per tab; the cloud tab also uses the value 3, which
     * getCurNotInBookShelf returns for page 0.
     */
    public static final int SORT_ALL = 0;
    public static final int SORT_BY_TIME = 1;
    public static final int SORT_BY_NAME = 2;

    /**
     * State codes passed to LoadStateListener.onLoadState by an adapter after an add-to-shelf
     * request.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_ERROR = 2;

    /**
     * Preference key that, once true, keeps the reserve list header from being added in
     * initListsAndTabs or shown in onReserveLoaded.
     */
    public static final String RESERVE_HEADER_SHOW_TAG = "reserve_header_show_tag";

    /**
     * Duration in milliseconds of the edit bar slides; showSearchLayout also waits this long
     * before hiding the toolbar.
     */
    public static final long ANIM_DURATION_SHORT = 200;

    private View headerView;
    private RelativeLayout rootLayout;
    private ZYViewPager viewPager;
    private CloudAdapterViewPager pagerAdapter;
    private SlidingTabStrip tabStrip;
    private View cloudBookPage;
    private View albumPage;
    private View reservePage;
    private ListView cloudBookList;
    private ListView albumList;
    private ListView reserveList;
    private CloudDownloadAdapter cloudBookAdapter;
    private CloudAlbumAdapter albumAdapter;
    private CloudBookSelectAdapter reserveAdapter;
    private EditText searchEdit;
    private View searchClearButton;
    private View searchTextView;
    private View searchLayout;
    private View searchContainer;
    private View searchResultView;
    private CloudTopEditLayout topEditLayout;
    private BottomNavigationLayout bottomLayout;
    private View bottomShadowView;
    /**
     * Copies of the counts last reported through checkListener; refreshBottomBarState reads them
     * to label and enable the bottom bar buttons.
     */
    private int selectedCount;
    private int notInShelfCount;
    private InputMethodManager inputMethodManager;
    /**
     * Set by openBook under the SORT_BY_NAME sort and consumed once in onResume, where the
     * presenter reloads it and the field goes back to null.
     */
    public CloudShelfItem pendingBook;
    private ZYDialog dialog;
    /**
     * Cleared when openBook starts the opening animation and set again in onResume, so taps that
     * arrive while a book is opening are dropped by downloadCallback.
     */
    private boolean canClick = true;
    /**
     * Three dp in pixels, set in onViewCreated; it insets the cover rectangle used by the open and
     * close book animations.
     */
    private int dipPadding;
    private ListFilter cloudBookFilter;
    private ListFilter albumFilter;
    private ListFilter reserveFilter;

    private int cloudBookSortType;
    public int albumSortType;
    public int reserveSortType;

    /**
     * Each load callback compares its requestId with the matching field and returns early on a
     * mismatch, so a slower, older response cannot overwrite a newer one.
     */
    public int albumRequestId = 0;
    public int cloudBookRequestId = 0;
    public int reserveRequestId = 0;
    private TextView headerText;
    private View reserveHeader;

    /**
     * Shared by all three adapters, so every callback acts on whichever tab is current rather than
     * on the adapter that fired it.
     */
    private CloudBaseAdapter.CheckListener checkListener = new CloudBaseAdapter.CheckListener() {
        @Override public void onItemClicked(View view) {
            hideSoftInput();
        }

        // Edit mode is always left here; only when the list was emptied completely does the
        // current page switch to its empty state, by calling showLoadState with success and empty
        // both true.
        @Override public void onEmptyChanged(boolean whetherClearAll) {
            exitEditMode(getCurrentTabAdapter());

            if (whetherClearAll) {
                showLoadState(getCurrentTab(), getCurrentRootView(), true, whetherClearAll);
            }
        }

        // The counts are stored before refreshing because refreshBottomBarState reads the fields,
        // not these arguments.
        @Override public void onSelectionChanged(int selectedCount, int notInShelfCount) {
            CloudFragment.this.selectedCount = selectedCount;
            CloudFragment.this.notInShelfCount = notInShelfCount;
            refreshBottomBarState();
        }
    };

    /**
     * Long press starts batch edit mode on the current tab. The adapter's isLongClickDisabled flag
     * doubles as the edit mode marker: a second long press returns false, and onBackPress and
     * exitEditMode rely on the same flag.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
            hideSoftInput();
            final CloudBaseAdapter adapter = getCurrentTabAdapter();
            if (adapter.isLongClickDisabled) return false;
            adapter.isLongClickDisabled = true;
            // The row view's tag holds its item, so the pressed row becomes the first selection;
            // inShelfCount grows only when that item is already on the shelf.
            final CloudShelfItem book = (CloudShelfItem) v.getTag();
            book.mSelect = true;
            adapter.selectedCount++;
            adapter.inShelfCount += book.mIsInBookShelf ? 1 : 0;

            adapter.notifyDataSetChanged();
            // Paging is locked so the selection stays on one tab; exitEditMode turns it back on.
            viewPager.setCanScroll(false);
            topEditLayout = new CloudTopEditLayout(getActivity());
            topEditLayout.setTopClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Top bar children carry an int tag: 1 toggles select all and 2 cancels; a
                    // view with no tag maps to -1 and does nothing.
                    int tag = v.getTag() == null ? -1 : (int) v.getTag();
                    if (tag == 1) {
                        // select all / cancel select all
                        if (adapter.getCount() == selectedCount) {
                            adapter.clearSelection();
                        } else {
                            adapter.selectAll();
                            ArrayMap<String, String> arrayMap = new ArrayMap();
                            arrayMap.put("page_type", "my_book");
                            arrayMap.put("page_name", "我的书籍");
                            arrayMap.put("page_key", "");
                            arrayMap.put("cli_res_type", "select_all");
                            arrayMap.put("block_type", "tab");
                            arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
                            arrayMap.put("block_id", "");
                            arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
                            BEvent.clickEvent(arrayMap, true, null);
                        }
                    } else if (tag == 2) {
                        // cancel
                        exitEditMode(adapter);
                    }
                }
            });
            topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            // The top bar covers the header below the status bar: with a 200 px header and a 60 px
            // status bar in immersive mode it is 140 px tall with a 60 px top margin, and without
            // immersive mode it takes the full 200 px at the top.
            int statusHeight = getIsImmersive() ? Util.getStatusBarHeight() : 0;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerView.getHeight() - statusHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = statusHeight;
            rootLayout.addView(topEditLayout, params);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayout = new BottomNavigationLayout(getActivity());
            bottomLayout.getSelectAllTextView().setVisibility(View.INVISIBLE);
            // On the reserve tab the add-to-shelf button is hidden and the delete button is pinned
            // to the right edge, since only deletion is offered there.
            if (getCurrentTab() == TAB_RESERVE) {
                bottomLayout.getAddBKTextView().setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramTemp  = (RelativeLayout.LayoutParams) bottomLayout.getDelTextView().getLayoutParams();
                paramTemp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            rootLayout.addView(bottomLayout, params);
            // Both bars slide in over ANIM_DURATION_SHORT; the top bar starts offset by minus the
            // header height and the bottom bar by its own height, ending at 0.
            AnimUtil.animateTranslation(topEditLayout, 0, 1, -headerView.getHeight(), 0, ANIM_DURATION_SHORT, null);
            AnimUtil.animateTranslation(bottomLayout, 0, 1, params.height, 0, ANIM_DURATION_SHORT, new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Posting to the main handler lets the bottom bar finish layout, so getHeight
                    // is measured before it becomes the list's bottom padding, which keeps the
                    // last rows visible above the bar. The shadow goes just above the bar via
                    // bottomMargin, and bottomShadowView must already exist, which is why it is
                    // created further down in this same method.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override public void run() {
                            getCurrentTabListView().setPadding(0, 0, 0, bottomLayout.getHeight());
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height));
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
                            rootLayout.addView(bottomShadowView, params);
                        }
                    });
                }
            });
            bottomLayout.setBottomClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tag 2 asks the adapter to add the selection to the shelf, reporting progress
                    // through loadStateListener; tag 3 opens the adapter's delete dialog. Each
                    // path then reports its own click event.
                    int tag = (int) v.getTag();
                    if (tag == 2) {
                        adapter.onCloudEvent(loadStateListener);
                        ArrayMap<String, String> arrayMap = new ArrayMap();
                        arrayMap.put("page_type", "my_book");
                        arrayMap.put("page_name", "我的书籍");
                        arrayMap.put("page_key", "");
                        arrayMap.put("cli_res_type", "join_bookshelf");
                        arrayMap.put("block_type", "tab");
                        arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
                        arrayMap.put("block_id", "");
                        arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
                        BEvent.clickEvent(arrayMap, true, null);
                    } else if (tag == 3) {
                        adapter.showDeleteDialog();
                        ArrayMap<String, String> arrayMap = new ArrayMap();
                        arrayMap.put("page_type", "my_book");
                        arrayMap.put("page_name", "我的书籍");
                        arrayMap.put("page_key", "");
                        arrayMap.put("cli_res_type", "delete");
                        arrayMap.put("block_type", "tab");
                        arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
                        arrayMap.put("block_id", "");
                        arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
                        BEvent.clickEvent(arrayMap, true, null);
                    }
                }
            });
            // Created now, before the slide-in ends, because the posted runnable above adds this
            // view to rootLayout.
            bottomShadowView = new View(getActivity());
            bottomShadowView.setBackgroundDrawable(ThemeManager.getInstance()
                    .getDrawable(R.drawable.local_book_bottom_layer));
            // Called only after bottomLayout exists, because refreshBottomBarState, reached
            // through checkListener, does nothing while bottomLayout is null.
            adapter.notifyCheckListener();
            ArrayMap<String, String> arrayMap = new ArrayMap();
            arrayMap.put("page_type", "my_book");
            arrayMap.put("page_name", "我的书籍");
            arrayMap.put("page_key", "");
            arrayMap.put("cli_res_type", "bulk_edit");
            arrayMap.put("cli_res_name", book.getBookName());
            arrayMap.put("cli_res_id", book.getBookId());
            arrayMap.put("cli_res_pos", String.valueOf(v.getTag(R.id.cloud_item_position)));
            arrayMap.put("block_type", "tab");
            arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
            arrayMap.put("block_id", "");
            arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
            BEvent.clickEvent(arrayMap, true, null);
            // The sensor page name switches for the duration of edit mode; exitEditMode sets it
            // back to mybooks.
            SensorDataUtil.INSTANCE.updateCurrentPage("bookgroup");
            return true;
        }
    };
    /**
     * Receives add-to-shelf progress from the current adapter. Success hides the progress dialog
     * and posts a redraw; error hides the dialog, shows a toast and posts exitEditMode. The
     * loading state does nothing.
     */
    private LoadStateListener loadStateListener = new LoadStateListener() {
        @Override public void onLoadState(int state) {
            switch (state) {
                case STATE_LOADING:
                    break;
                case STATE_SUCCESS:
                    APP.hideProgressDialog();
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override public void run() {
                            getCurrentTabAdapter().notifyDataSetChanged();
                        }
                    });

                    break;
                case STATE_ERROR:
                    APP.hideProgressDialog();
                    APP.showToast(R.string.cloud_add_bookshelf_success);
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override public void run() {
                            exitEditMode(getCurrentTabAdapter());
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Called with the tapped action button; its tag is the row's CloudShelfBook, and the cover
     * view is looked up in the view three parents above it, so the row layout nesting must stay
     * the same.
     */
    private SerializableCallback<View> downloadCallback = new SerializableCallback<View>() {
        @Override public void onResult(View msg) {
            if (canClick == false) {
                return;
            }

            CloudShelfBook cloudBook = (CloudShelfBook) msg.getTag();
            View parent = (View) msg.getParent().getParent().getParent();
            RoundedView coverView = (RoundedView) parent.findViewById(R.id.cloudBookCover);

            // For formats that pass isOpenTypeTwo, a book not yet on the shelf is only inserted
            // into the local database and marked as shelved, with no download; a shelved one is
            // opened. Neither path reaches the download state checks below.
            if (CartoonUtil.isOpenTypeTwo(cloudBook.format)) {
                if (cloudBook.mIsInBookShelf == false) {
                    BookItem bookItem = new BookItem();
                    bookItem.mBookID = cloudBook.bookId;
                    bookItem.mName = cloudBook.getBookName();
                    // A fresh random UUID string is stored as the file name instead of a real
                    // path, and the size and type fields are fixed values.
                    bookItem.mFile = UUID.randomUUID().toString();
                    bookItem.mDownTotalSize = 0x1111;
                    bookItem.mType = 5;
                    DBAdapter.getInstance().insertBook(bookItem);
                    cloudBook.mIsInBookShelf = true;

                    // Sort type 3 is what getCurNotInBookShelf returns for the cloud tab, so a
                    // book that has just been shelved leaves that list.
                    if (cloudBookSortType == 3) {
                        cloudBookAdapter.removeItem(cloudBook);
                    }
                } else {
                    openBook(cloudBook, coverView);
                }

                return;
            }

            // A downloading value of 1 ignores the tap, 4 goes on to the file check, and any other
            // value shows the book detail.
            if (cloudBook.downloading != 1) {
                if (cloudBook.downloading == 4) {
                    String file = cloudBook.getFilePath();

                    // Format 0 counts as temporary, and an epub file also counts as temporary when
                    // its book property reports isZYEpubTrail; a null property leaves the flag as
                    // it was.
                    boolean isTmp = cloudBook.format == 0;

                    if (!isTmp && file.endsWith(".epub")) {
                        Book_Property property = LayoutCore.getFileBookProperty(file);
                        if (property != null) {
                            isTmp = property.isZYEpubTrail();
                        }
                    }

                    // The book is opened directly only when it is on the shelf, not temporary and
                    // its file exists; in every other case the detail flow runs with
                    // cloudBookCallback and a join-shelf click is reported.
                    if (cloudBook.mIsInBookShelf && !isTmp && FILE.isExist(file)) {
                        openBook(cloudBook, coverView);
                    } else {
                        CloudUtil.showBookDetail(cloudBook, getHandler(), coverView, cloudBookCallback);
                        ArrayMap<String, String> arrayMap = new ArrayMap();
                        arrayMap.put("page_type", "my_book");
                        arrayMap.put("page_name", "我的书籍");
                        arrayMap.put("page_key", "");
                        arrayMap.put("cli_res_type", "join_bookshelf");
                        arrayMap.put("cli_res_name", cloudBook.getBookName());
                        arrayMap.put("cli_res_id", cloudBook.getBookId());
                        arrayMap.put("cli_res_pos", String.valueOf(msg.getTag(R.id.cloud_item_position)));
                        arrayMap.put("block_type", "tab");
                        arrayMap.put("block_name", "书籍");
                        arrayMap.put("block_id", "");
                        arrayMap.put("block_pos", "1");
                        BEvent.clickEvent(arrayMap, true, null);
                    }
                } else {
                    CloudUtil.showBookDetail(cloudBook, getHandler(), coverView, cloudBookCallback);
                    ArrayMap<String, String> arrayMap = new ArrayMap();
                    arrayMap.put("page_type", "my_book");
                    arrayMap.put("page_name", "我的书籍");
                    arrayMap.put("page_key", "");
                    arrayMap.put("cli_res_type", "join_bookshelf");
                    arrayMap.put("cli_res_name", cloudBook.getBookName());
                    arrayMap.put("cli_res_id", cloudBook.getBookId());
                    arrayMap.put("cli_res_pos", String.valueOf(msg.getTag(R.id.cloud_item_position)));
                    arrayMap.put("block_type", "tab");
                    arrayMap.put("block_name", "书籍");
                    arrayMap.put("block_id", "");
                    arrayMap.put("block_pos", "1");
                    BEvent.clickEvent(arrayMap, true, null);
                }
            }
        }
    };

    /**
     * Bridges the detail flow back to this screen: onBookInShelf opens the book, onFileReady
     * updates the matching row through refreshItemState, and errors and replacements are ignored.
     */
    private CloudUtil.CloudBookCallback cloudBookCallback = new CloudUtil.CloudBookCallback() {
        @Override public void onError(int errorCode, String errorMsg) {}

        @Override public void onBookInShelf(CloudShelfBook book, RoundedView coverView) {
            openBook(book, coverView);
        }

        @Override public void onFileReady(String bookid, boolean isSuccess) {
            refreshItemState(bookid, isSuccess);
        }

        @Override public void onBookReplaced(int code, CloudShelfBook book) {}
    };

    /**
     * Works out the cover's window position, removes the status bar height when the activity does
     * not draw under it, and insets it by dipPadding; touchPoint keeps that point so
     * closeOpenBookAnim can return there. For example, a cover at (40, 300) with a 60 px status
     * bar and 6 px padding gives (46, 246). The request code 4 used here is the one
     * onActivityResult checks.
     */
    public void startOpenBookAnim(RoundedView coverView, final CloudShelfBook book) {
        int[] l = new int[2];
        coverView.getLocationInWindow(l);
        int offset = ((ActivityBase) getActivity()).isTransparentStatusBarAble()
                ? 0 : Util.getStatusBarHeight();
        l[1] -= offset;
        touchPoint.x = l[0] + dipPadding;
        touchPoint.y = l[1] + dipPadding;

        float x = l[0] + dipPadding;
        float y = l[1] + dipPadding;

        // When shouldAnimate is true the book opens at once; otherwise the cover bitmap is
        // animated in an OpenBookView overlay and the book opens only in onAnimationEnd.
        if (coverView.shouldAnimate()) {
            OpenBookUtil.openBook(book, getActivity(), 4);
        } else {

            Bitmap bitmap = coverView.getCoverBitmap();

            // The overlay is made once, filling the fragment's root view, and reused on later
            // opens.
            if (openBookView == null) {
                openBookView = new OpenBookView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ViewGroup parent = (ViewGroup) getView();
                parent.addView(openBookView, params);
            }

            // The animated rectangle is the cover shrunk by twice dipPadding in width and three
            // times in height, the same insets closeOpenBookAnim uses with the default cover size.
            openBookView.startAnim(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {
                }

                @Override public void onAnimationEnd(Animator animation) {
                    OpenBookUtil.openBook(book, getActivity(), 4);
                }

                @Override public void onAnimationCancel(Animator animation) {

                }

                @Override public void onAnimationRepeat(Animator animation) {

                }
            }, bitmap, coverView.getWidth() - dipPadding * 2, coverView.getHeight() - dipPadding * 3, x, y, book.getFilePath());
        }
    }

    /**
     * The animation starts, and canClick is cleared, only when the format passes isOpenTypeTwo or
     * the file exists; pendingBook and the read event are recorded even when nothing opens.
     */
    private void openBook(CloudShelfBook book, RoundedView coverView) {
        if (CartoonUtil.isOpenTypeTwo(book.format) || FILE.isExist(book.getFilePath())) {
            canClick = false;

            book.mIsInBookShelf = true;
            startOpenBookAnim(coverView, book);
        }

        if (cloudBookSortType == SORT_BY_NAME) {
            pendingBook = book;
        }
        ArrayMap<String, String> arrayMap = new ArrayMap();
        arrayMap.put("page_type", "my_book");
        arrayMap.put("page_name", "我的书籍");
        arrayMap.put("page_key", "");
        arrayMap.put("cli_res_type", "read");
        arrayMap.put("cli_res_name", book.getBookName());
        arrayMap.put("cli_res_id", book.getBookId());
        arrayMap.put("cli_res_pos", String.valueOf(coverView.getTag(R.id.cloud_item_position)));
        arrayMap.put("block_type", "tab");
        arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
        arrayMap.put("block_id", "");
        arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
        BEvent.clickEvent(arrayMap, true, null);
    }

    private Point touchPoint = new Point();
    private OpenBookView openBookView = null;

    /**
     * Plays the overlay back toward touchPoint using the shelf's default cover size and frees the
     * overlay's cache when done; it does nothing if no book was ever opened from here.
     */
    private void closeOpenBookAnim() {
        if (openBookView == null) return;
        openBookView.setFirstPoint(touchPoint);

        openBookView.endAnim(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationEnd(Animator animation) {
                openBookView.clearCache();
            }

            @Override public void onAnimationCancel(Animator animation) {

            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        }, null, BookImageView.COVER_WIDTH - dipPadding * 2, BookImageView.COVER_HEIGHT - dipPadding * 3, null);
    }

    /**
     * Reports a show event for the page each time the view is created, then inflates the layout
     * without a parent; the BaseFragment finds views later through findViewById.
     */
    @SuppressLint("InflateParams") @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Map<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("page_type", "my_book");
        arrayMap.put("page_name", "我的书籍");
        arrayMap.put("page_key", "");
        arrayMap.put("cli_res_type", "show");
        BEvent.showEvent(arrayMap, true, null);
        View v = inflater.inflate(R.layout.cloud_browser_list, null);
        return v;
    }

    @Override public boolean isUseToolbar() {
        return true;
    }

    @Override public void assembleToolbar() {
        mToolbar.setTitle(R.string.cloud_shelf);
        mToolbar.inflateMenu(R.menu.menu_cloud); // the search bar opens from here; it starts hidden
    }

    /**
     * Only the search item is handled here; every other item goes to the base class.
     */
    @Override public boolean onToolMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cloud_search_id:
                showSearchLayout();
                return true;
        }
        return super.onToolMenuItemClick(item);
    }

    @SuppressLint("RtlHardcoded") @Override public boolean onMenuOpened() {
        return true;
    }

    /**
     * dipPadding is computed before initViews, ahead of any open animation that reads it.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dipPadding = Util.dipToPixel(APP.getAppContext(), 3);
        initViews();
    }

    /**
     * initListsAndTabs must run before initSearchViews, because initSearchViews attaches scroll
     * listeners to the three list views created there.
     */
    private void initViews() {
        headerView = findViewById(R.id.ll_header);
        rootLayout = (RelativeLayout) findViewById(R.id.cloud_root);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        tabStrip = (SlidingTabStrip) findViewById(R.id.cloud_strip);
        tabStrip.setTabTextSize(getResources().getInteger(R.integer.cloud_tab_text_size));

        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        initListsAndTabs();
        initSearchViews();

        // The requested page is applied after the pager adapter is set, so setCurrentItem has
        // pages to move to.
        if (getArguments() != null) {
            int index = getArguments().getInt(VIEWPAGER_POSITION_TAG_KEY, 0);
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * searchResultView is the toolbar itself; it is hidden while the search layout is shown and
     * made visible again by hideSearchLayout.
     */
    private void initSearchViews() {
        searchLayout = findViewById(R.id.search_layout);
        searchResultView = mToolbar;
        // Below API 16 the search layout starts invisible.
        if (Build.VERSION.SDK_INT < 16) {
            searchLayout.setVisibility(View.INVISIBLE);
        }
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // An empty listener makes the layout clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
        });

        searchEdit = (EditText) findViewById(R.id.search_edit_id);
        // Setting the cursor color can throw, so the failure is only logged and the field keeps
        // its default cursor.
        try {
            Util.setCursorColor(searchEdit, ThemeManager.getInstance().getColor(
                    R.color.theme_red_font_color));
        } catch (Throwable e) {
            LOG.e(e);
        }
        // The IME search action only closes the keyboard, since the search has already run on
        // every text change.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInput();
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The clear button shows only for non-empty text, and every change, including
            // clearing, calls runSearch; the listener reads searchClearButton only when fired,
            // after it has been assigned below.
            @Override public void afterTextChanged(Editable s) {
                String keyword = s == null ? null : s.toString();
                if (keyword != null && keyword.length() != 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.INVISIBLE);
                }

                runSearch(keyword);
            }
        });

        setPauseOnScroll(cloudBookList);
        setPauseOnScroll(albumList);
        setPauseOnScroll(reserveList);

        searchClearButton = findViewById(R.id.search_clear_btn);
        // Starts GONE; after the first text change it toggles between VISIBLE and INVISIBLE.
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        searchTextView = findViewById(R.id.search_tv);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideSoftInput();
            }

        });
    }

    /**
     * All three pages inflate the same layout. The cloud page starts with its arc loading view
     * near full, while the album and reserve pages start with their progress bars. Each adapter
     * gets the shared long click and check listeners and the presenter, and only the cloud adapter
     * receives downloadCallback.
     */
    private void initListsAndTabs() {
        ArrayList<View> pageList = new ArrayList<>();
        cloudBookPage = View.inflate(getActivity(), R.layout.cloudbook_list_album, null);
        cloudBookPage.findViewById(R.id.cloud_data_loading).setVisibility(View.VISIBLE);
        SmoothProgressArc smoothProgressArc = (SmoothProgressArc) cloudBookPage.findViewById(R.id.cloud_data_progress);
        // The arc starts just below full; the load callbacks later push it to 1.0 and wait for it
        // to arrive before showing the list.
        smoothProgressArc.setProgress(getRandomProgress());

        cloudBookList = (ListView) cloudBookPage.findViewById(R.id.list);
        cloudBookAdapter = new CloudDownloadAdapter(getActivity());
        cloudBookAdapter.setICloudDownBook(downloadCallback);
        cloudBookAdapter.setLongClickListener(longClickListener);
        cloudBookAdapter.setCheckListener(checkListener);
        cloudBookAdapter.setPresenter(mPresenter);
        cloudBookList.setAdapter(cloudBookAdapter);

        albumPage = View.inflate(getActivity(), R.layout.cloudbook_list_album, null);
        View loadingView = albumPage.findViewById(R.id.loading_progressBar);
        loadingView.setVisibility(View.VISIBLE);
        albumList = (ListView) albumPage.findViewById(R.id.list);
        albumAdapter = new CloudAlbumAdapter(getActivity());
        albumAdapter.setLongClickListener(longClickListener);
        albumAdapter.setCheckListener(checkListener);
        albumAdapter.setPresenter(mPresenter);
        albumList.setAdapter(albumAdapter);

        reservePage = View.inflate(getActivity(), R.layout.cloudbook_list_album, null);
        View loadingView2 = reservePage.findViewById(R.id.loading_progressBar);
        loadingView2.setVisibility(View.VISIBLE);
        reserveList = (ListView) reservePage.findViewById(R.id.list);
        reserveAdapter = new CloudBookSelectAdapter(getActivity());
        reserveAdapter.setLongClickListener(longClickListener);
        reserveAdapter.setCheckListener(checkListener);
        reserveAdapter.setPresenter(mPresenter);

        // 预约列表的 头部title
        if (!SPHelper.getInstance().getBoolean(RESERVE_HEADER_SHOW_TAG, false)) {
            reserveHeader = View.inflate(getContext(), R.layout.cloud_reserve_header, null);
            reserveHeader.setVisibility(View.GONE);
            headerText = (TextView) reserveHeader.findViewById(R.id.header_text);
            reserveHeader.findViewById(R.id.header_close).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SPHelper.getInstance().setBoolean(RESERVE_HEADER_SHOW_TAG, true);
                    reserveList.removeHeaderView(reserveHeader);
                    reserveAdapter.notifyDataSetChanged();
                }
            });
            // The header is added before setAdapter, the order ListView requires on older platform
            // versions.
            reserveList.addHeaderView(reserveHeader);
        }
        reserveList.setAdapter(reserveAdapter);

        // Fast scroll is enabled inside a try block so a failure is only logged.
        try {
            cloudBookList.setFastScrollEnabled(true);
            albumList.setFastScrollEnabled(true);
            reserveList.setFastScrollEnabled(true);
        } catch (Exception e) {
            LOG.e(e);
        }
        pageList.add(cloudBookPage);
        pageList.add(albumPage);
        pagerAdapter = new CloudAdapterViewPager(pageList);
        // The offscreen limit equals the number of pages passed in, so none of them is destroyed
        // when the user swipes between tabs.
        viewPager.setOffscreenPageLimit(pageList.size());
        viewPager.setAdapter(pagerAdapter);

        tabStrip.setViewPager(viewPager);
        // Only scroll state changes matter here: any drag or settle hides the keyboard.
        tabStrip.setDelegatePageListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageSelected(int position) {
            }

            @Override public void onPageScrollStateChanged(int state) {
                hideSoftInput();
            }
        });
        // Reports tab clicks with a 1-based position.
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override public void onTabClick(int position) {
                ArrayMap<String, String> arrayMap = new ArrayMap();
                arrayMap.put("page_type", "my_book");
                arrayMap.put("page_name", "我的书籍");
                arrayMap.put("page_key", "");
                arrayMap.put("cli_res_type", "tab");
                arrayMap.put("cli_res_name", pagerAdapter.getPageTitle(position).toString());
                arrayMap.put("cli_res_id", "");
                arrayMap.put("cli_res_pos", String.valueOf(position + 1));
                BEvent.clickEvent(arrayMap, true, null);
            }
        });
    }

    private float getRandomProgress() {
        return (new Random().nextInt(5) + 95) / 100f; //[0.95 - 0.99]
    }

    /**
     * Registers through APP.setPauseOnScrollListener and closes the keyboard when the user drags
     * or flings the list.
     */
    private void setPauseOnScroll(ListView listView) {
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    hideSoftInput();
                }
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * inputMethodManager is only assigned in showSoftInputForSearch, so this does nothing until
     * the search field has been opened once; after hiding the keyboard it also drops the field's
     * focus.
     */
    public void hideSoftInput() {
        if (inputMethodManager != null && searchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }
        }
    }

    @Override public void onThemeChanged(boolean isEink) {
        super.onThemeChanged(isEink);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    /**
     * All three lists return to the top, and the presenter search is posted to run after the
     * current text event finishes; the keyword is trimmed there, so blank text searches for an
     * empty string.
     */
    private void runSearch(final String keyword) {
        scrollListToTop(0);
        scrollListToTop(1);
        scrollListToTop(2);

        getHandler().post(new Runnable() {
            @Override public void run() {
                mPresenter.searchKeyword(keyword.trim());
            }
        });

    }

    /**
     * Position follows the TAB_ constants; null checks let this run before the lists exist, and
     * other values do nothing.
     */
    public void scrollListToTop(int position) {
        switch (position) {
            case 0:
                if (null != cloudBookList) {
                    cloudBookList.setSelection(0);
                }
                break;
            case 1:
                if (null != albumList) {
                    albumList.setSelection(0);
                }
                break;
            case 2:
                if (null != reserveList) {
                    reserveList.setSelection(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Unknown positions fall back to the cloud book page.
     */
    public View getCurrentRootView() {
        int position = getCurrentTab();
        View view = cloudBookPage;
        switch (position) {
            case 0:
                view = cloudBookPage;
                break;
            case 1:
                view = albumPage;
                break;
            case 2:
                view = reservePage;
                break;

            default:
                break;
        }
        return view;
    }

    /**
     * Returns 0 before the pager exists, which makes the cloud tab the default in every getter
     * that uses it.
     */
    public int getCurrentTab() {

        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Unknown tab indices fall back to the cloud book adapter.
     */
    public CloudBaseAdapter getCurrentTabAdapter() {
        int currentTab = getCurrentTab();
        switch (currentTab) {
            case 0:
                return cloudBookAdapter;
            case 1:
                return albumAdapter;
            case 2:
                return reserveAdapter;

            default:
                break;
        }
        return cloudBookAdapter;
    }

    public ListView getCurrentTabListView() {
        int currentTab = getCurrentTab();
        switch (currentTab) {
            case 0:
                return cloudBookList;
            case 1:
                return albumList;
            case 2:
                return reserveList;

            default:
                break;
        }
        return cloudBookList;
    }

    /**
     * When the top bar is on screen it slides out, and the posted runnable then releases both bars
     * and the shadow, clears the list padding and resets the adapter. Without a visible top bar
     * the adapter is reset at once. Either way the passed adapter leaves edit mode and the pager
     * scrolls again; the bottom bar and shadow slide out at the same time as the top bar.
     */
    private void exitEditMode(final CloudBaseAdapter adapter) {
        if (topEditLayout != null && topEditLayout.isShown()) {
            AnimUtil.animateTranslation(topEditLayout, 1, 0, 0, -headerView.getHeight(), ANIM_DURATION_SHORT, new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override public void run() {
                            BookSHUtil.releaseView(topEditLayout);
                            topEditLayout = null;
                            BookSHUtil.releaseView(bottomLayout);
                            bottomLayout = null;
                            BookSHUtil.releaseView(bottomShadowView);
                            bottomShadowView = null;
                            getCurrentTabListView().setPadding(0, 0, 0, 0);
                            adapter.isLongClickDisabled = false;
                            adapter.notifyDataSetChanged();
                            viewPager.setCanScroll(true);
                            adapter.clearSelection();
                        }
                    });
                }
            });
        } else {
            adapter.isLongClickDisabled = false;
            adapter.notifyDataSetChanged();
            viewPager.setCanScroll(true);
            adapter.clearSelection();
        }
        if (bottomLayout != null && bottomLayout.isShown()) {
            AnimUtil.animateTranslation(bottomLayout, 1, 0, 0, bottomLayout.getHeight(), ANIM_DURATION_SHORT, null);
            AnimUtil.animateTranslation(bottomShadowView, 1, 0, 0, bottomShadowView.getHeight() + bottomLayout.getHeight(), ANIM_DURATION_SHORT, null);
        }
        SensorDataUtil.INSTANCE.updateCurrentPage("mybooks");
    }

    /**
     * Does nothing outside edit mode. Add-to-shelf is enabled only when selectedCount exceeds
     * notInShelfCount, so 3 selected with 3 counted enables nothing, while 3 with 1 counted
     * enables it. The top bar text reads cancel all only when every row of a non-empty list is
     * selected.
     */
    private void refreshBottomBarState() {
        if (bottomLayout != null) {
            if (selectedCount == 0) {
                bottomLayout.setCountText(String.valueOf(0));
                bottomLayout.getAddBKTextView().setEnabled(false);
                bottomLayout.getDelTextView().setEnabled(false);
            } else {
                bottomLayout.setCountText(String.valueOf(selectedCount));
                bottomLayout.getAddBKTextView().setEnabled(selectedCount > notInShelfCount);
                bottomLayout.getDelTextView().setEnabled(true);
            }
            int count = getCurrentTabAdapter() == null ? 0 : getCurrentTabAdapter().getCount();
            if (count > 0 && selectedCount == count) {
                topEditLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
            } else {
                topEditLayout.setSelectText(APP.getString(R.string.public_select_all));
            }
        }
    }

    @Override public boolean canRecyle() {

        return false;
    }

    /**
     * An open search layout takes the navigation tap first; only a second tap reaches the base
     * class.
     */
    @Override public void onNavigationClick(View view) {
        if (searchLayout != null && searchLayout.isShown()) {
            hideSearchLayout();
            return;
        }
        super.onNavigationClick(view);
    }

    /**
     * Reverses the showSearchLayout animations. The toolbar returns at once, while the text reset,
     * the layout hiding and the keyboard hiding wait 300 ms for the fade. Clearing the text fires
     * afterTextChanged, which reruns the search with an empty keyword and so restores the full
     * lists.
     */
    private void hideSearchLayout() {
        if (searchLayout != null && searchLayout.isShown()) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(searchEdit, "scaleX", new float[]{
                    1.f, 0.0f});
            searchEdit.setPivotX(searchEdit.getWidth());
            searchEdit.setPivotY(0);
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();

            int distance = Util.dipToPixel(getContext(), 50);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(searchContainer, "translationX", distance, 0);
            animator3.setDuration(240);
            animator3.start();

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(searchLayout, "alpha", 1.0f, 0.0f);
            alphaAnimator.setDuration(300);
            alphaAnimator.start();

            searchResultView.setVisibility(View.VISIBLE);
            getHandler().postDelayed(new Runnable() {
                @Override public void run() {
                    if (!TextUtils.isEmpty(searchEdit.getText())) {
                        searchEdit.setText("");
                    }
                    searchLayout.setVisibility(View.GONE);
                    hideSoftInput();
                }
            }, 300);
        }
    }

    /**
     * Back is handled in priority order: swallowed while the open-book overlay shows, then edit
     * mode, then search; only after that does the base class get it.
     */
    @Override public boolean onBackPress() {
        if (openBookView != null && openBookView.isShown()) {
            return true;
        } else if (getCurrentTabAdapter().isLongClickDisabled) {
            exitEditMode(getCurrentTabAdapter());
            return true;
        } else if (searchLayout != null && searchLayout.isShown()) {
            hideSearchLayout();
            return true;
        }
        return super.onBackPress();
    }

    public CloudFragment() {
        this.setPresenter(new CloudPresenter(this));
    }

    /**
     * Handled codes return true; all others, including unhandled ones, go to the base class. For
     * 70000 a null obj becomes an empty file name. Codes 124 and 122 refresh the row with isError
     * false and true respectively, and for 920001 an arg1 of 1 sets isError.
     */
    @Override public boolean handleMessage(Message msg) {
        boolean stopHandle = false;
        String fileName;

        switch (msg.what) {
            case 70000:
                fileName = msg.obj != null ? (String) msg.obj : "";
                onDownloadFinished(fileName);
                stopHandle = true;
                break;

            case 124:
                refreshItemState((String) msg.obj, Boolean.FALSE);
                stopHandle = true;
                break;

            case 122:
                refreshItemState((String) msg.obj, Boolean.TRUE);
                stopHandle = true;
                break;

            // A CloudShelfBook is saved back with sourceType 1 and, under the SORT_BY_NAME sort,
            // removed from the list. A reserve item has its pendant fields cleared and the reserve
            // list redrawn.
            case 920016:
                Object obj = msg.obj;
                if (obj != null && obj instanceof CloudShelfItem) {
                    if (obj instanceof CloudShelfBook) {
                        CloudShelfBook cloudBook = (CloudShelfBook) obj;
                        if (cloudBookSortType == SORT_BY_NAME) {
                            cloudBookAdapter.removeItem(cloudBook);
                        }
                        List<CloudShelfBook> shelfBooks = new ArrayList<>();
                        cloudBook.sourceType = 1;
                        shelfBooks.add(cloudBook);
                        CloudBookDb.getInstance().saveBooks(shelfBooks);
                    } else if (obj instanceof BookListResult.Book) {
                        BookListResult.Book book = (BookListResult.Book) obj;
                        book.pendantMap = "";
                        book.pendantName = "";
                        reserveAdapter.notifyDataSetChanged();
                    }

                }
                stopHandle = true;
                break;

            case 920001:
                fileName = (String) msg.obj;
                boolean isError = msg.arg1 == 1;
                refreshItemState(fileName, isError);
                stopHandle = true;
                break;

            default:
                break;
        }

        return stopHandle || super.handleMessage(msg);
    }

    /**
     * Refreshes the shelf entry for the file and asks the presenter to reload the current tab
     * using the cloud book sort type; any exception is only printed.
     */
    private void onDownloadFinished(String fileName) {
        try {
            BookShelfManager.getInstance().refreshBook(fileName);
            mPresenter.refreshTab(viewPager.getCurrentItem(), cloudBookSortType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only rows currently on screen in the cloud book list are scanned, and the first whose file
     * path matches is updated. A finished download gets 4 on error and 1 otherwise. An unfinished
     * one gets 4, replaced by the download manager's status when there is no error and info
     * exists. On the cloud tab under the not-on-shelf sort the row is removed; elsewhere the
     * adapter handles it as an action button click. The local adapter shadows the field of the
     * same name.
     */
    public void refreshItemState(String fileName, boolean isError) {
        ListView listView = cloudBookList;
        CloudBaseAdapter cloudBookAdapter = listView == null ? null : (CloudBaseAdapter) listView.getAdapter();
        if (cloudBookAdapter == null) return;

        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            CloudShelfBook book = (CloudShelfBook) view.getTag();
            if (book == null) continue;

            if (book.getFilePath().equals(fileName)) {
                if (book.isDownloadDone()) {
                    if (isError) {
                        book.downloading = 4;
                    } else {
                        book.downloading = 1;
                    }
                } else {
                    FileDownloadInfo info = Ebk3DownloadManager.getInstance().getDownloadInfo(fileName);
                    book.downloading = 4;
                    if (!isError && null != info) {
                        book.downloading = info.downloadStatus;
                    }
                }
                CloudBaseAdapter.ItemViewHolder viewHolder = (CloudBaseAdapter.ItemViewHolder) view.getTag(R.id.tag_key);
                if (viewHolder != null) {
                    if (getCurrentTab() == TAB_CLOUD_BOOK && cloudBookSortType == getCurNotInBookShelf()) { //非书架
                        cloudBookAdapter.removeItem(book);
                    } else {
                        cloudBookAdapter.onItemClick(viewHolder.actionButton, book);
                    }
                }
                break;
            }
        }
    }

    // sort type that lists the books not on the shelf for the current tab
    public int getCurNotInBookShelf() {
        // Returns 3 for page 0, 2 for page 1 and 0 for any other page.
        if (viewPager.getCurrentItem() == 0) {

            return 3;

        } else if (viewPager.getCurrentItem() == 1) {

            return 2;

        }
        return 0;
    }

    /**
     * canClick is reset before super so taps work again after returning from the reader, and
     * pendingBook is reloaded only once.
     */
    @Override public void onResume() {
        canClick = true;
        super.onResume();
        SensorDataUtil.INSTANCE.updateCurrentPage("mybooks");
        if (pendingBook != null) {
            mPresenter.loadData(pendingBook);
            pendingBook = null;
        }
    }

    /**
     * Shown only on the cloud tab and only once: the preference flag is set before the overlay is
     * built. Two dimmed views leave the first row below the header undimmed, the hint image is
     * centered on that row's bottom edge, and a tap anywhere removes the overlay. For example, a
     * 150 px header, 200 px rows and a 288 px image give the image a top margin of 150 + 200 - 144
     * = 206.
     */
    private void showGuideOverlay() {
        if (getCurrentTab() == TAB_CLOUD_BOOK) {
            if (SPHelperTemp.getInstance().getBoolean("guideNew14", false)) {
                return;
            } else {
                SPHelperTemp.getInstance().setBoolean("guideNew14", true);
            }
        } else {
            return;
        }

        final RelativeLayout rl = new RelativeLayout(getActivity());

        int itemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.cloud_item_book_height);

        View view = new View(getActivity());
        view.setBackgroundColor(0x99000000);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerView.getHeight());
        rl.addView(view, params);


        view = new View(getActivity());
        view.setBackgroundColor(0x99000000);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int topHeight = headerView.getHeight();
        topHeight += itemHeight;
        params.topMargin = topHeight;
        rl.addView(view, params);


        ImageView imageView = new ImageView(getActivity());
        // The explicit id lets the hint text below use RelativeLayout.BELOW against the image.
        imageView.setId(1);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.cloud_long_click);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 96));
        topHeight = headerView.getHeight() + itemHeight - params.height / 2;
        params.topMargin = topHeight;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(imageView, params);

        TextView textView = new TextView(getActivity());
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView.setText(APP.getString(R.string.cloud_guide_long_click));
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, imageView.getId());
        params.topMargin = Util.dipToPixel2(getActivity(), 16);
        rl.addView(textView, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.addView(rl, params);


        rl.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                rootLayout.removeView(rl);
            }
        });
    }

    /**
     * After the base cleanup the cloud and album adapters drop their data and the pager releases
     * its adapter.
     */
    @Override public void onDestroy() {
        hideSoftInput();
        super.onDestroy();

        // clear data
        if (cloudBookAdapter != null) {
            cloudBookAdapter.setData(null);
        }
        if (albumAdapter != null) {
            albumAdapter.setData(null);
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 is the request code passed to OpenBookUtil.openBook, so only a return from the
        // reader plays the closing animation.
        if (requestCode == 4) {
            closeOpenBookAnim();
        }
    }

    /**
     * searchLayout is assigned in initSearchViews, so this must not be called before the view is
     * created.
     */
    public boolean isSearchMode() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The input method manager is fetched here, the first place it is set, which is what lets
     * hideSoftInput work afterward.
     */
    public void showSoftInputForSearch() {
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    /**
     * An unmeasured search field gets an estimated width of display width minus 106 dp, for
     * example 1080 - 318 = 762 px at density 3. The pivot sits at that right edge so the field
     * grows leftward. The toolbar hides after ANIM_DURATION_SHORT and the keyboard opens after 300
     * ms, once the scale animation ends.
     */
    private void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);

        int width = searchEdit.getWidth();
        if (width <= 0) {
            width = DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(searchEdit, "scaleX", new float[]{0.f, 1.0f});
        searchEdit.setPivotX(width);
        searchEdit.setPivotY(0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();

        int distance = Util.dipToPixel(getContext(), 60);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(searchContainer, "translationX", 0, distance);
        animator3.setDuration(300 + 30);
        animator3.start();

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(searchLayout, "alpha", 0.0f, 1.0f);
        animator2.setDuration(300);
        animator2.start();

        // The label ends VISIBLE and then fades in from alpha 0 over the same 300 ms as the field.
        searchTextView.setVisibility(View.GONE);
        searchTextView.setVisibility(View.VISIBLE);
        ObjectAnimator waitAnim = ObjectAnimator.ofFloat(searchTextView, "alpha", 0.0f, 1.0f);
        waitAnim.setDuration(300);
        waitAnim.start();

        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                searchResultView.setVisibility(View.INVISIBLE);
            }
        }, ANIM_DURATION_SHORT);

        getHandler().postDelayed(new Runnable() {
            @Override public void run() {
                showSoftInputForSearch();
            }
        }, 300);
        ArrayMap<String, String> arrayMap = new ArrayMap();
        arrayMap.put("page_type", "my_book");
        arrayMap.put("page_name", "我的书籍");
        arrayMap.put("page_key", "");
        arrayMap.put("cli_res_type", "search");
        BEvent.clickEvent(arrayMap, true, null);
    }

    /**
     * Unknown types fall back to the cloud book page. The progress bar animation starts only when
     * the bar was not already visible, so repeated calls do not restart it, and the error, list,
     * empty and arc views are all hidden.
     */
    public void showTabLoading(int type) {
        View view = cloudBookPage;
        switch (type) {
            case TAB_CLOUD_BOOK:
                view = cloudBookPage;
                break;
            case TAB_ALBUM:
                view = albumPage;
                break;
            case TAB_RESERVE:
                view = reservePage;
                break;

            default:
                break;
        }
        if (view == null) return;
        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.loading_progressBar);
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startProgressAnim();
        }
        view.findViewById(R.id.error).setVisibility(View.GONE);
        view.findViewById(R.id.list).setVisibility(View.GONE);
        view.findViewById(R.id.llNotResult).setVisibility(View.GONE);
        view.findViewById(R.id.cloud_data_loading).setVisibility(View.GONE);
    }

    /**
     * The arc loading view is always hidden. On success the list shows, or the empty view shows
     * when empty; the empty view gives a keyword-specific prompt and a store search button only
     * while the search layout is visible with non-blank text. On failure the error view shows with
     * a retry tap.
     */
    private void showLoadState(int type, final View view, final boolean success, final boolean empty) {
        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.loading_progressBar);
        final View loadingView = view.findViewById(R.id.cloud_data_loading);
        loadingView.setVisibility(View.GONE);

        final int loadType = type;
        if (success) {
            view.findViewById(R.id.error).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (!empty) {
                view.findViewById(R.id.list).setVisibility(View.VISIBLE);
                view.findViewById(R.id.llNotResult).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.list).setVisibility(View.GONE);

                View v = view.findViewById(R.id.llNotResult);
                v.setVisibility(View.VISIBLE);
                if (searchLayout.getVisibility() == View.VISIBLE && searchEdit.getText() != null && searchEdit.getText().toString().trim().length() > 0) {
                    v.findViewById(R.id.llNotResult_init).setVisibility(View.GONE);
                    v.findViewById(R.id.llNotResult_search).setVisibility(View.VISIBLE);
                    final String keywordTemp = searchEdit.getText().toString().trim();
                    // The trimmed keyword fills the format placeholder, while the button below
                    // reads the field again when tapped, so it uses the text current at click
                    // time.
                    String message = String.format(APP.getString(R.string.search_no_data), keywordTemp);
                    ((TextView) v.findViewById(R.id.tv_prompt)).setText(message);
                    View tvBookCity = v.findViewById(R.id.bt_search_to_bookcity);
                    tvBookCity.setVisibility(View.VISIBLE);
                    tvBookCity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPresenter.launchSearch(searchEdit.getText().toString().trim());
                        }
                    });
                } else {
                    v.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
                }

            }
            view.findViewById(R.id.error_content).setOnClickListener(null);
        } else {
            // Type 0 resets the arc so a retry can animate it again from the start.
            if (type == 0) {
                SmoothProgressArc smoothProgressArc = (SmoothProgressArc) loadingView.findViewById(R.id.cloud_data_progress);
                smoothProgressArc.setProgressInternal(0, false);
            }
            view.findViewById(R.id.list).setVisibility(View.GONE);
            view.findViewById(R.id.llNotResult).setVisibility(View.GONE);
            view.findViewById(R.id.error).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            view.findViewById(R.id.error_content).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A network type of -1 is the case paired with the disconnect toast, and the
                    // error view stays up in that case.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    view.findViewById(R.id.error).setVisibility(View.GONE);
                    if (loadType == 0) {
                        loadingView.setVisibility(View.VISIBLE);
                        SmoothProgressArc smoothProgressArc = (SmoothProgressArc) loadingView.findViewById(R.id.cloud_data_progress);
                        smoothProgressArc.setProgress(getRandomProgress());
                        EventMapData data = new EventMapData();
                        data.page_type = "my_book";
                        data.page_name = "我的书籍";
                        data.page_key = "";
                        data.cli_res_type = "load";
                        ArrayMap<String, String> ext = new ArrayMap<>();
                        ext.put("status", "unload");
                        data.ext = ext;
                        Util.clickEvent(data);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.startProgressAnim();
                    }
                    // The loader is picked by comparing the view's identity with the three pages;
                    // the retry listener then removes itself, so a second tap cannot start another
                    // load before the result arrives.
                    if (view == albumPage) {
                        mPresenter.loadAlbums();
                    } else if (view == cloudBookPage) {
                        mPresenter.loadCloudBooks();
                    } else if (view == reservePage) {
                        mPresenter.loadReserveBooks();
                    }
                    view.findViewById(R.id.error_content).setOnClickListener(null);
                }
            });
        }
    }

    /**
     * Stale request ids are dropped. While the arc is visible and below full, it is driven to 1.0
     * and the list appears only when its listener sees that value; the listener then removes
     * itself so it fires once. A failed load only changes the view state and leaves the adapter's
     * previous data in place.
     */
    public void onAlbumLoaded(final List<CloudAlbum> result, final boolean success, final int requestId) {
        if (requestId != albumRequestId) return;

        final boolean empty = result == null || result.isEmpty();
        if (success) {
            View loadingView = albumPage.findViewById(R.id.cloud_data_loading);
            final SmoothProgressArc progress = (SmoothProgressArc) loadingView.findViewById(R.id.cloud_data_progress);
            if (loadingView.getVisibility() == View.VISIBLE && !(progress.getProgress() >= 1f)) {
                progress.setProgressChangeListener(new SmoothProgressArc.ProgressListener() {
                    @Override public void onProgressChanged(float smoothProgress) {
                        if (smoothProgress >= 1) {
                            progress.setProgressChangeListener(null);
                            showLoadState(TAB_CLOUD_BOOK, albumPage, success, empty);
                            albumAdapter.setData(result);
                        }
                    }
                });
                progress.setProgress(1.0f);
            } else {
                showLoadState(TAB_CLOUD_BOOK, albumPage, success, empty);
                albumAdapter.setData(result);
            }
        } else {
            showLoadState(TAB_CLOUD_BOOK, albumPage, success, empty);
        }
    }

    /**
     * Follows the same request id check and arc wait as onAlbumLoaded, and additionally offers the
     * one-time long-press guide once a non-empty list is shown; the cursor argument is not read.
     */
    public void onCloudBookLoaded(final Cursor cursor, final List result, final boolean success, final int requestId) {
        if (requestId != cloudBookRequestId) return;
        final boolean empty = result == null || result.size() == 0;
        if (success) {
            View loadingView = cloudBookPage.findViewById(R.id.cloud_data_loading);
            final SmoothProgressArc progress = (SmoothProgressArc) loadingView.findViewById(R.id.cloud_data_progress);
            if (loadingView.getVisibility() == View.VISIBLE && !(progress.getProgress() >= 1f)) {
                progress.setProgressChangeListener(new SmoothProgressArc.ProgressListener() {
                    @Override public void onProgressChanged(float smoothProgress) {
                        LOG.e("onProgressChange smoothProgress:" + smoothProgress);
                        if (smoothProgress >= 1) {
                            progress.setProgressChangeListener(null);
                            showLoadState(TAB_CLOUD_BOOK, cloudBookPage, success, empty);
                            cloudBookAdapter.setData(result);
                            if (!empty) {
                                showGuideOverlay();
                            }
                        }
                    }
                });
                progress.setProgress(1.0f);
            } else {
                showLoadState(TAB_CLOUD_BOOK, cloudBookPage, success, empty);
                cloudBookAdapter.setData(result);
                if (!empty) {
                    showGuideOverlay();
                }
            }
        } else {
            showLoadState(TAB_CLOUD_BOOK, cloudBookPage, success, empty);
        }
    }

    /**
     * Performs no request id check itself; onReserveLoadedWithId adds one. The header shows the
     * tip only when it was not dismissed, and adapter data is replaced only on success with a
     * non-null book list, which may be empty.
     */
    public void onReserveLoaded(final BookListResult result, final boolean success) {
        boolean empty = result == null || result.books == null || result.books.size() == 0;
        showLoadState(TAB_RESERVE, reservePage, success, empty);
        if (success && result != null && result.books != null) {
            if (!TextUtils.isEmpty(result.tipMessage)) {
                if (!SPHelper.getInstance().getBoolean(RESERVE_HEADER_SHOW_TAG, false)) {
                    if (reserveHeader != null && headerText != null) {
                        reserveHeader.setVisibility(View.VISIBLE);
                        headerText.setText(result.tipMessage);
                    }
                }
            }
            reserveAdapter.setData(result.books);
        }
    }

    /**
     * Drops stale reserve results before delegating to onReserveLoaded.
     */
    public void onReserveLoadedWithId(final BookListResult result, final boolean success, final int requestId) {
        if (requestId != reserveRequestId) return;
        onReserveLoaded(result, success);
    }

    /**
     * Picks a fixed label from the current tab and that tab's sort type, leaving an empty name for
     * unmatched values, and reports it with the tab's 1-based position.
     */
    private void reportSelectItemEvent() {
        ArrayMap<String, String> arrayMap = new ArrayMap();
        arrayMap.put("page_type", "my_book");
        arrayMap.put("page_name", "我的书籍");
        arrayMap.put("page_key", "");
        arrayMap.put("cli_res_type", "select_item");
        String cliResName = "";
        switch (viewPager.getCurrentItem()) {
            case 0:
                switch (cloudBookSortType) {
                    case SORT_ALL:
                        cliResName = "全部";
                        break;
                    case SORT_BY_TIME:
                        cliResName = "已购买";
                        break;
                    case SORT_BY_NAME:
                        cliResName = "未购买";
                        break;
                    case 3:
                        cliResName = "非书架";
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (albumSortType) {
                    case SORT_ALL:
                        cliResName = "按时间排序";
                        break;
                    case SORT_BY_TIME:
                        cliResName = "按名称排序";
                        break;
                    case SORT_BY_NAME:
                        cliResName = "非书架";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (reserveSortType) {
                    case SORT_ALL:
                        cliResName = "全部";
                        break;
                    case SORT_BY_TIME:
                        cliResName = "已上架";
                        break;
                    case SORT_BY_NAME:
                        cliResName = "未上架";
                        break;
                    default:
                        break;
                }
                break;

        }
        arrayMap.put("cli_res_name", cliResName);
        arrayMap.put("cli_res_id", "");
        arrayMap.put("cli_res_pos", "");
        arrayMap.put("block_type", "tab");
        arrayMap.put("block_name", pagerAdapter.getPageTitle(getCurrentTab()).toString());
        arrayMap.put("block_id", "");
        arrayMap.put("block_pos", String.valueOf(getCurrentTab() + 1));
        BEvent.clickEvent(arrayMap, true, null);
    }

    public int getSortTypeCloudBook() {
        return cloudBookSortType;
    }

    public int getSortTypeAlbum() {
        return albumSortType;
    }

    public int getSortTypeReserve() {
        return reserveSortType;
    }

    /**
     * Receives one of the STATE_ codes; the fragment's implementation is loadStateListener.
     */
    public interface LoadStateListener {
        void onLoadState(int state);
    }
}
