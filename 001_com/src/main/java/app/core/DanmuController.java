/*
 * Schedules and draws scrolling comment items (danmu) over a host view. start turns up to 12
 * entries of danmuList into drawables, and computeStartDelay gives each one a start delay so that
 * items with overlapping bounds wait their turn. When an item reports a play update, it is removed
 * and its drawable is reused for the next queued entry; once the list is exhausted and nothing is
 * visible, the listener gets onIndex(0). addDanmu plays one user-added item through scrollingItem,
 * which draw paints, while drawDanmu paints the queued ones. attachView must come before any item
 * is created, and layout supplies the track bounds.
 */
package app.core;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.danmu.ui.DanmuDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DanmuController extends BaseDanmuManager implements DanmuDrawable.OnPlayUpdateListener,
        DanmuDrawable.OnDanmuClickListener {
    private IndexListener playStateListener;
    private List<Danmu> danmuList;
    /**
     * Drawables currently scheduled or playing, in the order they were added; computeStartDelay
     * and onTouch walk it from newest to oldest.
     */
    private List<DanmuDrawable> visibleItems;
    /**
     * Index in danmuList of the latest entry handed to a drawable; playNextDanmu continues from
     * the entry after it.
     */
    private int danmuIndex = 0;
    private int visibility = View.VISIBLE; // 是否可见
    /**
     * A single item from addDanmu, drawn only by draw and never added to visibleItems.
     */
    private DanmuDrawable scrollingItem;
    /**
     * Item painted last by drawDanmu so it sits above the rest; it is set when an item is clicked.
     */
    private DanmuDrawable topItem;
    private View hostView;
    private Random random;
    // 当前缩放倍数
    private float zoomScale = 1.0f;

    public DanmuController() {
        super();
        initLists();
    }

    /**
     * 计算弹幕开始播放前的延迟
     */
    private long computeStartDelay(DanmuDrawable danmu) {
        DanmuDrawable last = null;
        long delay = 0;
        if (visibleItems.size() > 0) {
            // Newest first: the first item whose bounds overlap decides the delay, and the new
            // item is flagged paused so later calls will not pick it as the spacing reference.
            for (int i = visibleItems.size() - 1; i >= 0; i--) {
                DanmuDrawable other = visibleItems.get(i);
                if (Rect.intersects(danmu.getBounds(), other.getBounds())) {
                    danmu.paused = true;
                    // This is the overlapping item's remaining wait: a startDelay of 1000 started
                    // 300 ms ago gives 700. If that item is the newest, 2000 to 3499 ms more is
                    // added, otherwise 4000 to 5499.
                    delay = other.startDelay - (System.currentTimeMillis() - other.startTime);
                    if (delay < 0) {
                        // The overlapping item has already started: being 600 ms past its delay
                        // gives max(0, 4000..5499 - 600), so 3400 to 4899 ms.
                        delay = Math.max(0, (random.nextInt(1500) + 4000) - (-delay));
                    } else {
                        delay += i == visibleItems.size() - 1 ? random.nextInt(1500) + 2000
                                : random.nextInt(1500) + 4000;
                    }
                    return delay;
                }

                if (last == null && !other.paused) {
                    last = other;
                }
            }

            // No overlap: follow the newest unpaused item at 350 to 849 ms beyond its own delay,
            // or wait 350 to 849 ms if every item is paused.
            delay =
                    last == null ? random.nextInt(500) + 350
                            : last.startDelay + 350 + random.nextInt(500);
        } else {
            delay = random.nextInt(200);
        }

        return delay;
    }

    private void initLists() {
        danmuList = new ArrayList<Danmu>();
        visibleItems = new ArrayList<DanmuDrawable>();
        random = new Random();
    }

    /**
     * Reuses a drawable by resetting it, or creates one on hostView. Either way it is measured for
     * the new data, given the current track bounds and this controller as listener, and started
     * fully transparent.
     */
    private DanmuDrawable prepareItem(DanmuDrawable danmu, Danmu data) {
        if (danmu == null) {
            danmu = new DanmuDrawable(hostView);
        } else {
            danmu.reset();
        }

        danmu.setDanmu(data);
        danmu.measure();
        danmu.setTrack(left, top, right, bottom);
        danmu.setOnPlayUpdateListener(this);
        danmu.setOnDanmuClickListener(this);
        danmu.setAlpha(0);
        return danmu;
    }

    private void notifyPlayStateChanged() {
        if (playStateListener != null) {
            playStateListener.onIndex(0);
        }
    }

    private void addItem(DanmuDrawable danmu) {
        // The delay is computed before the item joins visibleItems, otherwise its bounds would be
        // compared with themselves.
        danmu.startDelay = computeStartDelay(danmu);
        visibleItems.add(danmu);
        danmu.startAnimation();
    }

    private void playNextDanmu(DanmuDrawable curDanmu) {

        if (danmuIndex + 1 >= danmuList.size()) {
            return;
        }

        danmuIndex++;
        DanmuDrawable next = prepareItem(curDanmu, danmuList.get(danmuIndex));
        addItem(next);
    }

    @Override
    public void draw(Canvas canvas) {

        if (scrollingItem != null) {
            scrollingItem.draw(canvas);
        }

    }

    @Override
    public boolean isReady() {
        return scrollingItem != null;
    }

    @Override
    public boolean canResume() {
        return visibleItems.size() > 0;
    }

    @Override
    public void attachView(View hostView) {
        this.hostView = hostView;
    }

    @Override
    public void addDanmu(Danmu danmu) {
        // The entry is inserted at the front, so danmuIndex is bumped to keep pointing at the same
        // queued entry.
        danmuList.add(0, danmu);
        danmuIndex++;
        scrollingItem = prepareItem(null, danmu);
        scrollingItem.startDelay = 200;
        scrollingItem.startAnimation();
    }

    @Override
    public void drawDanmu(Canvas canvas) {
        for (int i = 0; i < visibleItems.size(); i++) {
            DanmuDrawable item = visibleItems.get(i);
            item.setZoomScale(zoomScale);
            // The top item is skipped here and painted after the loop so it overlaps the others.
            if (topItem == null || item != topItem) {
                item.draw(canvas);
            }

        }
        if (topItem != null) {
            topItem.draw(canvas);
        }
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        width = right - left;
        // Existing items get the new bounds; items prepared later read the same base fields in
        // prepareItem.
        for (int i = visibleItems.size() - 1; i >= 0; i--) {
            visibleItems.get(i).setTrack(left, top, right, bottom);
        }
    }

    public boolean onTouch(MotionEvent ev) {
        // Newest items are asked first, and the first one that consumes the event ends the search.
        for (int i = visibleItems.size() - 1; i >= 0; i--) {
            if (visibleItems.get(i).onTouchEvent(ev)) return true;
        }
        return false;
    }

    @Override
    public List<Danmu> getDanmuList() {
        return danmuList;
    }

    @Override
    public int getVisibility() {
        return visibility;
    }

    @Override
    public void pause() {
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).pauseAnimation();
        }

    }

    @Override
    public void hide() {
        // Unlike reset, this keeps danmuIndex and topItem.
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).reset();

        }
        visibleItems.clear();
    }

    @Override
    public void start() {
        // The user-added item is cancelled before the queue is replayed from index 0.
        if (scrollingItem != null) {
            scrollingItem.cancelAnimation();
            scrollingItem = null;
        }
        int size = 12;
        for (int i = 0; i < Math.min(size, danmuList.size()); i++) {
            Danmu danmu = danmuList.get(i);
            danmuIndex = i;
            DanmuDrawable next = prepareItem(null, danmu);
            addItem(next);
        }

    }

    public void setTopItem(DanmuDrawable topItem) {
        this.topItem = topItem;
    }

    @Override
    public void resume() {
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).resumeAnimation();
        }

    }

    @Override
    public void setDanmuList(String channelId, int topicIndex, int currentPageIndex,
            ArrayList<Danmu> danmuList, boolean isTextState) {
        if (danmuList == null) {
            danmuList = new ArrayList<Danmu>();
        }
        // Contents are copied into the existing list, so the reference returned by getDanmuList
        // stays current; a null argument becomes an empty list.
        this.danmuList.clear();
        this.danmuList.addAll(danmuList);
    }

    @Override
    public void setScale(float zoomScale, float adjustSpeed) {
        this.zoomScale = zoomScale;
    }

    @Override
    public void reset() {
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).cancelAnimation();

        }
        visibleItems.clear();
        danmuIndex = 0;
        topItem = null;
    }

    @Override
    public void onPlayUpdate(DanmuDrawable danmu, Animator anim) {

        // The scrollingItem is only cleared and never advances the queue.
        if (danmu == scrollingItem) {
            scrollingItem = null;
            return;
        } else {
            visibleItems.remove(danmu);
            if (danmuList.size() > 0) {
                // The last entry has already been handed out, so the listener is told only when
                // every visible item has finished.
                if (danmuIndex + 1 >= danmuList.size()) {
                    if (visibleItems.size() == 0) {
                        notifyPlayStateChanged();
                    }
                } else {
                    playNextDanmu(danmu);
                }
            }

        }


    }

    /** A tapped danmu is drawn above the others. */
    @Override
    public void onDanmuClick(DanmuDrawable drawable) {
        setTopItem(drawable);
    }

    public void setOnDanmuPlayStateChangeListener(IndexListener lis) {
        playStateListener = lis;
    }

    @Override
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        for (int i = 0; i < visibleItems.size(); i++) {
            visibleItems.get(i).setVisibility(visibility);
        }
    }
}
