package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.CloudEntrance;
import com.torbedor.iReader.Entrance.WebEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.manager.ShelfBookDeleteThread;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.GiftPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import app.core.BookInfo3;
import app.core.ClickListener3;
import app.core.LifecycleCallbacks;
import app.core.PlayerListenerAdapter;
import app.core.RecycleListener;
import app.core.SyncMessage;

public class BookShelfFragment extends BaseFragment<GiftPresenter> implements LifecycleCallbacks {
    private FrameLayout rootLayout;
    private RelativeLayout contentContainer;
    private BookShelfAdapter bookEditHelper;
    public static BookShelfAdapter getBookShelfAdapter(BookShelfFragment fragment) { return fragment.bookEditHelper; }
    public static TextView getTitleView(BookShelfFragment fragment) { return fragment.classNameText; }
    private RelativeLayout folderOnlyLayout;
    public static ViewGridFolder getFolderGrid(BookShelfFragment fragment) { return fragment.getCurrentFolderGrid(); }
    private ArrayList<String> folderNames;
    private Dialog loadingDialog = null;
    public static ArrayList<String> getFolderNames(BookShelfFragment fragment) { return fragment.folderNames; }

    private LinearLayout bottomContainer;
    public static LinearLayout getBottomContainer(BookShelfFragment fragment) { return fragment.bottomContainer; }
    private LinearLayout folderContainer2;
    public enum ShelfMode {Normal, Edit_Normal, Eidt_Drag}
    public enum AnimationMode {NONE, Animation}
    public ShelfMode shelfMode = ShelfMode.Normal;
    private BookShelfMenuHelper menuHelper;
    private ViewGridBookShelf bookGrid;
    private TextView classNameText;
    private TextView editTitleView;
    private TextView selectCountText;
    public static TextView getSelectCountText(BookShelfFragment fragment) { return fragment.selectCountText; }
    private TextView tipText;
    private TextView subTipText;
    private ImageView bgImageView;
    private Bitmap bgBitmap;
    private DigestLayout digestLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private BookShelfFrameLayout folderFrame;
    private BookCityWindow bookCityWindow;
    public ZYDialog confirmDialog;
    private Time refreshTime = new Time();

    /**
     * The dialog gravity below uses RIGHT rather than END.
     */
    @SuppressLint("RtlHardcoded")
    private void showMenu() {
        menuHelper = new BookShelfMenuHelper(getActivity());
        menuHelper.setIBottomClickListener(new ClickListener3() {
            public void onClick(View v) {
                // Repeated taps are dropped.
                if (Util.inQuickClick()) {
                    return;
                }
                Runnable task = null;
                // the tag of each menu item tells which action was picked
                switch ((int) v.getTag()) {
                    case 7:
                        task = new Runnable() {
                            public void run() {
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK) + "&pk=bkRec";
                                WebEntrance.openWebActivity(BookShelfFragment.this.getActivity(), url, false);
                            }
                        };
                        break;
                    case 8:
                        task = new Runnable() {
                            public void run() {
                                onMenuRefreshAction(BookShelfFragment.this);
                            }
                        };
                        break;
                    case 9:
                        task = new Runnable() {
                            public void run() {
                                refreshEditState(BookShelfFragment.this);
                            }
                        };
                        break;
                    case 10:
                        task = new Runnable() {
                            public void run() {
                                CloudEntrance.openCloudFragment(BookShelfFragment.this.getActivity());
                            }
                        };
                        break;
                    // Other tags leave task null, and it is still passed on.
                    default:
                        break;
                }
                runOnShelfUi(BookShelfFragment.this, task);
            }
        });
        // The dialog is built once and reused until dismissed. The dismiss listener clears it and
        // menuHelper, so the next call builds both anew.
        if (dialog == null) {
            dialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT)
                                                      .setAnimationId(R.style.Animation_bookshelfAddAnim)
                                                      .setGravity(Gravity.TOP | Gravity.RIGHT)
                                                      .setTransparent(true).setDimAmount(0)
                                                      .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                                                      .setRootView(menuHelper.getRootView())
                                                      .setOffsetX(Util.dipToPixel2(getActivity(), 3))
                                                      .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                                                      .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                                                          @Override
                                                          public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                                                              // Action 1 is KeyEvent.ACTION_UP: releasing the menu
                                                              // key closes the menu, and the key is consumed.
                                                              if (BookShelfFragment.this.dialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == event.getAction()) {
                                                                  BookShelfFragment.this.dialog.dismiss();
                                                                  return true;
                                                              }
                                                              return false;
                                                          }
                                                      }).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setMenuHelper(BookShelfFragment.this, null);
                    BookShelfFragment.this.dialog = null;
                }
            });
        }
        dialog.show();
    }

    public static void onMenuRefreshAction(BookShelfFragment fragment) {
        fragment.checkPermissionAndLoad();
    }

    private OpenBookView openBookView;
    private ShelfBookDeleteThread bookManager;
    public static ShelfBookDeleteThread getBookManager(BookShelfFragment fragment) { return fragment.bookManager; }

    private BroadcastReceiver broadcastReceiver;
    private SyncMessage syncMessage;
    private Point firstPoint;
    public ZYDialog dialog;
    public static Object getLock() { return LOCK; }
    /**
     * Static, so one lock is shared by every instance.
     */
    private static final Object LOCK = new Object();

    private View bgView;
    private FrameLayout navBarContainer;
    private View navBarView;
    private int navBarHeight;
    private int editBarHeight;
    private int gridPaddingTop;
    private View bottomShadow;
    private View editBarAnchorView;
    private View maskView;
    private View dividerView;
    private ValueAnimator fadeAnimator;

    /**
     * Prefers the container. Without one, the bar view itself is toggled. Does nothing when both
     * are null.
     */
    private void setShelfNavBarHostVisible(int visibility) {
        if (navBarContainer != null) {
            navBarContainer.setVisibility(visibility);
        } else if (navBarView != null) {
            navBarView.setVisibility(visibility);
        }
    }

    private BookShelfFrameLayout shelfFrame;
    private BookshelfEditManager.EditChangeListener dataChangeListener = new BookshelfEditManager.EditChangeListener() {
        @Override
        public void onSelectionChanged(int size) {
            // Each selection change refreshes the edit count, the select count text and the
            // selection callback.
            updateEditCount();
            updateSelectCount(BookShelfFragment.this, size);
            onBookSelectionUpdated(BookShelfFragment.this);
        }
    };

    private RecycleListener recycleListener = new RecycleListener() {
        @Override
        public void onRecycle() {
            // The window's listener is unhooked and the reference dropped before the reload.
            if (getBookCityWindow(BookShelfFragment.this) != null) {
                getBookCityWindow(BookShelfFragment.this).setIRecyleBkWDCListener(null);
                setBookCityWindow(BookShelfFragment.this, null);
            }
            reloadShelf();
        }
    };

    private View overlayView;
    private View blankView;

    private boolean isEditAnimating = false;

    private void animateNavBarVisibility(final boolean showNav, boolean animate) {
        // Needs both views and a positive bar height, because calcNavAlpha divides by
        // navBarHeight.
        if (navBarView == null || bookGrid == null || navBarHeight <= 0) {
            return;
        }

        // The nav bar slides only in Normal mode; the edit modes leave it as it is.
        if (shelfMode != ShelfMode.Normal) {
            return;
        }

        // isEditAnimating is true while the nav bar is hidden, so these two checks drop a request
        // for the state already in place.
        if (showNav && !isEditAnimating) {
            return;
        }
        if (!showNav && isEditAnimating) {
            return;
        }

        // The grid's translation is the current bottom offset: navBarHeight while the bar shows, 0
        // while it is hidden.
        int startBottom = Math.round(bookGrid.getTranslationY());
        int endBottom = showNav ? navBarHeight : 0;

        // There is nothing to slide, so only the visibility and the flag are brought in line.
        if (startBottom == endBottom) {
            if (showNav) {
                setShelfNavBarHostVisible(View.VISIBLE);
                navBarView.setVisibility(View.VISIBLE);
                navBarView.setAlpha(1f);
                navBarView.setTranslationY(0f);
                isEditAnimating = false;
            } else {
                navBarView.setTranslationY(0f);
                navBarView.setAlpha(1f);
                setShelfNavBarHostVisible(View.GONE);
                isEditAnimating = true;
            }
            return;
        }

        // This has to stay ahead of the reassignment of fadeAnimator below, because the listeners
        // of a finishing animator set that field to null.
        cancelSlideAnimation();

        if (!animate) {
            navBarView.setTranslationY(0f);
            navBarView.setAlpha(1f);
            if (showNav) {
                setShelfNavBarHostVisible(View.VISIBLE);
                navBarView.setVisibility(View.VISIBLE);
                isEditAnimating = false;
            } else {
                setShelfNavBarHostVisible(View.GONE);
                isEditAnimating = true;
            }

            bookGrid.setTranslationY(endBottom);
            bookGrid.setPaddingTop(gridPaddingTop);

            FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
            if (gridParams != null) {
                gridParams.bottomMargin = endBottom;
                bookGrid.setLayoutParams(gridParams);
            }

            if (editBarAnchorView != null) {
                FrameLayout.LayoutParams anchorParams = (FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams();
                if (anchorParams != null) {
                    anchorParams.topMargin = showNav ? editBarHeight + navBarHeight : editBarHeight;
                    editBarAnchorView.setLayoutParams(anchorParams);
                }
            }

            bookGrid.requestLayout();
            return;
        }

        // Starts from the anchor's current margin so a slide can pick up mid-way. Without an
        // anchor or its params, it assumes the bar is showing. With editBarHeight 48 and
        // navBarHeight 56, the end margin is 104 when showing and 48 when hiding.
        final int startAnchorTopMargin = editBarAnchorView != null ? (
            (FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams() != null ?
            ((FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams()).topMargin :
            editBarHeight + navBarHeight
        ) : editBarHeight + navBarHeight;
        final int endAnchorTopMargin = editBarHeight + (showNav ? navBarHeight : 0);

        // Showing slides the bar down from -navBarHeight to 0. Hiding slides it from 0 up to
        // -navBarHeight.
        final int startNavTranslationY = showNav ? -navBarHeight : 0;
        final int endNavTranslationY = showNav ? 0 : -navBarHeight;

        final float startAlpha = calcNavAlpha(startNavTranslationY);

        // The host must stay visible for the whole slide, a hide included. A hide only sets it
        // GONE at the end.
        setShelfNavBarHostVisible(View.VISIBLE);
        navBarView.setVisibility(View.VISIBLE);
        navBarView.setTranslationY(startNavTranslationY);
        navBarView.setAlpha(startAlpha);

        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs 160 ms, linear. Each frame goes through applyAnimationFrame, between the start and
        // end values captured above.
        fadeAnimator.setDuration(160);
        fadeAnimator.setInterpolator(new LinearInterpolator());
        fadeAnimator.addUpdateListener(animation -> applyAnimationFrame(startBottom, endBottom, startAnchorTopMargin, endAnchorTopMargin,
                    startNavTranslationY, endNavTranslationY, animation));

        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Only the field is cleared here. The views are settled by onAnimationEnd, which
                // follows a cancel.
                fadeAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls this after a cancel, so a cancelled slide still snaps every
                // view to the end state of this run.
                fadeAnimator = null;
                // The bar is reset to rest even when hiding. The host going GONE is what hides it,
                // and the next show starts from a clean state.
                navBarView.setTranslationY(0f);
                navBarView.setAlpha(1f);
                if (showNav) {
                    setShelfNavBarHostVisible(View.VISIBLE);
                    navBarView.setVisibility(View.VISIBLE);
                    isEditAnimating = false;
                } else {
                    setShelfNavBarHostVisible(View.GONE);
                    isEditAnimating = true;
                }

                bookGrid.setTranslationY(endBottom);
                bookGrid.setPaddingTop(gridPaddingTop);

                FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) bookGrid.getLayoutParams();
                if (gridParams != null) {
                    gridParams.bottomMargin = endBottom;
                    bookGrid.setLayoutParams(gridParams);
                }

                if (editBarAnchorView != null) {
                    FrameLayout.LayoutParams anchorParams = (FrameLayout.LayoutParams) editBarAnchorView.getLayoutParams();
                    if (anchorParams != null) {
                        anchorParams.topMargin = endAnchorTopMargin;
                        editBarAnchorView.setLayoutParams(anchorParams);
                    }
                }

                bookGrid.requestLayout();
            }
        });

        fadeAnimator.start();
    }

    // alpha of the nav bar follows its slide offset: 0 when fully hidden, 1 when in place
    private float calcNavAlpha(int translationY) {
        // Example: navBarHeight 56 and translationY -28 give ratio -0.5 and alpha 0.5, while -56
        // gives 0. animateNavBarVisibility returns early when navBarHeight <= 0, so the divisor is
        // positive on that path.
        float ratio = (float) translationY / (float) navBarHeight;
        float alpha = ratio + 1f;
        if (alpha < 0f) {
            return 0f;
        }
        if (alpha > 1f) {
            return 1f;
        }
        return alpha;
    }

    private void showShelfBackground(boolean show) {
        if (show) {
            Bitmap bitmap = bgBitmap;
            // A recycled bitmap cannot be drawn, so it is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                ImageView imageView = bgImageView;
                if (imageView != null) {
                    imageView.setImageBitmap(bgBitmap);
                    bgImageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            releaseBackgroundBitmap();
            ImageView imageView = bgImageView;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
                if (bgImageView.getParent() != null) {
                    ViewParent parent = bgImageView.getParent();
                    FrameLayout root = rootLayout;
                    // The view is detached only when rootLayout is its parent.
                    if (parent == root) {
                        root.removeView(bgImageView);
                    }
                }
            }
        }
    }

    public static View setFooterView(BookShelfFragment fragment, View blankView1) {
        fragment.blankView = blankView1;
        return blankView1;
    }

    public class VoicePlayerListener extends PlayerListenerAdapter {

        @Override
        public void onPlayerStateChanged(ChapterBean bean, String chapterPath, int state) {
            super.onPlayerStateChanged(bean, chapterPath, state);
            if (bean == null) {
                return;
            }
            // Every state refreshes the book again below, passing true only for state 3. States 0
            // and 4 also get this refresh with false first.
            if (state == 0 || state == 4) {
                refreshShelfCache(BookShelfFragment.this, bean.mBookId, false);
            }
            refreshShelfCache(BookShelfFragment.this, bean.mBookId, state == 3);
        }

        @Override
        public void onMediaError(int what, int extra, Exception e) {
            super.onMediaError(what, extra, e);
            refreshShelfCache(BookShelfFragment.this, what, false);
        }

        @Override
        public void cancel(int bookId, int cancelType) {
            super.cancel(bookId, cancelType);
            refreshShelfCache(BookShelfFragment.this, bookId, false);
        }
    }

    public static View getBottomBar2(BookShelfFragment fragment) { return fragment.overlayView; }
    private boolean animating2 = false;
    /**
     * Returns the value just set.
     */
    public static boolean setPendingRefresh(BookShelfFragment fragment, boolean isAnimating) { return fragment.animating2 = isAnimating; }

    public static void runOnShelfUi(BookShelfFragment fragment, Runnable runnable) {
        fragment.postMenuAction(runnable);
    }

    public static void setLoadingState(BookShelfFragment fragment, boolean isNotPdf) { fragment.refreshFromSdcard(isNotPdf); }
    public static void updateLayoutState(BookShelfFragment fragment) { fragment.openWifiSend(); }
    public static void refreshHeader(BookShelfFragment fragment) { fragment.updateHeader(); }

    public static BookShelfMenuHelper setMenuHelper(BookShelfFragment fragment, BookShelfMenuHelper helper) {
        fragment.menuHelper = helper;
        return helper;
    }

    private void refreshAll() {
        hideSearchBar();
        renameCurrentClass();
        // The edit title is shown in either edit mode; nothing here hides it.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            editTitleView.setVisibility(View.VISIBLE);
        }
        reloadShelf();
    }

    public static void setShelfModeFromOutside(BookShelfFragment fragment, ShelfMode mode) {
        fragment.setShelfMode(mode);
    }

    private void moveFolderToShelf(BookInfo3 fromBook, BookDragView toDragView) {
        if (fromBook == null || toDragView == null) {
            return;
        }
        // The shelf type is written before the grid starts the external drag.
        DBAdapter.getInstance().updateShelftype(fromBook.id, 4);
        bookGrid.beginExternalDrag(fromBook, toDragView);
        toDragView.isDragToGridShelf = true;
    }

    private void setDragViewSelected(BookImageView selectedView) {
        // Folders never enter the edit selection; only the book in holder slot 0 is added.
        if (selectedView != null && !selectedView.isFolder) {
            BookInfo3 bookInfo3 = selectedView.getBookHolder(0);
            if (bookInfo3 != null) {
                BookshelfEditManager.getInstance().addBook(bookInfo3);
            }
        }
    }

    private void setDataForDragDismissFolderEnd(BookInfo3 folderInfo) {
        if (folderInfo != null) {
            // The folder is removed only when the drag left it empty.
            DBAdapter.getInstance().deleteFolderIfIsEmpty(folderInfo.localUrl);
            reloadShelf();
            final ViewTreeObserver vto = bookGrid.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed first so it runs once, on the first draw after the reload.
                    vto.removeOnPreDrawListener(this);
                    bookGrid.isExternalDrag = false;
                    if (getStateCallback(BookShelfFragment.this) != null) {
                        getStateCallback(BookShelfFragment.this).onStateChanged(2);
                    }
                    // Returning true lets this frame draw.
                    return true;
                }
            });
        }
    }

    private void setFrsitToTop(long delayMillis) {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The shelf grid scrolls to the top only under time sort. A folder grid, when
                // present, always does.
                if (BookSHUtil.isTimeSort()) {
                    bookGrid.smoothScrollToPosition(0);
                }

                GridView folderGrid = getFolderGrid(BookShelfFragment.this);
                if (folderGrid != null) {
                    folderGrid.smoothScrollToPosition(0);
                }

            }
        }, delayMillis);
    }

    private void setupShelf() {
        BookshelfEditManager.getInstance().addListener(dataChangeListener);
        showBottomEditLayout();
        enterEditMode();
        refreshCurrentFolder2();
        reloadShelf();
        notifyAdaptersChanged();
    }

    private void setShelfMode(ShelfMode mode) {
        shelfMode = mode;
        // The edit manager gets the mode before the padding is recomputed.
        BookshelfEditManager.getInstance().setShelfMode(shelfMode);
        updateBottomPadding();
    }

    private void loadFolderContent(final String folderName, final boolean isInit) {
        FolderAdapter currentAdapter = getCurrentFolderAdapter();
        if (currentAdapter == null) {
            return;
        }

        // On the first load, an empty or missing folder ends the drag and the adapter is left
        // untouched. On later loads the data goes to the adapter even when null.
        CopyOnWriteArrayList<BookInfo3> folderBooks = CloudSyncManager.getInstance().loadFolderBooks(folderName);
        
        // 检查空文件夹
        if (isInit && (folderBooks == null || folderBooks.size() == 0)) {
            endBookDrag(null, null);
            return;
        }
        
        // 更新适配器数据
        currentAdapter.setData(folderBooks);
    }

    private void changeCursor(int sort) {
        try {
            updateSelectedCount();
            loadShelfItems(sort);
        } catch (Exception e) {
            LOG.e(e);
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void clearOpenBook() {
        animating2 = false;
        // The cache is cleared at once, while release and dropping the reference are posted.
        if (openBookView != null) {
            openBookView.clearCache();
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                // Runs on a later pass of the application handler and reads the field at that
                // time, not when posted.
                BookSHUtil.releaseOpenBookView(openBookView);
                setOpenBookView(BookShelfFragment.this, null);
            }
        });
    }

    private void handleSyncMessage(Message msg) {
        syncMessage = (SyncMessage) msg.obj;
        showOpenBookView();

        // Only a highlighted type-1 message outside time sort needs a start point for the
        // open-book animation.
        if (BookSHUtil.isTimeSort() || syncMessage.type != 1 || !syncMessage.highlight) {
            return;
        }

        if (bookGrid != null && bookGrid.getChildCount() > 0) {
            firstPoint = new Point();
            boolean isGetPoint = false;
            for (int i = 0; i < bookGrid.getChildCount(); i++) {
                // Every child is cast to BookImageView, so the grid must hold only those. The loop
                // does not stop on a match, so the last match sets the point.
                BookImageView bookImageView = (BookImageView) bookGrid.getChildAt(i);
                if (bookImageView.bookHolders != null && bookImageView.bookHolders.get(0) != null
                        && syncMessage.bookPath != null && syncMessage.bookPath.equals(bookImageView.bookHolders.get(0).bookPath)) {
                    int[] location = getViewLocation(bookImageView);
                    firstPoint.x = location[0];
                    firstPoint.y = location[1];
                    openBookView.setFirstPoint(firstPoint);
                    isGetPoint = true;
                }
            }
            // 当前列表中还无此书的ImageView
            if (!isGetPoint) {
                // The synced book is compared with the first visible one. If its own path comes
                // back, the start point goes below the screen; otherwise it goes above. x centres
                // a cover: a 1080 px display and a 200 px cover give 440. An empty result leaves
                // openBookView without a new point.
                String result = DBAdapter.getInstance().compareOrderByBookId(syncMessage.bookPath,
                                                                             ((BookImageView) bookGrid.getChildAt(0)).bookHolders.get(0).bookPath);
                if (!TextUtils.isEmpty(result)) {
                    if (result.equals(syncMessage.bookPath)) {
                        firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.MAX_VIEW_HEIGHT;
                    } else {
                        firstPoint.y = -BookImageView.MAX_VIEW_HEIGHT;
                    }
                    firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.COVER_WIDTH) / 2;
                    openBookView.setFirstPoint(firstPoint);
                }
            }
        }
    }

    private void notifyAdaptersChanged() {
        if (bookEditHelper != null) {
            bookEditHelper.notifyDataSetChanged();
        }
        BaseAdapter currentAdapter = getCurrentFolderAdapter();
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    private void loadFolder(final String folderName) {
        loadFolderContent(folderName, false);
    }

    private void openFolderView(BookImageView folderImage) {
        if (folderImage == null) {
            return;
        }
        // The first open inflates the folder layout and wires its listeners. Later opens only
        // refresh the margin.
        if (shelfFrame == null) {
            inflateFolderLayout();
            initListeners();
        } else {
            updateContentMargin();
        }

        showFolder(folderImage.getFolderName());
        animateFolderIn();
    }

    private void updateContentMargin() {
        if (folderContainer2 == null) {
            return;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // 60 dp from the top in multi-window mode, 120 dp otherwise. Fresh params pin the
        // container to the bottom.
        lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
        folderContainer2.setLayoutParams(lp);
        updateBottomPadding();
    }

    private void updateTopMargin() {
        if (folderOnlyLayout == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) folderOnlyLayout.getLayoutParams();
        // Same offsets as updateContentMargin, but applied to the existing params.
        lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
        folderOnlyLayout.setLayoutParams(lp);
    }

    public interface ShelfActionListener {
        void onConfirm();

        void onCancel();
    }

}
