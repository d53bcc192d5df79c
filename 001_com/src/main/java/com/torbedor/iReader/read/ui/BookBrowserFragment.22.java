package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.ChapterIdea;
import com.torbedor.iReader.operate.OperateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookEngine;
import com.torbedor.iReader.read.Tts.TtsEngine;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.read.edu.R;
import com.torbedor.report.collector.ReportCollector;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import app.core.AdLoader;
import app.core.Annotation;
import app.core.AutoOrderFeeManager;
import app.core.ChapterIdeaManager;
import app.core.DurationRecorder;
import app.core.IdeaItem;
import app.core.OrderStateManager;
import app.core.ReadDurationEvent;
import app.core.RequestDataManager;
import app.core.StringUtil;

public class BookBrowserFragment extends BaseFragment<BookPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
    public LayoutCore layoutCore;
    private boolean isOnlineBook;
    private ReadMenu_Bar readMenuBar;
    private TtsEngine ttsController;
    private IdeaManager ideaManager;
    private boolean ideaShowing;
    private IdeaEditDialog ideaDialog;
    private MagazinePanel bookShelfTask;
    private boolean isLocked;
    private boolean autoPlayPending;
    public BookView bookView;
    private BookVideoPlayer bookPresenter;
    private int barHeight;
    private BookImagePopup activeWindow;
    private Activity_BookBrowser_TXT activity;
    private OperateManager operateManager;
    private boolean isDestroyed;
    public boolean feeConfirmed;
    private ReadDurationEvent chapterCache;
    private BookHighLight highLight;
    private ReadMarkController chapPackHelper;
    private DurationRecorder mReadCounter;
    private long lastClickTime;
    public BookEngine book;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private Time time = new Time();
    private boolean feePending = false;
    private int currentChapterIndex = -1;
    private int[] margins = {0, 0, 0, 0};

    @Override
    public String onLoadInformationIdeaCountEvent(int chapterIndex, float percent, int endChapterIndex, float endPercent) {
        // A range that spans chapters counts to the end of the start chapter
        if (chapterIndex != endChapterIndex) {
            endPercent = 1.0F;
        }
        int count = 0;
        try {
            // Idea counts use a 1-based chapter number, so 0-based chapter 4 is queried as 5. A
            // failed lookup reports "0" rather than throwing into the layout core.
            count = ideaManager.getIdeaCount(chapterIndex + 1, percent, endPercent);
        } catch (Exception e) {
            LOG.e(e);
        }
        return String.valueOf(count);
    }

    @Override
    public JNIAdItem[] onLoadPagePatchAdItem(int chapterIndex, int pageIndex, int startOffset, int endOffset, boolean isFirstPage, boolean isLastPage, boolean b3) {
        return AdLoader.loadPatchAdItems(this, chapterIndex, pageIndex, startOffset, endOffset, isFirstPage, isLastPage, b3);
    }

    @Override
    public void onMultiWindowModeChanged(boolean z) {
        super.onMultiWindowModeChanged(z);
        // A mode change alters the window size, so a visible video is stopped and a shown image
        // popup is dismissed before the layout is reset.
        if (this.bookPresenter != null && this.bookPresenter.isVideoVisible()) {
            this.bookPresenter.stopPlayback();
        }
        if (this.activeWindow != null && this.activeWindow.isImageShown()) {
            this.activeWindow.dismiss();
        }
        resetMultiWindowMode();
        if (this.operateManager != null) {
            this.operateManager.onMultiWindowChanged(z);
        }
        if (this.ideaDialog != null && this.ideaDialog.isShowing()) {
            this.ideaDialog.onMultiWindowChanged(z);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.ideaShowing = true;
        dismissPendingDialog();
        if (this.layoutCore != null) {
            this.layoutCore.onSuspendAutoScroll();
            this.layoutCore.exitHighlight();
        }
        if (this.mControl != null) {
            this.mControl.dissmiss(900000003);
        }
        if (this.book != null) {
            this.book.onTouchDown(0.0F, 0.0F);
        }
        reloadChapter();
        if (this.ideaDialog != null && this.ideaDialog.isShowing()) {
            this.ideaDialog.onPauseEditor();
        }
        // Pauses the same two timers that onResume starts, so time spent in the background is not
        // counted.
        this.chapterCache.pause();
        this.mReadCounter.pause();
        // Resets the cache for this book on each pause.
        ReadCacheManager.getInstance().resetBook(getBookId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns before any reading state is restored when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        SensorDataUtil.INSTANCE.updateCurrentPage("reading");
        ideaShowing = false;
        syncAutoOrder();
        initDictPlugin();
        // When the storage check fails, everything below is skipped, including the timers and
        // auto-scroll.
        if (checkSdcardUnavailable()) {
            return;
        }
        // If the pending check ends as not allowed, the book is deleted and the reader finishes.
        // The reset runs after finish so the check is not repeated on the next resume.
        if (OrderStateManager.getInstance().isPendingCheck()) {
            isDestroyed = false;
            if (!OrderStateManager.getInstance().isAllowed()) {
                BookEngine.deleteBook2(book.getBookItem());
                finish();
                OrderStateManager.getInstance().reset();
                return;
            }
        }
        if (AutoOrderFeeManager.getInstance().isAutoOrderPending()) {
            feeConfirmed = true;
            if (AutoOrderFeeManager.getInstance().hasAutoOrderBook() && book.getBookItem() != null) {
                book.getBookItem().mAutoOrder = 1;
            }
            boolean is_CurrFeeActive = AutoOrderFeeManager.getInstance().isCurrFeeActive();
            String currPath = AutoOrderFeeManager.getInstance().getCurrEBK3DownloadPath();
            // With a fee pending, the current download is cancelled and the display is updated,
            // instead of completing the auto order.
            if (!feePending) {
                // The fee result applies to this book only when it is not resource type 1, or when
                // its file is the path the current download targets. Only then is it marked with
                // download status 3 and given the new URL.
                if (is_CurrFeeActive && (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(currPath))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = AutoOrderFeeManager.getInstance().getCurrDownloadURL();
                }
                AutoOrderFeeManager.getInstance().completeAutoOrder();
            } else {
                AutoOrderFeeManager.getInstance().cancelCurrDownload();
                ReportCollector.getInstance().clearLogBuffer();
                ReportCollector.getInstance().appendLog("chapFee,onResume,bookId=" + this.book.getBookItem().mBookID + ",chapter=" + -9527);
                updateDisplaySize(this.book.getBookItem().mBookID, -9527);
            }
            // A matching, active fee result closes the reader unless a fee was pending. A
            // non-matching one only refreshes the panel adapter.
            if (is_CurrFeeActive) {
                if (book.getBookItem().mResourceType != 1 || book.getBookItem().mFile.equals(currPath)) {
                    if (!feePending) {
                        finish();
                        return;
                    }
                } else if (bookShelfTask != null) {
                    bookShelfTask.refreshAdapter();
                }
            }
            // Cleared on every auto-order pass, so the pending state counts for one resume only.
            feePending = false;
        } else if (com.torbedor.iReader.core.ebk3.Ebk3OrderManager.getInstance().isOrderPack()) {
            isDestroyed = false;
            com.torbedor.iReader.core.ebk3.Ebk3OrderManager.getInstance().setOrderPack(false);
            finish();
            return;
        }
        if (com.torbedor.iReader.core.serializedEpub.task.FeeTaskManager.getInstance().isCurrFeeSuccess()) {
            feeConfirmed = true;
            com.torbedor.iReader.core.serializedEpub.task.FeeTaskManager.getInstance().setCurrFeeSuccess(false);
        }
        refreshEyeProtect();
        updateSystemBar();
        refreshRestTimeWindows();
        registerTimeReceiver();
        restoreScreenTimeout();
        bookView.setEnabled(true);
        hideNavigationBarIfNoWindow();
        activity.setBrightnessToConfig();
        if (bookShelfTask != null) {
            bookShelfTask.refreshAdapter();
        }
        if (bookShelfTask != null && bookShelfTask.orderText != null) {
            bookShelfTask.orderText.setEnabled(true);
        }
        // Auto-scroll resumes only if that menu window is not showing.
        if (layoutCore != null && mControl != null && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }
        if (Build.VERSION.SDK_INT >= 14) {
            // Settles only when no message of that code is queued and the view is still shifted
            // vertically.
            if (chapPackHelper != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0.0f) {
                chapPackHelper.onSettle(1);
            }
        }
        // Reading timers run only for online books, and not while TTS is playing, so listening
        // time is not counted as reading.
        if (isOnlineBook && (ttsController == null || !ttsController.hasTtsPlay())) {
            chapterCache.start();
            mReadCounter.start();
            if (autoPlayPending) {
                refreshBookmarks();
            }
        }
        // The lock is handled once per resume; the chapter index goes back to its initial value of
        // -1.
        if (isLocked) {
            resumeChapterDrm();
            isLocked = false;
            currentChapterIndex = -1;
        }
        loadSerialNotifyState();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onResumeEditor();
        }
        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any failure during start closes the host activity, so a reader that only partly started
        // is never shown.
        try {
            prepareOnStart();
            restoreOnStart();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both timers are stored and stopped before the upload is queued.
        this.chapterCache.storageAndStop();
        this.mReadCounter.storageAndStop();
        // The uploads run on the thread pool, off the main thread. They may still be running after
        // releaseOnStop returns, and they read the user name when they run.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                ReadCacheManager.getInstance().uploadReadRecord(Account.getInstance().getUserName(), BookBrowserFragment.this.getBookId());
                ReadCacheManager.getInstance().uploadReadTime(Account.getInstance().getUserName(), BookBrowserFragment.this.getBookId());
            }
        });
        releaseOnStop();
    }

    public void setDiffScreenPaddingArray(int[] margins) {
        // Keeps the caller's array itself, so later changes by the caller take effect here.
        this.margins = margins;
    }

    @Override
    public void startActivity(Intent intent) {
        // Orientation 2 is landscape in Android's Configuration. Exit animations are turned off
        // only for activities started from landscape.
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == 2);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == 2);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public JNIAdItem[] onLoadPagePatchAdItem(int a, int b, int c, int d, boolean c1, boolean c2) {
        return AdLoader.loadPatchAdItems(this, a, b, c, d, c1, c2);
    }

    private final void onMessageStrs(JNIMessageStrs messageStrs, Rect rect) {
    }

    private boolean isPageLocked() {
        return false;
    }

    private void setSelectionMode(boolean isEnable) {
    }

    private void releaseTempViews() {
    }

    private void showPageHint(String hint, boolean isShowSetting, boolean isInsert) {
    }

    private void initExtraViews() {
    }

    @Override
    public boolean hasSurfaceView() {
        return true;
    }

    @Override
    public JNIHtmlItem onLoadPageAdHtml(int adType, int chapterIndex, RectF rectF, RectF rectF2, int pageIndex, boolean hasTitle) {
        return null;
    }

    @Override
    public JNIAdItem onLoadPageAdItem(int adType, int chapterIndex, int pageIndex, int eventType, RectF rectF, RectF rectF2, int page, boolean hasTitle) {
        return null;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int a, int b, boolean c1, boolean c2) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    @Override
    public void onPageEventChange(int type, int pageIndex, int chapterIndex, int offset, int length) {
    }

    /**
     * Holds the fragment weakly, so this listener does not keep a closed reader alive.
     */
    public static class ConfigChangeObserver implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onIdeasChanged(boolean isPrivate, ArrayList<Integer> chapters) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().layoutCore == null) {
                return;
            }
            int index = getPendingChapterIndex(fragmentRef.get());
            // Re-lays out and refreshes only when the changed chapters include the pending
            // chapter; other changes are ignored.
            if (chapters.contains(index)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }

    public class ExtraKeys {
        public static final String KEY_BEFORE_CLOSE = "before_close";
        public static final String KEY_LOCATION = "location";
        public static final String KEY_DATA = "data";
        public static final String KEY_CALLBACK = "callback";
    }

    public static class ExtendedIdeaHolder extends BaseHolder2 {
        public TextView detailView;

        private ExtendedIdeaHolder() {
        }
    }

    public static class BaseHolder2 {
        public ImageView iconView;
        public ImageView arrowView;
        public ImageView authorIcon;
        public AnimateCircleImageView avatar;
        public ImageView vipIcon;
        public TextView likeCount;
        public TextView contentText;
        public View container;
        public TextView contentText2;
        public String tag;
        public TextView userName;
        public ViewGroup rootLayout;

        private BaseHolder2() {
        }
    }

    public class IdeaListAdapter extends BaseAdapter {

        public class IdeaItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {

            }
        }

        private IdeaItemClickListener clickListener = new IdeaItemClickListener();
        private ArrayList<IdeaItem> ideas;
        private boolean showAvatar;
        private boolean isLocalOnly;

        public IdeaListAdapter(ArrayList<IdeaItem> annotations, boolean showAvatar, boolean isLocalOnly) {
            this.ideas = annotations;
            this.showAvatar = showAvatar;
            this.isLocalOnly = isLocalOnly;
        }

        private void bindAvatar(final BaseHolder2 holder, final IdeaItem idea) {
            String userAvatar;
            if (idea.isOrthersIdea()) {
                userAvatar = idea.getUserIcon();
            } else {
                userAvatar = Account.getInstance().getUserAvatar();
            }
            String frameUrl = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : RequestDataManager.getInstance().getData().frameUrl;
            // The tag is set before the request. The callback checks the cache key against it, so
            // a recycled row never gets a late bitmap meant for another idea.
            holder.tag = PATH.getUsrHeadPicPath(userAvatar);
            // The default avatar goes in first, so a recycled row never shows the previous user's
            // picture while loading.
            holder.avatar.setImageResource(R.drawable.idea_default_avatar);
            holder.avatar.setFrame(frameUrl);
            // Other users' avatars always load. The reader's own avatar loads only after a
            // successful login.
            if (!StringUtil.isEmpty(userAvatar) && (idea.isOrthersIdea() || PluginRely.isLoginSuccess())) {
                VolleyLoader.getInstance().get(userAvatar, holder.tag, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isRecycled(response.mBitmap) && response.mCacheKey.equals(holder.tag)) {
                            holder.avatar.setImageBitmap(response.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });
            }
        }

        private void bindClickListener(ImageView arrowView, TextView likeCount, TextView contentText, IdeaItem idea, int position) {
            LikeClickListener clickListener = new LikeClickListener(this, arrowView, idea, likeCount, contentText, position);
            arrowView.setOnClickListener(clickListener);
        }

        private void showEditDialog(final IdeaItem idea, int position) {
            // Ignores repeated taps that come too quickly.
            if (Util.inQuickClick()) {
                return;
            }
            // Only private ideas open the editor. The click event below is still reported for
            // every tap that passes the quick-click check.
            if (idea.isPrivate()) {
                // Inside this branch the idea is private, so this is always false.
                final boolean isOpenSelfIdea = !idea.isPrivate();
                final boolean isEmptyContent = TextUtils.isEmpty(idea.getRemark());
                String content = idea.getSummary();
                String remark = idea.getRemark();
                // The last flag is true only when a book whose ID is above zero is open.
                Bundle bundle = IdeaEditDialog.createBundle(content, remark, true, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                restoreState(BookBrowserFragment.this, bundle);
                setIdeaPresenter(BookBrowserFragment.this, new IdeaEditDialog(getActivity(), new IdeaEditDialog.IdeaDoneListener() {
                    @Override
                    public void onDone(String remark, String summary, boolean isPrivate) {
                        boolean isUpdatedNoteToCloud = false;
                        // Nothing changes when a non-empty remark and its privacy are both
                        // unchanged. An empty remark always goes through.
                        if (!TextUtils.isEmpty(remark) && remark.equals(idea.getRemark()) && idea.isPrivate() == isPrivate) {
                            return;
                        }
                        if (getIdeaManager(BookBrowserFragment.this) == null) {
                            return;
                        }
                        ((Annotation) idea).summary = summary;
                        ((Annotation) idea).style = System.currentTimeMillis();
                        boolean isNewEmptyContent = TextUtils.isEmpty(remark);
                        // Percent ideas are handled as ChapterIdea, with type 1 for private and 2
                        // for public, and are saved through ChapterIdeaManager. All other ideas
                        // are treated as BookHighLight.
                        if (idea.isPercent()) {
                            ((ChapterIdea) idea).type = isPrivate ? 1 : 2;
                            ((ChapterIdea) idea).style = System.currentTimeMillis();
                            ((ChapterIdea) idea).remark = remark;
                            ChapterIdeaManager.getInstance().update((ChapterIdea) idea);
                        } else {
                            BookHighLight highlight = (BookHighLight) idea;
                            highlight.mIdea.type = isPrivate ? 1 : 2;
                            book.updateIdea((Annotation) idea, remark);
                        }
                        if (idea instanceof BookHighLight) {
                            getIdeaManager(BookBrowserFragment.this).removeHighLight((BookHighLight) idea);
                        }
                        // A private result only re-lays out and refreshes the page. It returns
                        // before any delete, upload or save.
                        if (!isOpenSelfIdea && isPrivate) {
                            layoutCore.applyConfigChange();
                            scheduleRefreshPage();
                            return;
                        }
                        if (isPrivate) {
                            getIdeaManager(BookBrowserFragment.this).deleteIdea((Annotation) idea, true, null);
                            if (!isNewEmptyContent) {
                                getIdeaManager(BookBrowserFragment.this).uploadIdea((Annotation) idea, false);
                            }
                            if (idea instanceof ChapterIdea) {
                                getIdeaManager(BookBrowserFragment.this).saveIdea((ChapterIdea) idea, 2);
                            }
                        } else {
                            if (!(isEmptyContent && !isNewEmptyContent) && isOpenSelfIdea) {
                                isUpdatedNoteToCloud = false;
                            } else {
                                isUpdatedNoteToCloud = true;
                            }
                            getIdeaManager(BookBrowserFragment.this).deleteIdea((Annotation) idea, !isUpdatedNoteToCloud, null);
                            if (idea instanceof ChapterIdea && !isOpenSelfIdea) {
                                getIdeaManager(BookBrowserFragment.this).saveIdea((ChapterIdea) idea, 1);
                            }
                        }
                        scheduleRefreshPage();
                        saveNoteContent(BookBrowserFragment.this, remark, summary, isPrivate);
                    }
                }, bundle));
                getIdeaPresenter(BookBrowserFragment.this).show();
                // The menu window is closed after the editor is shown.
                getMenuWindowControl2(BookBrowserFragment.this).dissmiss(900000002);
            }
            ArrayMap<String, String> data = new ArrayMap<String, String>();
            data.put("page_type", "reading");
            data.put("page_name", "书籍阅读页");
            data.put("page_key", String.valueOf(book.getBookItem().mBookID));
            data.put("cli_res_type", "note");
            data.put("cli_res_name", "想法");
            data.put("block_type", "window");
            data.put("block_name", "想法弹窗");
            data.put("cli_res_pos", String.valueOf(position));
            data.put("cli_res_id", idea.getId());
            BEvent.clickEvent(data, true, null);
        }

        private void bindViews(BaseHolder2 holder, View convertView) {
            holder.rootLayout = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user);
            holder.avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_permission);
            holder.likeCount = (TextView) convertView.findViewById(R.id.tv_up);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_up);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.iv_author);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.container = convertView.findViewById(R.id.divide_line);
            holder.contentText2 = (TextView) convertView.findViewById(R.id.tv_count_anim);
            Bitmap bitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawableCover = new DrawableCover(getActivity(), null, bitmap, null, -1);
            holder.avatar.setImageDrawable(drawableCover);
            convertView.setTag(holder);
        }

        /**
         * Synchronized so page loads do not interleave their changes to the list.
         */
        public synchronized void updateData(ArrayList<IdeaItem> annotations, int pageNo) {
            // A null list clears the adapter, and getCount then reports 0.
            if (annotations == null) {
                ideas = null;
            } else {
                // The list is replaced on page 1 or when it is empty, using a shallow copy so the
                // caller's list is not shared. An empty first page leaves the old items in place.
                if (ideas == null || ideas.size() == 0 || pageNo == 1) {
                    if (annotations.size() > 0) {
                        ideas = (ArrayList<IdeaItem>) annotations.clone();
                    }
                } else {
                    // Later pages append what Util.getDifferent returns for the current list and a
                    // copy of the new page.
                    ideas.addAll(Util.getDifferent(ideas, (ArrayList) annotations.clone()));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideas == null ? 0 : ideas.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }
    }
}
