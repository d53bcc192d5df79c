/*
 * Drives a danmu overlay for a reading page. It picks a DanmuLayer at construction, feeds it danmu
 * lists fetched per page through DanmuRequests, and posts new danmus to the server, showing each
 * one at once when the server accepts it. It also forwards drawing, layout, speed and visibility
 * to the layer. An int state shared by every method tracks the overlay: 0 is stopped, 1 playing
 * and 2 paused, and draw only paints items while it is 1. Fetched lists reach the layer on the UI
 * thread, after which playback resumes if the state is already playing.
 */
package app.danmu;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.support.DictPlugin;
import app.danmu2.DanmuRequests;
import app.core.DanmuConfig;
import app.core.CacheChecker;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import chapter.ChapterPages;
import listener.DanmuEmptyListener;

/**
 * Implements DanmuEmptyListener so that, once detach registers it with a ScrollDanmuLayer, the
 * layer can report back through onDanmuClosed.
 */
public class DanmuPresenter implements DanmuEmptyListener {

    public static final int MODE_FIXED = 2;
    public static final int MODE_SCROLL = 1;

    /**
     * Set by pauseByUser and cleared by resumeByUser and pause; it is kept apart from state, so a
     * user pause leaves state untouched.
     */
    public boolean paused;
    /**
     * Guards publishDanmu against overlapping posts; volatile so a write on one thread is seen by
     * a later check on another.
     */
    public volatile boolean sending = false;
    /**
     * 0 stopped, 1 playing, 2 paused, as read by isStopped, isPlaying and isPaused.
     */
    public int state = 0;

    public DanmuLayer renderer;
    /**
     * Holds only the latest publish request, which cancelRequest cancels; list fetches started by
     * loadDanmu are not stored here.
     */
    public CacheHttpClient requestHandle;

    /**
     * Builds a presenter with no view and MODE_FIXED, which createRenderer maps to a
     * ScrollDanmuLayer; attachView can supply the view later.
     */
    public DanmuPresenter() {
        this(null, MODE_FIXED);
    }

    public DanmuPresenter(View view, int mode) {
        renderer = createRenderer(mode);
        renderer.setView(view);
    }

    /**
     * Static accessors like this one let the anonymous listeners below reach members through the
     * presenter instance.
     */
    public static DanmuLayer getRenderer(DanmuPresenter target) {
        return target.renderer;
    }

    private boolean hasDanmus() {
        return renderer.getDanmus().size() > 0;
    }

    /**
     * MODE_SCROLL (1) yields a DanmuLayerGroup; every other value, MODE_FIXED (2) included, yields
     * a ScrollDanmuLayer.
     */
    private DanmuLayer createRenderer(int mode) {
        if(mode != MODE_SCROLL) {
            return new ScrollDanmuLayer();
        } else {
            return new DanmuLayerGroup();
        }
    }

    public static void loadDanmus(DanmuPresenter target, ArrayList<Danmu> danmus, String bookId, int chapterId, int page, boolean append) {
        target.refreshDanmus(danmus, bookId, chapterId, page, append);
    }

    public static boolean setSending(DanmuPresenter target, boolean sending) {
        target.sending = sending;
        return sending;
    }

    /**
     * Shows a just-posted danmu locally without refetching the page: the layer displays it, the
     * page item is told a danmu was added, and an empty app message is sent.
     */
    private void insertDanmu(ChapterPages.PageItem chapter, String content, String bubbleId, float percentX, float percentY) {
        Danmu danmu = new Danmu();
        danmu.percentX = percentX;
        danmu.percentY = percentY;
        danmu.content = content;
        danmu.bubbleId = bubbleId;
        renderer.showDanmu(danmu);
        chapter.onDanmuAdded();
        APP.sendEmptyMessage(920014);
    }

    public static void addPostedDanmu(DanmuPresenter target, ChapterPages.PageItem page, String content, String bubbleId, float percentX, float percentY) {
        target.insertDanmu(page, content, bubbleId, percentX, percentY);
    }

    /**
     * Runs from setState before state is overwritten, so from still holds the old value; only a
     * move to 0 (stopped) has an effect.
     */
    private void onModeChanged(int from, int to) {
        // switching to the stopped state releases the shown items
        if (to == 0) {
            renderer.releaseItems();
        }
    }

    /**
     * Hands the list to the layer on the UI thread; afterwards a presenter already playing calls
     * resumeByUser, otherwise an empty app message is sent instead.
     */
    private void refreshDanmus(final ArrayList<Danmu> danmus, final String bookId, final int chapterId, final int catalogIndex, final boolean append) {
        PluginRely.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getRenderer(DanmuPresenter.this).loadDanmus(bookId, chapterId, catalogIndex, danmus, append);
                if (isPlaying()) {
                    resumeByUser();
                } else {
                    APP.sendEmptyMessage(920015);
                }
            }
        });
    }

    /**
     * Returns silently when a post is in flight, when the page item or its chapter is missing, or
     * when content is empty; with no network it shows a toast and returns before sending is set.
     */
    public void publishDanmu(final String content, final String bubbleId, final ChapterPages.PageItem pageItem, final float percentX, final float percentY) {
        if (sending) {
            return;
        }
        if (pageItem != null && pageItem.chapter != null && !TextUtils.isEmpty(content)) {
            if (PluginRely.getNetTypeImmediately() == -1) {
                APP.showToast(R.string.online_net_error_tip);
                return;
            }
            APP.showProgressDialog(APP.getString(R.string.launch_danmu));
            // Set before the request starts so a second tap is rejected; the listener clears it on
            // event 0 or on a response (event 5).
            sending = true;
            ChapterPages page = pageItem.chapter;
            requestHandle = DanmuRequests.buildPublishRequest(content, bubbleId, page.bookId, page.chapterId, pageItem.index, percentX, percentY,
                    new HttpEventListener() {

                // 当 HTTP 请求事件发生改变时（如开始请求、请求成功等）调用
                @Override
                public void onHttpEvent(HttpChannel event, int what, Object obj) {
                    // Event 0 ends the post: sending is cleared, the dialog closed and the generic
                    // failure toast shown. Events other than 0 and 5 leave sending and the dialog
                    // as they are.
                    if (what == 0) {
                        DanmuPresenter.setSending(DanmuPresenter.this, false);
                        APP.hideProgressDialog();
                        APP.showToast("发布失败，请稍后重试");
                    } else if (what == 5) {
                        DanmuPresenter.setSending(DanmuPresenter.this, false);
                        APP.hideProgressDialog();
                        try {
                            // A response with code 0 adds the danmu locally at the tapped
                            // position; any other code shows the server's msg, or the generic text
                            // when msg is empty, and a body that is not JSON also ends in the
                            // generic toast.
                            JSONObject responseObj = new JSONObject(obj.toString());
                            int statusCode = responseObj.optInt("code");
                            if (statusCode == 0) {
                                addPostedDanmu(DanmuPresenter.this, pageItem, content, bubbleId, percentX, percentY);
                            } else {
                                String tips = responseObj.optString("msg");
                                if (TextUtils.isEmpty(tips)) {
                                    tips = "发布失败，请稍后重试";
                                }
                                APP.showToast(tips);
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                            APP.showToast("发布失败，请稍后重试");
                        }
                    }
                }
            });
        }
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * Clears the layer's items and marks a user pause without changing state.
     */
    public void pauseByUser() {
        renderer.clearItems();
        paused = true;
    }

    /**
     * With no danmus loaded nothing changes, not even paused. From state 2 it returns to playing
     * only if the layer has items; for example, state 2 with no items stays 2 while paused becomes
     * false.
     */
    public void resumeByUser() {
        if (!hasDanmus()) {
            return;
        }
        if (state == 2) {
            if (renderer.hasItems()) {
                state = 1;
                renderer.resumeItems();
            }
        }
        paused = false;
    }

    /**
     * No-op when to equals the current state, so onModeChanged only sees real transitions.
     */
    public void setState(int to) {
        int from = state;
        if (from != to) {
            onModeChanged(from, to);
            state = to;
        }
    }

    public void setScale(float speed) {
        renderer.setSpeed(speed, speed);
    }

    /**
     * Hiding while playing moves state to 2, so showing again goes through resumeByUser's paused
     * branch and resumes the layer; hiding while stopped or paused leaves state alone.
     */
    public void setShown(int visibility) {
        renderer.setOpacity(visibility);
        if (visibility == View.VISIBLE) {
            resumeByUser();
        } else if(state == 1) {
            state = 2;
        }
    }

    /**
     * Does nothing when no danmus are loaded. Otherwise a ScrollDanmuLayer gets this presenter as
     * its listener, the items are released and restarted, and state becomes playing.
     */
    public void detach() {
        if (!hasDanmus()) {
            return;
        }
        if (renderer instanceof ScrollDanmuLayer) {
            ((ScrollDanmuLayer) renderer).setListener(this);
        }
        renderer.releaseItems();
        renderer.restartItems();
        state = 1;
    }

    public void clear() {
        renderer.releaseItems();
        state = 0;
    }

    /**
     * Called by the layer once detach has registered this presenter; setState(0) releases the
     * items, then an empty app message is sent.
     */
    @Override
    public void onDanmuClosed(int countRemaining) {
        setState(0);
        APP.sendEmptyMessage(920034);
    }

    public void attachView(View view) {
        renderer.setView(view);
    }

    public void cancelRequest() {
        if (requestHandle != null) {
            requestHandle.cancel();
        }
    }

    /**
     * Fetches the page's danmu list, using CACHE_THEN_NET when DanmuConfig.isExpired judges the
     * page's loadTime stale against 300000 ms (5 minutes), and CACHE_ELSE_NET otherwise.
     */
    public void loadDanmu(final ChapterPages.PageItem pageItem) {
        if(pageItem == null || pageItem.chapter == null) {
            return;
        }
        final int flag;
        if(DanmuConfig.isExpired(pageItem.loadTime, 300000)) {
            flag = CacheHttpClient.NetworkMode.CACHE_THEN_NET.value();
        } else {
            flag = CacheHttpClient.NetworkMode.CACHE_ELSE_NET.value();
        }
        ChapterPages page = pageItem.chapter;
        DanmuRequests.fetchDanmuList(page.bookId, page.chapterId, pageItem.index,
                flag, new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpChannel event, int what, Object obj) {
                        // Only event 6 is handled, and its payload must be a gzipped byte array of
                        // UTF-8 JSON. The list replaces the layer's content (append false), and
                        // loadTime is stamped only after that succeeds, so a failed decode leaves
                        // loadTime unchanged.
                        if(what == 6) {
                            try {
                                byte[] bytes = Zip.unGZip((byte[]) obj);
                                String json = new String(bytes, "utf-8");
                                ArrayList<Danmu> danmuList = DanmuRequests.parseDanmuList(json);
                                loadDanmus(DanmuPresenter.this, danmuList, pageItem.chapter.bookId, pageItem.chapter.chapterId, pageItem.index, false);
                                pageItem.loadTime = System.currentTimeMillis();
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                    }
                },
                new CacheChecker() {

                    @Override
                    public boolean isCacheAvailable(String url) {
                        // A page whose loadTime is still 0 refuses the cache unless DictPlugin is
                        // enabled. Otherwise the given string is parsed and appended to the layer
                        // even when parsing yields null; the cache counts as usable only for a
                        // non-null list.
                        if(pageItem.loadTime == 0 && !DictPlugin.isEnabled()) {
                            return false;
                        }
                        ArrayList<Danmu> danmuList = DanmuRequests.parseDanmuList(String.valueOf(url));
                        loadDanmus(DanmuPresenter.this, danmuList, pageItem.chapter.bookId, pageItem.chapter.chapterId, pageItem.index, true);
                        return danmuList == null ? false : true;
                    }
                });
    }

    public List<Danmu> getDanmus() {
        return renderer.getDanmus();
    }

    public int getState() {
        return state;
    }

    public int getSpeed() {
        return renderer.top;
    }

    public int getMaxCount() {
        return renderer.getOpacity2();
    }

    public int getLineCount() {
        return renderer.width;
    }

    public boolean isReady() {
        return renderer.hasPending();
    }

    public boolean isPaused() {
        return state == 2;
    }

    public boolean isPlaying() {
        return state == 1;
    }

    public boolean isStopped() {
        return state == 0;
    }

    /**
     * Pending content is drawn in every state; loaded items are drawn only while playing (1).
     */
    public void draw(Canvas canvas) {
        renderer.drawPending(canvas);
        if(state == 1) {
            renderer.drawItems(canvas);
        }
    }

    public void setBounds(int left, int top, int right, int bottom) {
        renderer.layout(left, top, right, bottom);
    }

    /**
     * Pauses the layer and enters state 2 but clears paused, so isPaused reports true while the
     * user-pause flag stays false.
     */
    public void pause() {
        renderer.pauseItems();
        state = 2;
        paused = false;
    }
}
