package com.torbedor.iReader.bookshelf.ui;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.manager.ShelfBookDeleteThread;
import com.torbedor.iReader.mine.UserCoinFetcher;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.ui.widget.VoiceMiniBar;
import com.torbedor.read.edu.R;
import app.core.AnimUtil;
import app.core.DownloadInfo2;
import app.core.LifecycleCallbacks;
import app.core.MainTabs;
import app.core.NetworkUtil;
import app.core.PlayerListenerAdapter;
import app.core.ReaderStateRecovery;
import app.core.RequestDataManager;
import app.core.RootViewHost;
import app.core.SyncMessage;
import app.core.WindowShowHelper;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
        implements LifecycleCallbacks {
    private static final Object LOCK = new Object();
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialogHelper;
    private com.torbedor.iReader.guide.GuideHelper guideHelper;
    private SyncMessage bookAnimationConfig;
    private ShelfBookDeleteThread bookManager;
    private com.torbedor.iReader.sign.SignManager signManager;
    private String currentClassName;
    private boolean isPendingExit;
    private View coverView;
    private View navBarView;
    private int editBarHeight2;
    private TextView editButtonText;
    private TextView cancelText;
    private TextView deleteButtonText;
    private VoicePlayerListener playerListener;
    private RootViewHost hostActivity;
    private VoiceMiniBar voiceSearchView;
    private FrameLayout rootLayout;
    private BottomEditLayout bottomEditLayout;
    private View bottomShadow;
    private LinearLayout bottomBar;
    private View editBarAnchorView;
    private LinearLayout bottomContainer;
    public WindowControl windowControl;
    public ZYDialog dialog;
    private BookShelfFrameLayout shelfFrame;
    private com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow bookCityWindow;
    private BookShelfFrameLayout bottomFrame;
    private DigestLayout digestLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf bookGrid;
    private View overlayView;
    private FolderViewPager folderPager;
    private BroadcastReceiver receiver;
    private long animDuration = 250L;
    private long shortAnimDuration = 150L;
    private int pendingPosition = -1;
    private boolean isEditAnimating = false;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean guideShowing = false;
    private boolean animating2 = false;
    private Dialog loadingDialog = null;

    public class VoicePlayerListener extends PlayerListenerAdapter
    {
        @Override
        public void cancel(int i, int i2)
        {
            super.cancel(i, i2);
            // After a cancel or a media error, the cached shelf entry for that book id is
            // refreshed with false.
            BookShelfFragment.refreshShelfCache(BookShelfFragment.this, i, false);
        }

        @Override
        public void onMediaError(int i, int i2, Exception exception)
        {
            super.onMediaError(i, i2, exception);
            BookShelfFragment.refreshShelfCache(BookShelfFragment.this, i, false);
        }

        @Override
        public void onPlayerStateChanged(ChapterBean chapterBean, String s, int i)
        {
            super.onPlayerStateChanged(chapterBean, s, i);
            // The book id comes from the chapter, so a null chapter skips every refresh.
            if(chapterBean == null)
                return;
            // States 0 and 4 get an extra refresh with false here; the call below still runs for
            // every state and passes true only for state 3.
            if(i == 0 || i == 4)
                BookShelfFragment.refreshShelfCache(BookShelfFragment.this, chapterBean.mBookId, false);
            BookShelfFragment.refreshShelfCache(BookShelfFragment.this, chapterBean.mBookId, i == 3);
        }
    }

    /**
     * showFirstRunGuide and edit handling treat both non-Normal values as edit modes.
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private void showFirstRunGuide() {
        // A guide already on screen blocks the book city window.
        if (guideHelper != null && guideHelper.isGuideShowing()) {
            return;
        }

        int oldUserFlag = SPHelperTemp.getInstance()
                .getInt("oldUsrAndFirstShow", 0);

        // Nothing opens when the window has already been shown today or while the shelf is in
        // either edit mode.
        if (WindowShowHelper.isWindowNotShownToday()) {
            if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
                return;
            }

            // When bit 0 of the stored flag is set, the "10oduf" channel entry is tried first,
            // with "10" as the fallback. Any window needs a network type other than -1.
            if ((oldUserFlag & 1) == 1) {
                if (!TextUtils.isEmpty(com.torbedor.iReader.Platform.msg.channel.ChannelDataManager
                        .getInstance()
                        .getData("10oduf"))
                        && Device.getNetType() != -1) {

                    openBookCityWindow(0);
                } else if (!TextUtils.isEmpty(com.torbedor.iReader.Platform.msg.channel.ChannelDataManager
                        .getInstance()
                        .getData("10"))
                        && Device.getNetType() != -1) {

                    openBookCityWindow(1);
                }
            } else if (oldUserFlag == 0 || (oldUserFlag & 3) == 3) {
                if (!TextUtils.isEmpty(com.torbedor.iReader.Platform.msg.channel.ChannelDataManager
                        .getInstance()
                        .getData("10"))
                        && Device.getNetType() != -1) {

                    openBookCityWindow(1);
                }
            }
        }
    }

    /**
     * Returns the thread it stores, so the call can be used inside an expression.
     */
    public static ShelfBookDeleteThread setBookManager(
            BookShelfFragment fragment, ShelfBookDeleteThread thread) {
        fragment.bookManager = thread;
        return thread;
    }

    public static OpenBookView getOpenBookView(BookShelfFragment fragment) {
        return fragment.openBookView;
    }

    public static void renameClassOf(BookShelfFragment fragment) {
        fragment.renameCurrentClass();
    }

    /**
     * The progress dialog is dismissed first so it does not stay under the OK dialog.
     */
    private void showOkDialog(String title, String msg, IDefaultFooterListener listener) {
        progressDialogHelper.dismissDialog();
        APP.showDialog_OK_new(title, msg, listener, Boolean.TRUE);
    }

    private void showBottomEditLayout() {
        if (bottomEditLayout == null) {
            BottomEditLayout layout = new BottomEditLayout(getActivity());
            ThemeUtil.setViewBackground(layout);
            bottomEditLayout = layout;
            bottomEditLayout.setIBottomClickListener(editClickListener);
            // Full width, wrapped height, gravity 80 (bottom).
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, 80);

            // With no host root view, the bar is attached to the window's decor view instead.
            ViewGroup target = hostActivity == null ? null : hostActivity.getRootView();
            if (target == null) {
                target = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            target.addView(bottomEditLayout, params);
            // The delete count is filled in right after attaching, so the new bar starts with the
            // current selection.
            updateEditCount();

            AnimUtil.startTranslate(bottomEditLayout, 1, 0.0F, 1, 0.0F,
                    1, 1.0F, 1, 0.0F, shortAnimDuration, null);
        } else if (bottomEditLayout.getVisibility() == View.INVISIBLE) {
            bottomEditLayout.setVisibility(View.VISIBLE);
            AnimUtil.startTranslate(bottomEditLayout, 1, 0.0F, 1, 0.0F,
                    1, 1.0F, 1, 0.0F, shortAnimDuration, null);
        }
    }

    public void enterEditMode() {
        resetGridLayout();
        // -1 is the no-pending-position value.
        pendingPosition = -1;
        isEditAnimating = false;
        if (coverView != null) {
            coverView.setVisibility(View.GONE);
        }

        if (navBarView != null) {
            // The nav bar's translation and alpha are reset before it is hidden, so it comes back
            // unshifted and opaque.
            navBarView.setTranslationY(0.0F);
            navBarView.setAlpha(1.0F);
        }
        setShelfNavBarHostVisible(View.GONE);

        // The edit bar is built once. Later calls only make it visible again from INVISIBLE.
        if (bottomBar == null) {
            bottomBar = new LinearLayout(APP.getAppContext());
            bottomBar.setOrientation(LinearLayout.VERTICAL);
            View header = LayoutInflater.from(APP.getAppContext())
                    .inflate(R.layout.layout_shelf_edit_header, null);
            // In immersive mode the header grows by the status bar height and its content is
            // padded down by the same amount.
            if (getIsImmersive()) {
                editBarHeight2 = getResources()
                        .getDimensionPixelSize(R.dimen.bookshelf_editbar_height)
                        + Util.getStatusBarHeight();
                header.setPadding(header.getPaddingLeft(),
                        header.getPaddingTop() + Util.getStatusBarHeight(),
                        header.getPaddingRight(), header.getPaddingBottom());
            }

            editButtonText = header.findViewById(R.id.tv_select_all);
            cancelText = header.findViewById(R.id.tv_edit_title);
            deleteButtonText = header.findViewById(R.id.tv_edit_subtitle);
            TextView doneView = header.findViewById(R.id.tv_done);

            editButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFolderLayout(BookShelfFragment.this);
                }
            });
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFolder(BookShelfFragment.this);
                }
            });

            bottomBar.addView(header, new LinearLayout.LayoutParams(-1, editBarHeight2));

            bottomShadow = new View(APP.getAppContext());
            bottomShadow.setBackgroundDrawable(ThemeManager.getInstance()
                    .getDrawable(R.drawable.drawable_common_divide_line_horiz));
            bottomBar.addView(bottomShadow,
                    new LinearLayout.LayoutParams(-1, ThemeManager.getInstance()
                            .getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
            // Inserted directly after the anchor view so the bar keeps its place in rootLayout's
            // child order. Its height is the header height plus 6 dp.
            int anchorIndex = rootLayout.indexOfChild(editBarAnchorView);
            rootLayout.addView(bottomBar, anchorIndex + 1,
                    new ViewGroup.LayoutParams(-1, editBarHeight2
                            + Util.dipToPixel2(APP.getAppContext(), 6)));
            showFolderGuideDecor();
        } else if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            showFolderGuideDecor();
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    public void scrollToLastItem() {
        // Passes the index of the grid's last child.
        bookGrid.animateCollapseItems(bookGrid.getChildCount() - 1, 0);
    }

    // Gives type-1 shelf items without a book id consecutive orders from 1000000, sorted by ext_txt3.
    public int reorderShelfItems() {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(
                " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 and (b.isdeleted IS NULL OR b.isdeleted = 0)  order by ext_txt3");

        int startOrder = 1000000;
        int idColumn = -1;

        // A null or empty cursor skips the loop, so zero rows return 1000000. Three rows get
        // orders 1000000, 1000001 and 1000002, and 1000003 is returned as the next free order.
        while (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
            if (idColumn == -1) {
                // The column index is looked up once, on the first row, and reused for the rest.
                idColumn = cursor.getColumnIndex("shelfItemId");
            }

            int itemId = cursor.getInt(idColumn);
            DBAdapter.getInstance().updateShelfOrderById(itemId, startOrder);
            startOrder++;
        }
        Util.close(cursor);

        return startOrder;
    }

    public void setVoiceMiniBar(VoiceMiniBar miniBar) {
        voiceSearchView = miniBar;
    }

    public void updateEditCount() {
        int selectedCount = BookshelfEditManager
                .getInstance().getEditSize();
        updateEditSubtitle2(selectedCount);
        updateEditSubtitle3(selectedCount);
        if (bottomEditLayout == null) {
            return;
        }

        // The delete count is enabled only when at least one item is selected. Subtitles above are
        // updated even when no bottom layout exists.
        bottomEditLayout.setDeleteCount(selectedCount);
        bottomEditLayout.setCountViewEnabled(selectedCount > 0);
    }

    public void updateShelfDecoration() {
        bookGrid.updateTheme();
        shelfHeadParent.onHeadReset();
        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_decoration)) {
            // The decoration is added at most once while attached.
            if (overlayView != null && overlayView.getParent() != null) {
                return;
            }

            overlayView = new View(getContext());
            overlayView.setBackgroundDrawable(ThemeManager.getInstance()
                    .getDrawable(R.drawable.theme_shelf_header_decoration));
            int width = ThemeManager.getInstance()
                    .getDimensionPixelSize(R.dimen.theme_shelf_decoration_width);
            int height = ThemeManager.getInstance()
                    .getDimensionPixelSize(R.dimen.theme_shelf_decoration_height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

            ActivityBase activity = (ActivityBase) getActivity();
            // Under a transparent status bar, the decoration starts below the status bar.
            if (activity.isTransparentStatusBarAble()) {
                params.topMargin = Util.getStatusBarHeight();
            }
            rootLayout.addView(overlayView, params);

            if (bookGrid != null) {
                View firstChild = bookGrid.getChildAt(0);
                int childTop = firstChild == null ? 0 : firstChild.getTop();
                // Overlay offset is -childTop + firstVisiblePosition * MAX_VIEW_HEIGHT + grid
                // offset + translation. For example, top -40, position 0, offset 20 and
                // translation 0 give 60, so the overlay moves up 60. Negative results are clamped
                // to 0 so the overlay never moves down.
                int scrollDistance = -childTop + bookGrid.getFirstVisiblePosition() * BookImageView.MAX_VIEW_HEIGHT
                        + bookGrid.getViewGridOffsetTop() + Math.round(bookGrid.getTranslationY());
                int offsetY = scrollDistance >= 0 ? scrollDistance : 0;
                overlayView.setTranslationY(-offsetY);
            }
        } else if (overlayView != null && overlayView.getParent() != null) {
            rootLayout.removeView(overlayView);
            // Cleared so the next themed call builds a fresh view.
            overlayView = null;
        }
    }

    public boolean isCoverPreviewShown() {
        // A visible drag view in the main grid or in the open folder grid counts as a preview.
        // onBackPress swallows back while one is shown.
        if (bookGrid != null && bookGrid.dragView != null && bookGrid.dragView.isShown()) {
            return true;
        }

        ViewGridFolder folderGrid = getCurrentFolderGrid();
        if (folderGrid != null && folderGrid.dragView != null && folderGrid.dragView.isShown()) {
            return true;
        }

        return false;
    }

    public boolean isFolderPanelShown() {
        return bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onStart2() {
        // True only while the head is scrolled past zero, upward into negative scrollY.
        return shelfHeadParent != null && shelfHeadParent.getScrollY() < 0;
    }

    public boolean isFolderCoverShown() {
        ViewGridFolder folderGrid = getCurrentFolderGrid();
        return folderGrid != null && folderGrid.dragView != null
                && folderGrid.dragView.isShown();
    }

    @Override
    public void onStop2() {
        if (shelfHeadParent != null) {
            // Scrolls the grid to the first item before the head is put into guide mode and
            // collapsed.
            bookGrid.smoothScrollToPosition(0);
            shelfHeadParent.setGuideMode(true);
            shelfHeadParent.collapseHead();
        }
    }

    @Override
    public View findViewById(int resId) {
        // Lookups are limited to this fragment's root layout.
        return rootLayout.findViewById(resId);
    }

    public boolean isSearchFrameShown() {
        return shelfFrame != null && shelfFrame.isShown();
    }

    public int getGridViewScrollOffset() {
        // The row is the first visible position divided by the column count. Position 7 with 3
        // columns is row 2, which adds 2 * VIEW_HEIGHT to the offset.
        int row0 = ((bookGrid.getFirstVisiblePosition()) / bookGrid.getNumColumns());
        View firstView = bookGrid.getChildAt(0);
        int firstViewTop = firstView == null ? 0 : -firstView.getTop();

        return firstViewTop + row0 * BookImageView.VIEW_HEIGHT
                + bookGrid.getPaddingTop() + Math.round(bookGrid.getTranslationY());
    }

    public int getHeadHeight() {
        return shelfHeadParent.getHeaderHeight();
    }

    public boolean isHeadPulledDown() {
        int scrollY = shelfHeadParent.getScrollY();
        // True while the head is partly pulled, meaning scrollY is negative but not at
        // -headerHeight.
        return scrollY < 0 && scrollY != -ViewShelfHeadParent.headerHeight;
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        boolean isCompleted = true;

        switch (what) {
            case 25:
                resetShelfToTop();
                break;
            case 116:
                handleFadeMessage(msg);
                break;
            case 121:
                // Message 121 must carry a serializable "downloadInfo" in its data bundle. Its
                // file path selects the book to mark in the grids.
                DownloadInfo2 downloadInfo = (DownloadInfo2) msg.getData()
                        .getSerializable("downloadInfo");
                highlightBookInGrids(downloadInfo.filePath, false);
                break;
            case 122:
                handleCloudDownloadMessage(msg);
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + getResources()
                        .getString(R.string.download_complete));
                break;
            case 124:
                CloudSyncManager.getInstance().markDataChanged();
                bindShelfAdapter();
                break;
            case 201:
                showProgressDialog2(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                break;
            case 202:
                onShelfItemAction(ShelfMode.Normal, null, null);
                // The progress dialog opened for message 201 is closed once the shelf returns to
                // normal mode.
                progressDialogHelper.dismissDialog();
                break;
            case 203:
                checkPluginsBeforeOpen();
                break;
            case 204:
            case 3003:
            case 930001:
                break;
            case 207:
                reloadShelf();
                progressDialogHelper.dismissDialog();
                break;
            case 208:
                showProgressDialog2((String) msg.obj, null);
                break;
            case 3002:
                reloadShelf();
                break;
            case 3004:
            case 3007:
                reloadShelf();
                break;
            case 8005:
                // When the folder frame is showing, its content is reloaded before the shelf
                // itself.
                if (shelfFrame != null && shelfFrame.isShown()) {
                    loadFolderContent(currentClassName, true);
                }
                reloadShelf();
                break;
            case 10010:
                if (shelfFrame != null && shelfFrame.isShown()) {
                    loadFolderContent(currentClassName, true);
                }
                reloadShelf();
                break;
            case 10110:
            case 10111:
                reloadShelf();
                break;
            case 70100:
                autoScrollHeadBack();
                break;
            case 910030:
                scrollToTop();
                break;
            case 910033:
                // Closes whatever is open in the same order onBackPress uses, then still passes
                // the message on to super.
                if (msg.arg1 != 0) {
                    if (bottomFrame != null && bottomFrame.isShown()) {
                        hideSearchPanel(false, null);
                    }

                    if (bottomContainer != null && bottomContainer.isShown()) {
                        refreshAll();
                    }

                    if (shelfFrame != null && shelfFrame.isShown()) {
                        endBookDrag(null, null);
                    }

                    if ((bottomEditLayout != null && bottomEditLayout.isShown())
                            || (bottomBar != null && bottomBar.isShown())) {
                        hideAllPanels(null, false);
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dismissDialogThen(null);
                    }
                    isCompleted = false;
                }
                break;
            case 1111113:
                com.torbedor.iReader.core.softUpdate.SoftUpdateHelper.showDialogInFragment(this);
                break;
            case 1111115:
                handleSyncMessage(msg);
                break;
            default:
                isCompleted = false;
                break;
        }

        // Cases that leave isCompleted true consume the message, even empty ones such as 204, 3003
        // and 930001. Only the default case and 910033 with a nonzero arg1 fall through to super.
        return isCompleted || super.handleMessage(msg);
    }

    @Override
    public void onPause2() {
        digestLayout.refresh();
    }

    @Override
    public void onResume2() {
        if (shelfHeadParent != null) {
            shelfHeadParent.animateTo(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The open-book view is hidden before any request code is handled.
            ReaderStateRecovery.setCurrentState(MainTabs.currentTab);
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }

            switch (requestCode) {
                case 4:
                    if (openBookView != null) {
                        // && binds before ||, so the config flag alone is enough, and so is a
                        // non-null bookAnimationConfig with animEnabled set.
                        if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                                || bookAnimationConfig != null && bookAnimationConfig.animEnabled) {
                            // Outside multi-window mode, and only where MainTabs allows, the open
                            // animation finishes. Otherwise the open-book view is simply cleared.
                            if (MainTabs.canShowOpenAnim() && !APP.isInMultiWindowMode) {
                                animating2 = true;
                                finishOpenAnim();
                            } else {
                                clearOpenBook();
                            }
                        } else {
                            animating2 = false;
                        }
                    }

                    showFolderGuide();
                    refreshTimeSortTop();
                    showSignGuideDelayed();
                    break;

                case 6:
                    refreshTimeSortTop();
                    // Here all three conditions are required, and the book drag is ended as well.
                    if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                            && bookAnimationConfig != null && bookAnimationConfig.animEnabled
                            && !APP.isInMultiWindowMode) {
                        animating2 = true;
                        finishOpenAnim();
                        endBookDrag(null, null);
                    }
                    showSignGuideDelayed();
                    break;

                case 19:
                    refreshTimeSortTop();
                    break;

                case 8448:
                    MsgCenterManager.getInstance().setMsgNum(0);
                    break;

                case 8453:
                    // The digest is marked shown only when a network is available.
                    if (!NetworkUtil.isNoNetwork()) {
                        signManager.setDigestShown(true);
                    }
                    break;

                case 8473:
                    UserCoinFetcher.fetch(true);
                    break;

                case 28672:
                    // The digest is reloaded only when the launched screen returned RESULT_OK.
                    if (resultCode == Activity.RESULT_OK) {
                        signManager.loadDigest();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            animating2 = false;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof RootViewHost) {
            hostActivity = (RootViewHost) activity;
        }

        // The activity must be an ActivityBase, because the cast throws otherwise. hostActivity
        // stays null for activities that are not a RootViewHost.
        windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @Override
    public boolean onBackPress() {
        // Order matters: guides, the book city window, drag previews, a pulled head and a pending
        // exit each swallow back first. Only then is one panel or dialog closed per press.
        if (guideShowing) {
            return true;
        }

        if (guideHelper != null && guideHelper.isGuideShowing()) {
            guideHelper.dismissGuide();
            return true;
        }

        if (bookCityWindow != null && bookCityWindow.closeIfShowing()) {
            return true;
        }

        if (isCoverPreviewShown()) {
            return true;
        }

        if (isHeadPulledDown()) {
            return true;
        }

        if (guideShowing) {
            return true;
        }

        if (isPendingExit) {
            return true;
        }

        if (bottomFrame != null && bottomFrame.isShown()) {
            hideSearchPanel(false, null);
            return true;
        }

        if (bottomContainer != null && bottomContainer.isShown()) {
            refreshAll();
            return true;
        }

        if (shelfFrame != null && shelfFrame.isShown()) {
            endBookDrag(null, null);
            return true;
        }

        if ((bottomEditLayout != null && bottomEditLayout.isShown())
                || (bottomBar != null && bottomBar.isShown())) {
            hideAllPanels(null, false);
            return true;
        }

        if (dialog != null && dialog.isShowing()) {
            dismissDialogThen(null);
            return true;
        }

        // When nothing is open, back is consumed only while the open-book animation is flagged as
        // running.
        return animating2;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        progressDialogHelper = new ProgressDialogHelper(getActivity());
        signManager = com.torbedor.iReader.sign.SignManager.getInstance();
        // The listener is set before requestSign so the sign result is delivered to this fragment.
        signManager.setSignListener(this);
        signManager.requestSign(getActivity());
        playerListener = new VoicePlayerListener();

        // A failure to register the player listener is logged and does not stop creation.
        try {
            VoicePlayManager.getInstance().addListener(playerListener);
        } catch (Throwable e) {
            LOG.e(e);
        }

        RequestDataManager.getInstance().init();
    }

}
