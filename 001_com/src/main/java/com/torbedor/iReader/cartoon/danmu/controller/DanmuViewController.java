/*
 * Drives the danmu overlay of a cartoon page: a BaseDanmuManager picked at construction does the
 * layout and drawing, while this class keeps a play state (0 stopped, 1 playing, 2 paused) and
 * decides when the manager draws items, resumes or resets. loadDanmu asks DanmuLoader for a page's
 * list, and both its cache checker and its network listener pass the parsed list to
 * postUpdateDanmuList. That method installs the list on the UI thread and resumes playback if the
 * state is already playing. publishDanmu posts a new item and, when the server answers with code
 * 0, adds it locally so it shows without a reload. start needs a non-empty list and registers this
 * object with a DanmuController, whose onIndex call then stops playback.
 */
package com.torbedor.iReader.cartoon.danmu.controller;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.loader.DanmuLoader;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.BaseDanmuManager;
import app.core.CacheChecker;
import app.core.DanmuController;
import app.core.HttpEventListener;
import app.core.IndexListener;
import app.core.NetworkUtil;

/**
 * 弹幕调用入口
 */
public class DanmuViewController implements IndexListener {
    /**
     * Play state values; 0 means stopped and is used as a literal throughout, so all three values
     * must stay distinct.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;//弹幕暂停
    private boolean hidden;
    private BaseDanmuManager danmuManager;
    private CacheHttpClient publishClient;
    /**
     * Changed directly by pause, resume, start, stop and setVisibility, and only through
     * setPlayState when the reset hook must run.
     */
    private int playState = 0;// 弹幕播放状态，0 为停止
    /**
     * Set just before a publish request and cleared only in the listener's event 5 and event 0
     * branches; while it is true, publishDanmu returns at once.
     */
    private volatile boolean publishing = false;

    public DanmuViewController() {
        this(null, 2);
    }

    /**
     * Never consumes touches; it returns false so the event passes on to other handlers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public DanmuViewController(View view, int type) {
        danmuManager = createDanmuView(type);
        danmuManager.attachView(view);
    }

    /**
     * Type 1 gives a DanmuPathController; any other value, including the 2 used by the no-argument
     * constructor, gives a DanmuController.
     */
    private BaseDanmuManager createDanmuView(int type) {
        if (type != 1) {
            return new DanmuController();
        } else {
            return new DanmuPathController();
        }
    }

    /**
     * start and resume return early unless the manager holds at least one item.
     */
    private boolean hasDanmu() {
        return danmuManager.getDanmuList().size() > 0;
    }

    /**
     * Builds the item from the values just accepted by the server, so it shows at once without
     * fetching the list again. It then tells the page and sends message 920014.
     */
    private void addLocalDanmu(final CartoonChapter.Page page, String content, String danmuType, float percentX, float percentY) {
        Danmu danmu = new Danmu();
        danmu.percentX = percentX;
        danmu.percentY = percentY;
        danmu.content = content;
        danmu.bubbleId = danmuType;
        danmuManager.addDanmu(danmu);
        page.onDanmuAdded();
        APP.sendEmptyMessage(920014);
    }

    /**
     * Only a move into state 0 has an effect, and that effect is a manager reset. It runs before
     * playState is overwritten, so oldState still holds the previous value.
     */
    private void onPlayStateChanged(final int oldState, final int newState) {
        if (newState == 0) {
            danmuManager.reset();
        }
    }

    public void bindView(View view) {
        danmuManager.attachView(view);
    }

    public int getTop() {
        return danmuManager.top;
    }

    public int getVisibility() {
        return danmuManager.getVisibility();
    }

    public int getWidth() {
        return danmuManager.width;
    }

    public boolean isPaused() {
        return playState == STATE_PAUSED;
    }

    public boolean isPlaying() {
        return playState == STATE_PLAYING;
    }

    public boolean isStopped() {
        return playState == 0;
    }

    /**
     * The manager always draws its own layer, but items are drawn only while playing, so in the
     * paused or stopped state they stay off the canvas.
     */
    public void draw(Canvas canvas) {
        danmuManager.draw(canvas);
        if (playState == STATE_PLAYING) {
            danmuManager.drawDanmu(canvas);
        }
    }

    public void layout(int l, int t, int r, int b) {
        danmuManager.layout(l, t, r, b);
    }

    /**
     * Moves to paused from any state, even stopped; resume can act only from this state.
     */
    public void pause() {
        danmuManager.pause();
        playState = STATE_PAUSED;
        hidden = false;
    }

    public void cancelPublish() {
        if (publishClient != null) {
            publishClient.cancel();
        }
    }

    /**
     * Returns without a request when the page or its chapter is null, because the request needs
     * bookId and chapterId.
     */
    public void loadDanmu(final CartoonChapter.Page page) {
        if (page == null || page.chapter == null) {
            return;
        }
        // checkTime compares lastShownTime against a 300000 ms window. A true result uses
        // CACHE_THEN_NET and a false one uses CACHE_ELSE_NET.
        boolean recentShown = DanmuUtil.checkTime(page.lastShownTime, 300000L);
        final CacheHttpClient.CacheStrategy cacheStrategy = recentShown ? CacheHttpClient.CacheStrategy.CACHE_THEN_NET : CacheHttpClient.CacheStrategy.CACHE_ELSE_NET;
        DanmuLoader.fetchDanmuList(page.chapter.bookId, page.chapter.chapterId, page.pageIndex, cacheStrategy.getRequstType(),
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel httpClient, int event, Object msg) {
                        // Event 6 carries a gzipped byte array. It is unzipped and decoded as
                        // UTF-8 before parsing, and any failure is only logged.
                        switch (event) {
                            case 6:
                                try {
                                    byte[] data = Zip.unGZip((byte[]) msg);
                                    String json = new String(data, "utf-8");
                                    ArrayList<Danmu> list = DanmuLoader.parseDanmuList(json);
                                    postUpdateDanmuList(list, page.chapter.bookId, page.chapter.chapterId, page.pageIndex, false);
                                    // Stamping the time here is what lets later checkTime calls,
                                    // and the cache checker's first-load test, treat the page as
                                    // already shown.
                                    page.lastShownTime = System.currentTimeMillis();
                                } catch (Exception e) {
                                    LOG.e(e);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                },
                new CacheChecker() {
                    @Override
                    public boolean isCacheAvailable(final String body) {
                        // On a first load (lastShownTime 0) with a network, the cache is refused
                        // so the request goes to the network; offline, the cache is used even on a
                        // first load.
                        if (page.lastShownTime == 0 && !NetworkUtil.isNoNetwork()) {
                            return false;
                        }
                        // The cache body is parsed and posted with isCache true before the
                        // verdict. The checker accepts the cache only when parsing gave a non-null
                        // list.
                        ArrayList<Danmu> list = DanmuLoader.parseDanmuList(String.valueOf(body));
                        postUpdateDanmuList(list, page.chapter.bookId, page.chapter.chapterId, page.pageIndex, true);
                        if (list != null) {
                            return true;
                        }
                        return false;
                    }
                });
    }

    public boolean isReady() {
        return danmuManager.isReady();
    }

    public List<Danmu> getDanMuList() {
        return danmuManager.getDanmuList();
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Runs on the UI thread. The list is handed over with its book, chapter and page keys and the
     * cache flag. If the state is playing, resume() is called, which then only clears hidden;
     * otherwise message 920015 is sent.
     */
    private void postUpdateDanmuList(final ArrayList<Danmu> list, final String bookId, final int cid, final int page,
                                     final boolean isCache) {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                danmuManager.setDanmuList(bookId, cid, page, list, isCache);
                if (isPlaying()) {
                    resume();
                } else {
                    APP.sendEmptyMessage(920015);
                }
            }
        });
    }

    /**
     * The checks run in order: a request already in flight, then a missing page, chapter or
     * content, then no network (net type -1, which shows a toast). Only then does the progress
     * dialog show and the flag get set. The client is kept so cancelPublish can stop it.
     */
    public void publishDanmu(final String content, final String danmuType, final CartoonChapter.Page page, final float percentX, final float percentY) {
        if (publishing) {
            return;
        }

        if (page == null || page.chapter == null || TextUtils.isEmpty(content)) {
            // 无效内容
            return;
        }

        if (PluginRely.getNetTypeImmediately() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            return;
        }

        APP.showProgressDialog(APP.getString(R.string.launch_danmu));
        publishing = true;
        publishClient = DanmuLoader.publishDanmu(content, danmuType, page.chapter.bookId, page.chapter.chapterId, page.pageIndex, percentX,
                percentY,
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel httpClient, int event, Object msg) {
                        switch (event) {
                            // Event 5 carries a JSON reply. Code 0 adds the item locally. Any
                            // other code shows the server's msg, or a default text when msg is
                            // empty. A parse error shows the same default text.
                            case 5:
                                publishing = false;
                                APP.hideProgressDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(msg.toString());
                                    int code = jsonObject.optInt("code");
                                    if (code == 0) {
                                        // 本地添加弹幕
                                        addLocalDanmu(page, content, danmuType, percentX, percentY);
                                    } else {
                                        String toastMsg = jsonObject.optString("msg");
                                        toastMsg = TextUtils.isEmpty(toastMsg) ? "发布失败，请稍后重试" : toastMsg;
                                        APP.showToast(toastMsg);
                                    }
                                } catch (Throwable e) {
                                    LOG.e(e);
                                    APP.showToast("发布失败，请稍后重试");
                                }
                                break;
                            // Event 0 clears the flag and the dialog, like event 5, so that later
                            // publishes are no longer blocked.
                            case 0:
                                publishing = false;
                                APP.hideProgressDialog();
                                APP.showToast("发布失败，请稍后重试");
                                break;

                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Called back by the DanmuController after start registers this object; it stops playback
     * through the reset hook and sends message 920034.
     */
    @Override
    public void onIndex(int index) {
        setPlayState(0);
        APP.sendEmptyMessage(920034);
    }

    /**
     * Setting the same state again does nothing. Otherwise onPlayStateChanged sees the old and new
     * values before the field changes.
     */
    public void setPlayState(int state) {
        if (playState != state) {
            onPlayStateChanged(playState, state);
            playState = state;
        }
    }

    public void setScale(float s) {
        danmuManager.setScale(s, s);
    }

    /**
     * VISIBLE tries to resume. Any other value turns playing into paused without calling
     * manager.pause(); for example, going from playing to GONE and back to VISIBLE goes 1 → 2 → 1.
     */
    public void setVisibility(int visibilty) {
        danmuManager.setVisibility(visibilty);
        switch (visibilty) {
            case View.VISIBLE:
                resume();
                break;
            default:
                if (playState == STATE_PLAYING) {
                    playState = STATE_PAUSED;
                }
                break;
        }

    }

    public void hide(){
        danmuManager.hide();
        hidden = true;
    }
    /**
     * Resumes only when items exist, the state is paused and the manager reports canResume().
     * hidden is cleared even when playback stays as it was.
     */
    public void resume(){
        if (!hasDanmu()) {
            return;
        }
        if (playState == STATE_PAUSED && danmuManager.canResume()) {
            playState = STATE_PLAYING;
            danmuManager.resume();
        }
        hidden = false;
    }

    /**
     * Resets the manager and starts it from the beginning, then sets the state to playing whatever
     * the prior state was. It does nothing when the list is empty.
     */
    public void start() {
        if (!hasDanmu()) {
            return;
        }
        if (danmuManager instanceof DanmuController) {
            ((DanmuController) danmuManager).setOnDanmuPlayStateChangeListener(this);
        }
        danmuManager.reset();
        danmuManager.start();
        playState = STATE_PLAYING;
    }

    /**
     * Resets directly and writes 0 without calling setPlayState, so the change hook does not run;
     * the reset it would do happens here anyway.
     */
    public void stop() {
        danmuManager.reset();
        playState = 0;

    }
}
