package com.torbedor.iReader.bookshelf.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.manager.ShelfBookDeleteThread;
import com.torbedor.iReader.bookshelf.search.BookSearchIndex;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import app.core.AnimUtil;
import app.core.BookCoverListener;
import app.core.BookInfo3;
import app.core.LifecycleCallbacks;
import app.core.LoadCallback;
import app.core.OnViewActionListener;
import app.core.PageRouter;
import app.core.ShelfDragListener;
import app.core.ShelfSyncTask;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements LifecycleCallbacks {

    public ZYDialog moreDialog;

    private FolderViewPager folderPager;
    private ViewGridBookShelf bookGrid;

    private FrameLayout folderContainer;

    private LinearLayout bottomBar;

    private BookShelfFrameLayout shelfFrame;
    private View searchBar;

    private BookShelfFrameLayout bottomFrame;
    private View editBar;

    private long animDuration = 250;
    private long shortAnimDuration = 150;


    private FrameLayout rootLayout;

    private TextView cancelButton;
    private TextView doneButton;
    private BottomEditLayout bottomEditLayout;

    private EditText searchEdit;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private PlayTrendsView playTrendsView;
    private View titleView;
    private View titleDivider;
    private View menuView;
    private View syncView;
    private View guideView;
    private ImageView backgroundBlur;
    private BookShelfDelegate shelfDelegate;
    private TextView classNameText;
    private TextView bottomLabel;
    private View overlayView;
    private Runnable pendingRunnable;
    private LinearLayout editTitleLayout;
    private LinearLayout bottomContainer;
    private LinearLayout bottomBar2;
    private RelativeLayout editPanelLayout;
    private ArrayList<String> bookPathList;
    private ShelfSyncTask shelfSyncTask;
    private String currentClassName;
    private Point touchPoint;

    public ShelfMode shelfMode = ShelfMode.Normal;

    private BookInfo3 currentBook = null;

    private boolean guideShowing = false;

    private boolean isMoving = false;

    private boolean isPendingDelete = false;
    private boolean isDragging = false;
    private boolean hasPendingRefresh;
    private boolean popupShowing;
    private boolean isAnimating;

    private BookshelfMorePopup bookDialog;
    private BookshelfEditManager.OnSelectCountListener dataChangeListener = new BookshelfEditManager.OnSelectCountListener() {
        @Override
        public void onSelectCountChanged(int count) {
            // On each selection change, the edit count is refreshed first, then the subtitle with
            // the new count, then the selected-count display.
            BookShelfFragment.this.updateEditCount();
            updateSelectCount(BookShelfFragment.this, count);
            onBookSelectionUpdated(BookShelfFragment.this);
        }
    };
    private LoadCallback searchListener = new LoadCallback() {
        @Override
        public void onTextChanged(String text) {
            onSearchTextChanged(BookShelfFragment.this, text);
        }
    };

    private ShelfBookDeleteThread bookManager;
    private ArrayList<MenuItem> sortMenuItems = null;

    public interface ZYDealListener {
        void above();

        void below();
    }

    /**
     * Edit_Normal and Eidt_Drag are both treated as edit mode by the back and search handlers.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private void openOnlineBook(String url) {
        Intent intent = new Intent(this.getActivity(), ActivityOnline.class);
        // The url extra is only added when it is non-empty, so the online page gets no url key for
        // null or "". The result comes back with request code 4099.
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }
    /**
     * The blur view is prepared and the bitmap taken before the fade starts, so the blur layer
     * already has content when it becomes visible.
     */
    private void animateShowShelf(final boolean simple, final int mode) {
        ensureBlurView();
        isAnimating = false;
        bottomFrame.setVisibility(View.VISIBLE);
        editBar.setVisibility(View.VISIBLE);
        getBlurBitmap();
        setCoverVisible(true);
        AnimUtil.animateAlpha(editBar, 0.0f, 1.0f, animDuration, false, null);
        AnimUtil.animateAlpha(backgroundBlur, 0.0f, 1.0f, animDuration, false, null);
        AnimUtil.animateScale(editPanelLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, animDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The edit size is pushed when the animation starts, so counts are current while
                // the panel scales in.
                onEditSizeChanged(BookShelfFragment.this, BookshelfEditManager.getInstance().getEditSize());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A folder is created only after the animation ends, and only for mode 0 outside
                // the simple path. It is skipped if a popup has opened or a drag has started in
                // the meantime.
                if (mode == 0 && !simple && !isPopupShowing(BookShelfFragment.this) && !isEditDragging(BookShelfFragment.this)) {
                    createFolder(BookShelfFragment.this, getActivity());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    public static FrameLayout getFolderContainer(BookShelfFragment fragment) {
        return fragment.folderContainer;
    }

    public static void refreshShelfView(BookShelfFragment fragment) {
        fragment.updateSelectAllText();
    }

    public static void resetShelfState(BookShelfFragment fragment) {
        fragment.setupShelf();
    }

    /**
     * If the bottom edit panel is absent or hidden, the shelf is reloaded at once. If it is shown
     * while a move is in progress, nothing happens, not even the reload. Otherwise the hide
     * animation's listener carries on with the flag and callback.
     */
    private void hideBottomPanel(final ZYDealListener zYDealListener, boolean z8) {
        FrameLayout nullLayout = bottomEditLayout;
        if (nullLayout == null || !nullLayout.isShown()) {
            reloadShelf();
        } else {
            if (this.isMoving) {
                return;
            }
            AnimUtil.animateScale(bottomEditLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, shortAnimDuration, new BottomPanelHideListener(this, z8, zYDealListener));
        }
    }

    private void openLocalBooks() {
        getCoverFragmentManager().startFragment(new LocalBookFragment());
    }

    /**
     * 书架空状态
     */
    private void showEmptyBookTip() {
        // The empty-shelf view is built once and added to rootLayout. Later calls only re-show it
        // when it is INVISIBLE, so a GONE view stays hidden.
        if (bottomBar2 == null) {
            bottomBar2 = new LinearLayout(APP.getAppContext());
            bottomBar2.setOrientation(LinearLayout.VERTICAL);
            bottomBar2.setGravity(Gravity.CENTER);
            ImageView imageView = new ImageView(APP.getAppContext());
            imageView.setImageResource(R.drawable.default_pic_bookshelf_no_book);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The image is 140dp square; the message sits 15dp below it and the button 50dp below
            // that, at 193 by 50dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 140), Util.dipToPixel2(APP.getAppContext(), 140));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            bottomBar2.addView(imageView, layoutParams);
            TextView noBookTextView = new TextView(APP.getAppContext());
            noBookTextView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            noBookTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            noBookTextView.setText(getResources().getString(R.string.bookshelf_none_book_tip));
            noBookTextView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bookTextViewparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bookTextViewparams.topMargin = Util.dipToPixel2(APP.getAppContext(), 15);
            bottomBar2.addView(noBookTextView, bookTextViewparams);
            TextView chooseBook = new TextView(APP.getAppContext());
            chooseBook.setBackgroundResource(R.drawable.login_submit_selector);
            chooseBook.setTextColor(Color.WHITE);
            chooseBook.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            chooseBook.setText(getResources().getString(R.string.bookshelf_none_book_button));
            chooseBook.setGravity(Gravity.CENTER);
            chooseBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click does not act directly. It posts a message to the fragment handler.
                    BookShelfFragment.this.getHandler().sendEmptyMessage(910041);
                }
            });
            LinearLayout.LayoutParams chooseBookparams = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 193), Util.dipToPixel2(APP.getAppContext(), 50));
            chooseBookparams.topMargin = Util.dipToPixel2(APP.getAppContext(), 50);
            chooseBookparams.gravity = Gravity.CENTER_HORIZONTAL;
            bottomBar2.addView(chooseBook, chooseBookparams);
            FrameLayout.LayoutParams bottomBar2Params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomBar2Params.gravity = Gravity.CENTER;
            rootLayout.addView(bottomBar2, bottomBar2Params);
        } else if (bottomBar2.getVisibility() == View.INVISIBLE) {
            bottomBar2.setVisibility(View.VISIBLE);
        }
    }
    public static void updateSelectCount(BookShelfFragment fragment, int count) {
        fragment.updateEditSubtitle(count);
    }

    public static FolderViewPager getFolderViewPager(BookShelfFragment fragment) {
        return fragment.folderPager;
    }

    public static void onBookDropped(BookShelfFragment fragment, BookInfo3 book) {
        fragment.onBookClick(book);
    }
    /**
     * The folder-close animation is used only when bottomBar is attached and visible. Otherwise
     * the grid, folder container and overlay are restored directly, and the shelf is reloaded with
     * no animation.
     */
    private void hideShelfPanels(final ZYDealListener zYDealListener, boolean z8) {
        cancelSlideAnimation();
        LinearLayout nullLayout = bottomBar;
        if (nullLayout != null && nullLayout.getParent() != null && bottomBar.getVisibility() == View.VISIBLE) {
            // While a move is running the call returns early, and the slide animation has already
            // been cancelled above.
            if (isMoving) {
                return;
            }
            animateFolderClose(z8);
        } else {
            if (bookGrid != null) {
                resetGridAfterDrag();
            }
            if (folderContainer != null && folderContainer.getParent() == rootLayout) {
                AnimUtil.animateAlpha(folderContainer, 0.0f, 1.0f, shortAnimDuration, true, null);
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
            clearFolderViews(z8);
            reloadShelf();
        }
    }

    private void exitEditMode(final ZYDealListener zYDealListener) {
        hideSearchPanel(true, zYDealListener);
        endBookDrag(null, null);
        reloadShelf();
        // The panels are closed only when CloudSyncManager reports a count of 0. With a non-zero
        // count they stay open after the edit mode ends.
        if (CloudSyncManager.getInstance().getCount() == 0) {
            hideAllPanels(null, false);
        }
    }

    private ProgressDialogHelper progressDialogHelper;
    private void showProgressDialog2(String desc, DialogInterface.OnDismissListener listener) {
        progressDialogHelper.showDialog(desc, listener);
    }

    public static void onBookSelectionUpdated(BookShelfFragment fragment) {
        fragment.updateSelectedCount();
    }

    public static LoadCallback getSearchListener(BookShelfFragment fragment) {
        return fragment.searchListener;
    }

    public static void onBookShelfCommand(BookShelfFragment fragment, String keyword, int pageIndex) {
        fragment.updateShelfOrderFromQuery(keyword, pageIndex);
    }

    /**
     * The shelf panels are handled before the bottom panel. Both receive the same listener and
     * flag.
     */
    private void hideAllPanels(ZYDealListener zYDealListener, boolean z8) {
        hideShelfPanels(zYDealListener, z8);
        hideBottomPanel(zYDealListener, z8);
    }
    private void scrollToTop() {
        // This scrolls with animation to the first grid position. It assumes bookGrid is already
        // set.
        bookGrid.smoothScrollToPosition(0);
    }

    /**
     * Re-entry guard. While a sort is running, further clicks are ignored. The flag is only set
     * here; it is cleared from outside through setSortInProgress, so the progress dialog stays up
     * until that happens.
     */
    private void onSortMenuItemClick(MenuItem item) {
        if (isPendingDelete) {
            return;
        }
        isPendingDelete = true;
        progressDialogHelper.showDialog(APP.getString(R.string.barcode_processing), false, null);
        if(bottomLabel != null) {
            bottomLabel.setText(item.mName);
        }
        // Menu ids and stored sort modes do not match one to one. Ids 1 and 2 keep their value,
        // but id 3 stores mode 4 and id 4 stores mode 3. The cursor and the saved config always
        // get the same mode.
        switch (item.mId) {
            case 1:
                changeCursor(1);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                break;
            case 2:
                changeCursor(2);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                break;
            case 3:
                changeCursor(4);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                break;
            case 4:
                changeCursor(3);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                break;
        }
    }
    public static void hideSearchBox(BookShelfFragment fragment) {
        fragment.hideSearchBar();
    }

    public static ShelfDragListener getShelfDragHelper(BookShelfFragment fragment) {
        return fragment.dragListener;
    }

    public static void updateTitleCount(BookShelfFragment fragment, int count) {
        fragment.refreshTitleCount(count);
    }
    private void hideSearchBar() {
        // This only acts while the search container is visible. The text watcher is removed before
        // hiding, so closing does not fire another search.
        if (bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE) {
            editTitleLayout.setOnClickListener(null);
            searchEdit.removeTextChangedListener(searchWatcher);
            classNameText.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            AnimUtil.animateScaleAlpha(bottomContainer, 1f, 0f, 1f, 1f, 200, false,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The keyboard is hidden in a post after the fade ends, so it runs
                            // after the view change instead of during the animation callback.
                            getSearchEdit(BookShelfFragment.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtil.hideVirtualKeyboard(getActivity(),
                                            getSearchEdit(BookShelfFragment.this));
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
        }
    }
    private void showDeleteBookDialog(final String path, final String name, final int onlineId) {
        // A positive onlineId means the book has an online copy. The left button then reads as
        // delete-and-redownload and also opens the online detail page.
        String leftBtnText = APP.getString(onlineId > 0 ? R.string.dialog_bookshelf_del_redownload : R.string.btn_ok);
        BookshelfDialogs.showCheckboxDialog(getActivity(), APP.getString(R.string.clear_book_byBookshelf), APP.getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel),
                leftBtnText, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object obj) {
                        // eventId 1 or a null payload ends here with no change. Otherwise the
                        // payload is read as the checkbox state, and eventId 11 is the left
                        // button.
                        if (eventId == 1 || obj == null) {
                            return;
                        }
                        boolean isLeftBtnClick = (eventId == 11);
                        boolean isClear = (Boolean) obj;
                        if (isLeftBtnClick) {
                            if (onlineId > 0) {
                                PageRouter.openUrl(getActivity(), URL.URL_BOOK_ONLINE_DETAIL + onlineId, null);
                            }
                            if (isClear) {
                                refreshGridFolder(BookShelfFragment.this);
                            } else {
                                // The folder name is read before deleteBook so the folder of this
                                // path is still known. That folder is removed afterwards only if
                                // it is left empty.
                                String folderName = DBAdapter.getInstance().queryBookListClassById(path);
                                DBAdapter.getInstance().deleteBook(path);
                                BookSearchIndex.getInstance().removeBook(path);
                                if (!TextUtils.isEmpty(folderName)) {
                                    DBAdapter.getInstance().deleteFolderIfIsEmpty(folderName);
                                }
                                // After the database and search index are updated, the shelf is
                                // refreshed in normal mode with no book selected.
                                onShelfItemAction(ShelfMode.Normal, null, null);
                            }
                        }
                    }
                }, false);
    }
    private void showSortMenu() {
        updateSortText();
        if (sortMenuItems == null) {
            sortMenuItems = IMenu.initBookShelSortfMenu();
        }
        // The dialog is built only when none exists. The dismiss listener below clears it, so each
        // new opening rebuilds the view and re-reads the current sort mode for the highlight.
        if (moreDialog == null) {
            int nightSkinColor;
            View view = View.inflate(getActivity(), R.layout.bookshelf_menu_sort, null);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                view.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                view.setBackgroundResource(R.drawable.pop_list_shadow);
            }
            TextView tvSortTime = (TextView) view.findViewById(R.id.bookshelf_sort_by_time);
            TextView tvSortName = (TextView) view.findViewById(R.id.bookshelf_sort_by_name);
            TextView tvSortFolder = (TextView) view.findViewById(R.id.bookshelf_sort_by_folder);
            TextView tvSortLocal = (TextView) view.findViewById(R.id.bookshelf_sort_by_local);
            // The highlight follows the stored mode, not the menu id: 1 marks name, 2 folder, 3
            // time and 4 local. Any other value falls back to time.
            int sortMode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            nightSkinColor = Util.getNightColor(ThemeManager.getInstance().getColor(R.color.color_common_accent));
            switch (sortMode) {
                case 1:
                    tvSortName.setTextColor(nightSkinColor);
                    break;
                case 2:
                    tvSortFolder.setTextColor(nightSkinColor);
                    break;
                case 3:
                    tvSortTime.setTextColor(nightSkinColor);
                    break;
                case 4:
                    tvSortLocal.setTextColor(nightSkinColor);
                    break;
                default:
                    tvSortTime.setTextColor(nightSkinColor);
                    break;
            }
            tvSortTime.setOnClickListener(sortClickListener);
            tvSortName.setOnClickListener(sortClickListener);
            tvSortFolder.setOnClickListener(sortClickListener);
            tvSortLocal.setOnClickListener(sortClickListener);
            moreDialog = ZYDialog.newDialog(getActivity())
                    .setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.Animation_bookshelfSortMenuAnim)
                    .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .setTransparent(true).setDimAmount(0f)
                    .setWindowWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                    .setRootView(view)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog mZYDialog, int code, KeyEvent event) {
                            // Action 1 is KeyEvent.ACTION_UP, so the menu key closes the popup on
                            // release. Any other key is left to the dialog.
                            if ((moreDialog != null) && (event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (1 == event
                                    .getAction())) {
                                moreDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            moreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    moreDialog = null;
                }
            });
        }

        moreDialog.show();
    }

    public static void animateBookDragEnd(BookShelfFragment fragment, BookInfo3 book, BookDragView dragView, boolean closeFolder) {
        fragment.finishBookDrag(book, dragView, closeFolder);
    }

    public static BookCoverListener getSearchHelper(BookShelfFragment fragment) {
        return fragment.bookCoverListener;
    }

    public static ProgressDialogHelper getProgressDialogHelper(BookShelfFragment fragment) {
        return fragment.progressDialogHelper;
    }

    /**
     * This path always closes the folder after the drag ends.
     */
    private void endBookDrag(BookInfo3 book, BookDragView dragView) {
        finishBookDrag(book, dragView, true);
    }

    private void handleBackPressed() {
        // Both edit modes count here. Back closes the edit panels unless hasOpenPanel reports
        // something open, in which case the press is ignored. Outside edit mode the capture
        // activity is started instead.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (hasOpenPanel()) {
                return;
            }
            // 如果开启了编辑模式的
            hideAllPanels(null, false);
        } else {
            BookshelfIntentRouter.startCaptureActivity(getActivity());
        }
    }
    private void openWifiSend() {
        startActivity(new Intent(getActivity(), WifiSendActivity.class));
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }

    public static void hideSortMenu(BookShelfFragment fragment) {
        fragment.updateSortText();
    }

    public static void openSearch(BookShelfFragment fragment) {
        fragment.launchSearch();
    }

    /**
     * This returns the value it was given, so a caller can set the flag and test it in one
     * expression.
     */
    public static boolean setSortInProgress(BookShelfFragment fragment, boolean sortInProgress) {
        fragment.isPendingDelete = sortInProgress;
        return sortInProgress;
    }
    private void finishBookDrag(final BookInfo3 book, final BookDragView dragView, final boolean closeFolder) {
        // The call returns early when the shelf frame is absent or not visible, so a second call
        // does not animate again.
        if (shelfFrame == null || shelfFrame.getVisibility() != View.VISIBLE) {
            return;
        }
        hideSearchBar();
        // The search bar and cancel button are hidden before the fade, so they take no taps while
        // the animation runs.
        searchBar.setVisibility(View.INVISIBLE);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        moveFolderToShelf(book, dragView);
        AnimUtil.animateAlpha(searchBar, 1f, 0f, animDuration, false, null);
        AnimUtil.animateScale(editTitleLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, animDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setSearchShown(BookShelfFragment.this, true);
                BookshelfEditManager.getInstance().setShelfMode(shelfMode);
                updateFolderPanel(BookShelfFragment.this, false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getShelfFrameLayout(BookShelfFragment.this).setVisibility(View.INVISIBLE);
                setSearchShown(BookShelfFragment.this, false);
                setDragDismissFolderEnd(BookShelfFragment.this, book);
                reloadShelfAdapter(BookShelfFragment.this);
                // Releasing the folder frame is posted rather than done inline. It runs after this
                // animation callback has returned, and only when closeFolder is set.
                if (closeFolder) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            releaseFolderFrameStatic(BookShelfFragment.this);
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void launchSearch() {
        // The search flag is saved before the mode check, so it is set even when the press only
        // closes the edit panels.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", true);
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (hasOpenPanel()) {
                return;
            }
            // 如果开启了编辑模式的
            hideAllPanels(null, false);
        } else {
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
    }

    public static void onSearchTextChanged(BookShelfFragment fragment, String keyword) {
        fragment.loadFolder(keyword);
    }

    public static OnViewActionListener getPopupHelper(BookShelfFragment fragment) {
        return fragment.gridItemListener;
    }

    public static ImageView getLeftIcon(BookShelfFragment fragment) {
        return fragment.leftIcon;
    }

    private void hideSearchPanel(boolean z8, final ZYDealListener zYDealListener) {
        // This runs only while the bottom frame is shown. If it is not, the listener is never
        // called.
        if (bottomFrame != null && bottomFrame.isShown()) {
            editBar.setVisibility(View.INVISIBLE);
            if (doneButton != null) {
                doneButton.setVisibility(View.INVISIBLE);
            }
            AnimUtil.animateAlpha(editBar, 1f, 0f, animDuration, false, null);
            AnimUtil.animateScale(editPanelLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, animDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The popup flag stays true for the whole hide animation. animateShowShelf
                    // checks it and creates no folder while it is set.
                    setPopupShowing(BookShelfFragment.this, true);
                    updateFolderPanel(BookShelfFragment.this, false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setPopupShowing(BookShelfFragment.this, false);

                    // Hiding and releasing the frame are posted past the animation callback.
                    // above() is called only after the frame has been released.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getBottomFrame(BookShelfFragment.this).setVisibility(View.INVISIBLE);
                            BookSHUtil.releaseFrame(getBottomFrame(BookShelfFragment.this));

                            if (zYDealListener != null) {
                                zYDealListener.above();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
