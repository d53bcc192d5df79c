package com.torbedor.iReader.read.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.chapgift.ChapGift;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsPlayer;
import com.torbedor.iReader.read.manager.CacheManager;
import com.torbedor.iReader.read.ui.chap.ChapterMenu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.read.edu.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.core.BaseBook;
import app.core.ChapterCounter;
import app.core.ChapterStayCounter;
import app.core.CommonWindowManager;
import app.core.IdeaItem;
import app.core.ReadProgress;
import app.core.StringUtil;

/**
 * 阅读界面fragment
 */
public class BookBrowserFragment extends BaseFragment<ReadPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback,
        JNITokenLoader, IWatched {
    public LayoutCore layoutCore;
    private ChapterItem curChapterItem;
    private HighLighter highLighter;
    private CommonWindow commonWindow;
    private TtsPlayer ttsController;
    private IdeaManager ideaManager;
    private WindowWebView webWindow;
    private JNINavigationCallback navigationCallback;
    private boolean autoPlayPending;
    private BroadcastReceiver broadcastReceiver;
    private boolean cloudProgressChecked;
    private GestureDetector gestureDetector;
    private PluginDict dictPlugin;
    public BookView bookView;
    private boolean isDrmChecking;
    private ReadViewHelper readViewHelper;
    private int openChapterIndex;
    private Activity_BookBrowser_TXT activity;
    private AudioPlayer audioView;
    private FrameLayout contentFrame;
    private ChapterMenu chapterMenu;
    private int lastPageIndex;
    private float touchDownX;
    private boolean isScrolling;
    private ReadMenuController menuController;
    private ChapterCounter chapterPageCounter;
    private Rect clipRect;
    private ChapterCounter chapterReadCounter;
    private BookHighLight highLight;
    private ReadEventHandler readEventHandler;
    private ChapterStayCounter stayCounter;
    private long highLightId;
    public AbsBook book;
    private ChapterStayCounter bookStayCounter;
    private ReadProgress cloudProgress;
    private int viewHeight = -1;
    private boolean autoReadShown = false;
    private String pageName = "";
    private int itemSpace = Util.dipToPixel2(6);

    public static class ExtendedIdeaHolder extends BaseHolder {
        public TextView detailView;

        private ExtendedIdeaHolder() {
            super();
        }
    }

    public static class BaseHolder {
        public ImageView arrowView;
        public ImageView iconView;
        public ImageView authorIcon;
        public AnimateCircleImageView avatar;
        public ImageView vipIcon;
        public TextView nameText;
        public TextView contentText;
        public View container;
        public TextView contentText2;
        public String tag;
        public TextView likeCount;
        public ViewGroup rowView;

        private BaseHolder() {
        }
    }

    public interface ChapterListListener {
        void onItemsSelected(ListView listView, ArrayList<IdeaItem> selectedItems);

        void onCancel();
    }

    private void onChapterStateChanged() {
        refreshChapterState();
    }

    /**
     * Returns the list's own adapter, unwrapping it when headers or footers were added. Otherwise
     * it returns a new empty adapter that is not attached to the list.
     */
    private IdeaListAdapter getFooterAdapter(ListView lv, boolean isPopMenu) {
        IdeaListAdapter adapter = new IdeaListAdapter(null, false, isPopMenu);
        if (lv.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) lv.getAdapter();
        } else if (lv.getAdapter() instanceof HeaderViewListAdapter) {
            // The wrapped adapter is cast to IdeaListAdapter. Any other wrapped type throws
            // ClassCastException.
            adapter = (IdeaListAdapter) (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter());
        }
        return adapter;
    }

    /**
     * Reuses one Rect so repeated layout calls do not allocate.
     */
    private final void setPageRect(int left, int top, int right, int bottom) {
        if (clipRect == null) {
            clipRect = new Rect();
        }

        clipRect.left = left;
        clipRect.top = top;
        clipRect.right = right;
        clipRect.bottom = bottom;
    }

    /**
     * 动画改变视图的上边距和高度
     */
    private void animateViewsFrame(final View[] views, final int[] fromsHeight, final int[] tosHeight,
                                   final int[] fromsTop, final int[] tosTop, int duration) {
        // Every array is indexed by the view index, so each must be at least as long as views.
        if (views == null)
            return;
        // Looks up View.setFrame once, before the animation starts. If the lookup returns null,
        // only the layout params change and the frame is never set per tick.
        final Method method = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);
        android.animation.ValueAnimator valueAnimator = android.animation.ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(11)
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();
                for (int i = 0; i < views.length; i++) {

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) views[i].getLayoutParams();
                    // A pair of zeros means the top is not animated, and the existing margin is
                    // kept.
                    if (fromsTop[i] != 0 || tosTop[i] != 0) {
                        float t = (tosTop[i] - fromsTop[i]) * currentValue;
                        // Rounds a positive fractional step up so growth reaches whole pixels
                        // early. For example, 10 * 0.25 = 2.5 becomes 3.5 and then casts to 3.
                        // Negative steps only truncate toward zero, so -2.5 gives -2. At the end
                        // value 1 the delta has no fraction, so the final size is exact.
                        t = t > 0 && t % 1 != 0 ? (t + 1) : t;
                        lp.topMargin = (int) (fromsTop[i] + t);
                    }

                    if (fromsHeight[i] != 0 || tosHeight[i] != 0) {
                        float h = (tosHeight[i] - fromsHeight[i]) * currentValue;
                        // Uses the same rounding as the top margin. A height growing by 10 at 0.25
                        // lands on +3, not +2.
                        h = h > 0 && h % 1 != 0 ? (h + 1) : h;
                        lp.height = (int) (fromsHeight[i] + h);
                    }

                    try {
                        if (method != null) {
                            // The bottom is topMargin plus lp.height even when the height pair is
                            // zero. The view's height param must therefore hold a real pixel
                            // value. A value like MATCH_PARENT (-1) would put the bottom above the
                            // top.
                            method.invoke(views[i], views[i].getLeft(), lp.topMargin, views[i].getRight(),
                                    lp.topMargin + lp.height);
                        }
                    } catch (IllegalAccessException e) {
                        LOG.e(e);
                    } catch (InvocationTargetException e) {
                        LOG.e(e);
                    }
                }

            }

        });

        valueAnimator.setDuration(duration).start();
    }

    /**
     * 刷新章节缓存
     */
    private void saveChapterCaches() {

        // Counters are keyed by chapter id. Read and page counters get the chapter size, and stay
        // counters start from 0.
        String key = String.valueOf(getCurChapterItemId());
        chapterReadCounter.onChapterChanged(key, getCurrentChapterSize());
        chapterPageCounter.onChapterChanged(key, getCurrentChapterSize());
        stayCounter.onChapterChanged(key, 0);
        bookStayCounter.onChapterChanged(key, 0);
        if (autoPlayPending) {
            refreshBookmarks();
        }
    }

    /**
     * 重命名前后两个文件的状态信息
     */
    private String buildRenameLog(String oldPath, String newPath, boolean isBefore) {
        StringBuilder builder = new StringBuilder();
        builder.append(isBefore ? "Rename Before, " : "Rename After, ");
        File oldFile = new File(oldPath);
        builder.append("fileZero=");
        // Paths go only into the "before" entry. The "after" entry carries just the file flags.
        if (isBefore) {
            builder.append(oldPath);
        }
        builder.append(", isHidden=");
        builder.append(oldFile.isHidden());
        builder.append(", exists=");
        builder.append(oldFile.exists());
        builder.append(", canRead=");
        builder.append(oldFile.canRead());
        builder.append(", canWrite=");
        builder.append(oldFile.canWrite());
        File newFile = new File(newPath);
        // A full-width semicolon separates the old-file and new-file parts.
        builder.append(" \uff1b fileNew=");
        if (isBefore) {
            builder.append(newPath);
        }
        return builder.append(", isHidden=").append(newFile.isHidden()).append(", exists=").append(newFile.exists())
                .append(", canRead=").append(newFile.canRead()).append(", canWrite=").append(newFile.canWrite()).toString();
    }

    private final void showAudioView(JNIMessageStrs strs, Rect rect) {
        audioView = new AudioPlayer(getActivity(), contentFrame, book);
        audioView.setonAudioViewStateChangeListener(new AudioPlayer.AudioViewStateChangeListener() {
            @Override
            public void onDismiss() {
                // Clearing the field on dismiss lets the next call build a fresh player.
                audioView = null;
            }

            @Override
            public void onShow() {
            }
        });
        audioView.load(strs.str1);
    }

    /**
     * 刷新书签
     */
    private void refreshBookmarks() {
        CacheManager.getInstance().refreshBookmarks(getBookId(), getCurChapterItemId(), layoutCore);
    }

    private void showFooterLoadFail(ListView lv, View view, String msg) {
        // Only a list with a footer has the loading and failure views to update.
        if (lv.getFooterViewsCount() > 0) {
            view.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView err = (TextView) view.findViewById(R.id.idea_list_view_foot_fail_txt);
            err.setVisibility(View.VISIBLE);
            err.setText(msg);
        }
    }

    @TargetApi(11)
    private float getTranslation(View view, boolean is) {
        // true reads the X translation, false reads the Y translation.
        return is ? view.getTranslationX() : view
                .getTranslationY();
    }

    /**
     * 亮屏
     */
    private final void enableScreenOn() {
        if (!isActivityAlive())
            return;
        activity.mForceScreenOn = true;
        // Drops any pending screen-off runnable so it cannot switch the screen off after it was
        // forced on.
        if (getHandler() != null)
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        activity.setScreenOn();

    }

    private void removeWebView() {
        if (commonWindow != null) {
            ViewGroup pv = (ViewGroup) commonWindow.getParent();
            if (pv != null)
                pv.removeView(commonWindow);
        }
        // The fields and the JS callback are cleared even when no window was attached.
        commonWindow = null;
        webWindow = null;

        CommonWindowManager.getInstance().setIJSBkrdMazineCallBack(null);
    }

    private void notifyChapGift(ChapGift.ChapGiftInfo info) {
        if (book instanceof BaseBook) {
            ((BaseBook) book).updateChapGift(true, info);
        }
    }

    /**
     * 云端进度比本地靠后时，提示是否跳转到云端的阅读进度
     */
    private void checkCloudReadProgress() {
        if (layoutCore == null || cloudProgress == null) {
            return;
        }
        if (cloudProgressChecked) {
            return;
        }
        // Chapter-pack books return before the flag is set. The check stays available until
        // autoPlayPending is true.
        if (isChapPackBook() && !autoPlayPending) {
            return;
        }
        // The flag is set before the remaining guards. A temporary position, a cloud position on
        // the current page, or a local position already at or after the cloud one all use up the
        // single prompt.
        cloudProgressChecked = true;
        if (layoutCore.isTempChapterPosition(cloudProgress.position)) {
            return;
        }
        if (StringUtil.isEmpty(cloudProgress.position) || StringUtil.isEmpty(layoutCore.getPosition())) {
            return;
        }
        if (layoutCore.isPositionInCurPage(cloudProgress.position)) {
            return;
        }
        // Returns when the local position is equal to or after the cloud position. The prompt
        // appears only when the cloud is ahead.
        if (core.comparePosition(layoutCore.getPosition(), cloudProgress.position) >= 0) {
            return;
        }
        if (ttsController != null && ttsController.getTTSStatus() == TTSStatus.Play || isFinishing()) {
            return;
        }
        View parent = (View) contentFrame.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ((ViewGroup) decorView).getChildCount();
        }
        // Any sibling next to the content frame counts as something covering the page, and the
        // prompt is skipped. A parent that is not a ViewGroup counts as one child.
        int childCount = parent instanceof ViewGroup ? ((ViewGroup) parent).getChildCount() : 1;
        if (childCount > 1) {
            return;
        }
        if ((mControl != null && mControl.hasShowWindow()) || cloudProgress == null) {
            return;
        }
        String format = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
        String day = Util.compareToday(cloudProgress.time, System.currentTimeMillis()) ? getString(R.string.today)
                : Util.getyyyy_MM_dd(cloudProgress.time);
        if (StringUtil.isEmpty(cloudProgress.position)) {
            return;
        }
        String chapterName = layoutCore.getChapterNameByPosition(cloudProgress.position);
        LOG.I("LOG", "rsp.mReadpostion:" + cloudProgress.position + " chapName:" + chapterName);
        String chapName = StringUtil.isEmpty(chapterName) ? APP.getString(R.string.chap_name_none)
                : chapterName;
        Spanned spanned = Html.fromHtml(String.format(format, day, Util.getHH_mm(cloudProgress.time),
                StringUtil.isEmpty(cloudProgress.deviceName) ? getString(R.string.device_none) : cloudProgress.deviceName,
                chapName));
        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int type, Object msg) {
                // Type 1 leaves cloudProgress set and the dialog controller untouched. Every other
                // type dismisses the dialog and drops the progress.
                if (type == 1) {
                    return;
                }
                // Type 11 jumps to the cloud position before the shared cleanup below.
                if (type == 11) {
                    if (layoutCore != null && cloudProgress != null) {
                        layoutCore.onGotoPosition(cloudProgress.position);
                    }
                }
                BookBrowserFragment.onCloudProgressDialogEvent(BookBrowserFragment.this);
                if (mControl != null) {
                    mControl.dissmiss(900000003);
                }
                // Clearing this makes the first guard return on every later call.
                cloudProgress = null;
            }
        });
        ViewGroup defaultContent = DefaultView.getDefaultContent("", new SpannableStringBuilder(spanned));
        activity.getAlertDialogController().showDialog(getActivity(), defaultContent,
                APP.getString(R.string.syc_read_progress), false, false);
    }

    /**
     * 退出自动阅读
     */
    private final void exitAutoRead() {
        // Auto-scroll is stopped in the core before the activity check, so it stops even when the
        // activity is gone.
        if (layoutCore != null) {
            layoutCore.mIsAutoScrolling = false;
        }
        if (!isActivityAlive()) {
            return;
        }
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        activity.offScreenOn();
        // Hides the navigation bar 300 ms after the menu dismissal and toast.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
            }
        }, 300L);
    }

    public static void reportUpdateNotice(String page_key, String page_name, boolean isOpen) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = page_name;
        data.page_key = page_key;
        data.cli_res_type = "update_notice";
        SimpleArrayMap map = new ArrayMap<>();
        map.put("type", isOpen ? "open" : "close");
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * 处理章节包购买结果：需下载的章节交给下载任务，否则直接提示
     */
    private void handleChapPackFee(Message message) {
        if (!isChapPackBook()) {
            return;
        }
        Object obj = message.obj;
        if (!(obj instanceof ChapPackFeeInfo)) {
            return;
        }
        ChapPackFeeInfo info = (ChapPackFeeInfo) obj;
        // A start after the end is treated as a failed purchase. The result is shown only when the
        // start falls inside a non-empty catalog.
        if (info.startIndex > info.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int catalogCount;
            if (layoutCore != null) {
                catalogCount = layoutCore.getCatalogCount();
            } else {
                catalogCount = 0;
            }
            if (catalogCount > 0 && info.startIndex <= catalogCount) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                showChapPackResult(0, "5");
            }
        } else {
            boolean noneToDownload;
            if (!StringUtil.isEmptyOrNull(info.assetInfo)) {
                try {
                    boolean needDownload = false;
                    // assetInfo is a comma list of "start-end" ranges. With "3-5,8-10" and
                    // startIndex 4, the first range is clamped to 4..5 and the second is checked
                    // from 8. Entries without exactly one dash are skipped.
                    String[] ranges = info.assetInfo.split(",");
                    for (int i = 0; i < ranges.length; i++) {
                        String[] bounds = ranges[i].split("-");
                        if (bounds.length == 2) {
                            int end = Integer.parseInt(bounds[1].trim());
                            if (end >= info.startIndex) {
                                int start = Integer.parseInt(bounds[0].trim());
                                // Reversed ranges such as "9-2" are skipped.
                                if (start <= end) {
                                    if (start <= info.startIndex) {
                                        start = info.startIndex;
                                    }
                                    for (; start <= end; start++) {
                                        // Range values are 1-based and the book's chapter index is
                                        // 0-based. Chapter 4 checks index 3.
                                        if (((SerializedEpubBook) book).isChapterNeedDownload(start - 1)) {
                                            needDownload = true;
                                            break;
                                        }
                                    }
                                }
                                if (needDownload) {
                                    break;
                                }
                            }
                        }
                    }
                    noneToDownload = !needDownload;
                } catch (Exception e) {
                    noneToDownload = false;
                }
            } else {
                // An empty asset list also dispatches the download task.
                noneToDownload = false;
            }
            if (noneToDownload) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                showChapPackResult(0, "5");
            } else {
                ReadOrderDispatcher.getInstance()
                        .dispatch(1, "", info, getChapPackDownloadObserver(), getChapPackDownloadListener());
            }
        }
    }

    private final void exitWithFail(boolean isFileBroken) {
        // A broken file reports code 4, and any other failure reports code 1.
        setOpenFail(isFileBroken ? 4 : 1);
        finish();

    }

    private void refreshEyeProtectImage() {
        AbsWindow menuWindow = mControl.getMenuWindows();
        if (menuWindow != null && menuWindow instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) menuWindow).refreshEyeProtectImage();
        }
    }

    /**
     * 保存想法内容及公开状态
     */
    private void onIdeaEdited(String idea, boolean isPublic, String oldIdea, boolean oldIsPublic, boolean isEdit) {
        if (TextUtils.isEmpty(idea) && TextUtils.isEmpty(oldIdea)) {
            return;
        }
        // An unchanged non-empty text with the same visibility is a no-op. An empty new text with
        // a non-empty old one continues, which handles deletion.
        if (!TextUtils.isEmpty(idea) && idea.equals(oldIdea) && oldIsPublic == isPublic) {
            return;
        }
        if (ideaManager == null) {
            return;
        }
        boolean empty = TextUtils.isEmpty(idea);
        // Loads the highlight lazily by highLightId when none is held.
        if (highLight == null) {
            highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
        }
        if (highLight != null && highLight.mIdea != null) {
            highLight.mIdea.shareType = isPublic ? 1 : 2;
            String bookKey = CloudUtil.getBookKey(book.getBookItem());
            highLight.unique = CloudUtil.getUnique(bookKey, highLight.positionS, highLight.positionE);
            // A chapterIndex of 0 means the position data is not filled yet. It is stored 1-based,
            // so core chapter 0 is saved as 1.
            if (highLight.mIdea.chapterIndex == 0) {
                highLight.mIdea.chapterIndex = layoutCore.getHighlightParagraphChapterIndex() + 1;
                highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                highLight.mIdea.noteId = highLight.id;
                // Falls back to a numbered label using the 1-based chapter number when the current
                // chapter has no name.
                highLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur())
                        ? String.format(APP.getString(R.string.idea_from_chapter),
                        Integer.valueOf(layoutCore.getChapIndexCur() + 1)) : layoutCore.getChapterNameCur();
                ideaManager.saveIdea(highLight);
            }
        }
        book.updateIdea(highLight, idea);
        // Goes to the publish/delete branch when the new idea is private, or when a previously
        // private idea gets text outside editing. Every other case only saves locally.
        if (!oldIsPublic && !TextUtils.isEmpty(idea) && !isEdit || !isPublic) {
            if (TextUtils.isEmpty(idea)) {
                if (!isEdit) {
                    ideaManager.deleteIdea(highLight);
                    if (!oldIsPublic) {
                        ideaManager.syncIdea(highLight, false);
                    }
                }
            } else if (!isPublic) {
                // With isPublic false, keepPrivate is true when editing with text or when the idea
                // was public before. The flag passed to publishIdea is its inverse.
                boolean keepPrivate = isEdit && !empty || oldIsPublic;
                ideaManager.publishIdea(highLight, !keepPrivate, null);
            } else {
                // This branch is reached only when idea is non-empty and isEdit is false. empty ==
                // isEdit is therefore true here, and the sync below always runs.
                ideaManager.publishIdea(highLight, empty == isEdit, null);
                if (!empty) {
                    ideaManager.syncIdea(highLight, false);
                }
            }
        } else {
            ideaManager.saveIdea(highLight);
        }
        clearSelection();
        refreshPage();
        mControl.dissmiss(900000002);
        showIdeaResult(isPublic);
    }
}
