/*
 * Keeps one shared play-entry state (the last playing source, its book, and whether it still
 * plays) and mirrors it onto every registered PlayTrendsView. Player updates come in through
 * refreshFromPlayer, a plain source hint through setPlaySource, and subscription playback through
 * updateWithBundle. Each of these rewrites the static entry and then calls refreshViews, which
 * shows, animates and wires the click handler of each live view. Views join with addView and leave
 * with removeView, and every mutating entry point checks for the main thread, because the view
 * list and the entry are unsynchronized statics. A theme listener, attached when the entry is
 * first created, forces a full refresh whenever the theme changes.
 */
package com.torbedor.iReader.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.activity.SubscribeDetailActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.PageRouter;
import app.core.StringUtil;

public class AudioPlayEntryUtils {
    /**
     * Mutable snapshot shared by all entry views. type holds either a player request type or
     * TYPE_SPECIAL. For TYPE_SPECIAL the click handler ignores bookId and navigates from extras
     * instead.
     */
    public static class PlayEntryState {
        public int type;
        public int bookId;
        public boolean isPlaying;
        // 详情页使用的字段
        public Bundle extras;
        /**
         * 特指订阅
         */
        public final static int TYPE_SPECIAL = 99;
    }

    /**
     * Created lazily by ensureInitialized and never set back to null in this class, so once any
     * source is set the views stay visible. Null means nothing has been set yet, and views are
     * hidden.
     */
    private static PlayEntryState playEntry;
    /**
     * Weak references let registered views be collected without removeView. Cleared references
     * stay in the list until removeView sweeps them.
     */
    private static List<WeakReference<PlayTrendsView>> views;

    /**
     * One listener instance is shared by every view and built on first use by getOnClickListener.
     */
    private static View.OnClickListener clickListener;

    public static PlayEntryState getPlayEntry() {
        return playEntry;
    }

    public static void refreshPlayEntry() {
        refreshFromPlayer(false);
    }

    /**
     * Pushes the current entry onto every live view. With no entry, views are hidden. Otherwise
     * each view is made visible, recolored for the theme, started or stopped animating according
     * to isPlaying, and given the shared click listener. Cleared references are skipped.
     */
    private static void refreshViews() {
        if (views == null || views.size() < 1) {
            return;
        }
        for (WeakReference<PlayTrendsView> ref : views) {
            if (ref.get() != null) {
                if (playEntry == null) {
                    ref.get().setVisibility(View.GONE);
                } else {
                    ref.get().setVisible();
                    ref.get().updateThemeColor();
                    if (playEntry.isPlaying) {
                        // 设置播放动画
                        ref.get().startAnim();
                    } else {
                        // 取消播放动画
                        ref.get().endAnim();
                    }
                    ref.get().setOnClickListener(getOnClickListener());
                }
            }
        }
    }

    /**
     * Compares live referents by identity. It assumes views is non-null, which addView guarantees
     * before calling it.
     */
    private static boolean containsView(PlayTrendsView view){
        for(WeakReference<PlayTrendsView> ref:views){
            if(ref!=null&& ref.get() == view){
                return true;
            }
        }
        return false;
    }

    /**
     * Pauses or resumes the animation without changing any state, and does nothing unless the
     * entry exists and is playing. Starting is skipped when the view already has an animation, and
     * stopping requires one that is running, so repeated calls do no extra work.
     */
    public static void updateAnimation(boolean stop) {
        if (null == views || views.size() < 1 || playEntry == null || !playEntry.isPlaying) {
            return;
        }
        for (WeakReference<PlayTrendsView> view : views) {
            if (view != null && view.get() != null) {
                if (!stop) {
                    // 设置播放动画
                    if (view.get().getAnimation() == null) {
                        view.get().startAnim();
                    }

                } else {
                    // 取消播放动画
                    if (view.get().getAnimation() != null && view.get().getIsAniming()) {
                        view.get().endAnim();
                    }
                }
            }
        }
    }

    private static boolean isMainThread(){
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Syncs the entry with the player and redraws the views. Without enforceUpdate it skips
     * redundant work in two cases: nothing is playing and the entry is already stopped, or the
     * same type and book are still playing.
     */
    private static void updateFromPlayer(boolean enforceUpdate) {
        // The exception is passed to CrashHandler before being thrown, so an off-thread call is
        // recorded and then fails.
        if(!isMainThread()){
            RuntimeException exception = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(exception);
            throw exception;
        }
        ChapterBean chapterBean = null;
        // 3 为播放中
        if (VoicePlayManager.getInstance().getPlayState() == 3) {
            chapterBean = VoicePlayManager.getInstance().currentChapter;
        }
        // 没有新要刷的并且以前也没有 不刷新
        if (!enforceUpdate && playEntry != null) {
            if (chapterBean == null && !playEntry.isPlaying) {
                return;
            }
            // Example: the entry shows type 26, book 100, playing, and the player still plays that
            // book, so this check returns. If the player had moved to book 101, the entry would be
            // rewritten.
            if (chapterBean != null && playEntry.isPlaying &&
                    chapterBean.mType == playEntry.type && chapterBean.mBookId == playEntry.bookId) {
                return;
            }
        }
        // A playing chapter always claims the entry, overwriting any TYPE_SPECIAL subscription
        // state.
        if (chapterBean != null) {
            ensureInitialized();
            playEntry.type = chapterBean.mType;
            playEntry.bookId = chapterBean.mBookId;
            playEntry.isPlaying = true;
        } else {
            // With nothing playing, a normal entry is marked stopped. A TYPE_SPECIAL entry keeps
            // its flag, because only updateWithBundle changes subscription playback.
            if (playEntry != null && PlayEntryState.TYPE_SPECIAL != playEntry.type) {
                playEntry.isPlaying = false;
            }
        }
        refreshViews();
    }

    /**
     *
     * @param forceUpdate
     * true表示不管什么时候都刷新
     */
    public static void refreshFromPlayer(boolean forceUpdate) {
        updateFromPlayer(forceUpdate);
    }

    /**
     * Creates the entry on first use and attaches the theme listener only at that moment. Since
     * playEntry is never cleared, the attach runs once, and the listener object is reused.
     */
    private static void ensureInitialized(){
        if (playEntry == null) {
            playEntry = new PlayEntryState();
            if(themeListener==null){
                themeListener = new OnThemeChangedListener() {
                    @Override
                    public void onThemeChanged(boolean isSkin) {
                        AudioPlayEntryUtils.refreshFromPlayer(true);
                    }
                };
            }
            ThemeManager.getInstance().attach(themeListener);
        }
    }

    private static OnThemeChangedListener themeListener;

    /**
     * Registers a view once, by identity, and immediately forces a refresh so the new view shows
     * the current state. Null and duplicate views are ignored.
     */
    public static void addView(PlayTrendsView view) {
        if(!isMainThread()){
            RuntimeException exception = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(exception);
            throw exception;
        }
        if(view == null){
            return;
        }
        if (views == null) {
            views = new ArrayList<>();
        }
        if(!containsView(view)){
            views.add(new WeakReference<>(view));
            refreshFromPlayer(true);
        }
    }

    /**
     * Removes the given view and, in the same pass, drops null and cleared references.
     */
    public static void removeView(PlayTrendsView view) {
        if(!isMainThread()){
            RuntimeException exception = new RuntimeException("AudioPlayEntryUtils.removeView method should call in MainThread");
            CrashHandler.throwCustomCrash(exception);
            throw exception;
        }
        if (view != null && views != null && views.size() >= 1) {
            // 倒序处理，remove不会导致循环取不全
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i) == null || views.get(i).get() == null || views.get(i).get() == view) {
                    // 回收 null对象 和 自己这个
                    views.remove(i);
                }
            }
        }
    }

    /**
     * Lazily builds the shared click handler. Clicks during quick-click suppression are ignored.
     * Otherwise the view's event listener is told first, then the target is the current activity
     * or else the view's own context. The handler relies on playEntry being non-null, which holds
     * because refreshViews attaches it only when an entry exists.
     */
    private static View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (v instanceof PlayTrendsView) {
                        PlayTrendsView itemContainer = (PlayTrendsView) v;
                        PlayTrendsView.EventListener eventListener = itemContainer.getEventListener();
                        if (eventListener != null) {
                            eventListener.onPlayEntryClick();
                        }
                    }
                    Activity activity = null;
                    if (APP.getCurrActivity() != null) {
                        activity = APP.getCurrActivity();
                    }else if(v.getContext() instanceof Activity){
                        activity = (Activity) v.getContext();
                    }
                    if (activity == null) {
                        return;
                    }
                    // Subscription entries navigate from extras. With the jump tag set on the view
                    // they open the subscription detail screen. Otherwise they route to the url in
                    // extras, and stop when that url is empty or extras are absent.
                    if (PlayEntryState.TYPE_SPECIAL == getPlayEntry().type) {
                        Object jump = v.getTag(R.id.playentryview_jump_activity);
                        if (jump != null) {
                            Intent intent = new Intent(activity, SubscribeDetailActivity.class);
                            intent.putExtras(getPlayEntry().extras);
                            activity.startActivityForResult(intent, 8452);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, 0);
                        } else if (getPlayEntry().extras != null) {
                            String url = getPlayEntry().extras.getString("url");
                            if (StringUtil.isEmpty(url)) {
                                return;
                            }
                            PageRouter.openUrl(activity, url, getPlayEntry().extras);
                        }
                    } else {

                        // Player entries: the jump tag opens ClubPlayerActivity with request code
                        // 8452, the same code VoiceRelationHelper uses for that screen. Otherwise
                        // the generic play activity receives the album id and request type in a
                        // bundle.
                        Object jump = v.getTag(R.id.playentryview_jump_activity);
                        Bundle bundle;
                        if (jump != null) {
                            Intent intent;
                            intent = new Intent(activity, ClubPlayerActivity.class);
                            intent.putExtra("reqType", AudioPlayEntryUtils.getPlayEntry().type);
                            intent.putExtra("albumId", AudioPlayEntryUtils.getPlayEntry().bookId);
                            activity.startActivityForResult(intent, 8452);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, 0);
                        } else {
                            // 打开播放页
                            bundle = new Bundle();
                            bundle.putInt("albumId", AudioPlayEntryUtils.getPlayEntry().bookId);
                            bundle.putInt("reqType", AudioPlayEntryUtils.getPlayEntry().type);
                            bundle.putInt("plugin_version", 0);
                            Util.startPlayActivity(activity, bundle);
                        }


                    }

                }

            };
        }
        return clickListener;
    }

    /**
     * @param playtype ReqType
     * @param bookid
     */
    public static void setPlaySource(int playtype, int bookid) {
        if(!isMainThread()){
            RuntimeException exception = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(exception);
            throw exception;
        }
        // Request types 1 and 2 are mapped to 26 and 27 before storing. For example,
        // setPlaySource(2, 500) stores type 27 with book 500, and any other value is stored as
        // given.
        if (playtype == 1) {
            playtype = 26;
        } else if (playtype == 2) {
            playtype = 27;
        }
        ensureInitialized();
        // 正在播放时不设置，交给refreshFromPlayer()统一设置
        if (playEntry.isPlaying) {
            return;
        }
        // Only a stopped entry takes the new source, and views are redrawn directly without
        // consulting the player.
        playEntry.type = playtype;
        playEntry.bookId = bookid;
        refreshViews();
    }

    // ------------------v720--------------------

    @VersionCode(720)
    public static void updateWithBundle(boolean isPlay, Bundle extra) {
        if(!isMainThread()){
            RuntimeException exception = new RuntimeException("AudioPlayEntryUtils.addView method should call in MainThread");
            CrashHandler.throwCustomCrash(exception);
            throw exception;
        }
        // A null bundle is ignored. A stop is also ignored when the entry belongs to a
        // non-subscription source, so a stopped subscription cannot replace what the player last
        // showed.
        if (extra == null) {
            return;
        }
        if (!isPlay && playEntry != null && PlayEntryState.TYPE_SPECIAL != playEntry.type) {
            return;
        }
        // Starting creates the entry if needed and switches it to TYPE_SPECIAL with the given
        // extras. Stopping only updates an existing entry, so a stop before any start leaves the
        // views hidden.
        if (isPlay) {
            ensureInitialized();
            playEntry.type = PlayEntryState.TYPE_SPECIAL;
            playEntry.extras = extra;
            playEntry.isPlaying = true;
        } else {
            if (playEntry != null) {
                playEntry.type = PlayEntryState.TYPE_SPECIAL;
                playEntry.extras = extra;
                playEntry.isPlaying = false;
            }
        }
        refreshViews();
    }
}
