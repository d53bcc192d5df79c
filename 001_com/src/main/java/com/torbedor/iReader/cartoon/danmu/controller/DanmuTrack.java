/*
 * Scrolls a queue of danmu from right to left across one horizontal band, one after another. Each
 * item stores a cumulative end time: the previous item's end time plus the time it needs to cross
 * the band at the track's speed. Item i starts entering once item i-1's end time has passed. The
 * animator feeds elapsed milliseconds to update, which moves items into the visible list and then
 * into the exited list, and restarts the cycle when the last one exits. Start, pause, restart and
 * clear run as Runnables posted through the application, and clear also removes any that are still
 * pending.
 */
package com.torbedor.iReader.cartoon.danmu.controller;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.DanmuRenderer;
import app.core.TrackLayout;

/**
 * 弹幕跑道
 * <p>
 * 每个跑道上面的弹幕依次横向滚动，支持添加、暂停、恢复、重新开始、清空和布局
 */
class DanmuTrack implements TrackLayout {

    /**
     * All queued renderers in play order; exitedItems and visibleItems hold entries taken from
     * this list.
     */
    private List<DanmuRenderer> items;

    /**
     * Items that have scrolled fully past the left edge; its size is the index of the first item
     * that update still moves.
     */
    private List<DanmuRenderer> exitedItems;

    private List<DanmuRenderer> visibleItems;

    /**
     * Source danmu already queued, used to skip duplicates.
     */
    private List<Danmu> danmuList;

    private DanmuAnimator animator;
    private View view;
    /**
     * Pixels per millisecond; stays 0 when init gets a non-positive duration, which makes update
     * pause.
     */
    private float speed;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int gap;
    private Runnable startTask;

    private Runnable pauseTask;
    private Runnable clearTask;
    private Runnable restartTask;

    public DanmuTrack() {
    }

    public DanmuTrack(View view, long duration, long startDelay) {
        init(view, duration, startDelay);
    }

    /**
     * @param _index 插入位置
     * @param data   插入数据
     */
    private void insertDanmu(int _index, Danmu data) {
        // A duplicate danmu, judged by list equality, is ignored; an index beyond the end appends
        // instead.
        if (data != null && !danmuList.contains(data)) {
            danmuList.add(data);
            DanmuRenderer item = new DanmuRenderer(data);
            item.measureContent();
            if (_index <= items.size()) {
                items.add(_index, item);
            } else {
                items.add(item);
            }

            // Unforced, so only items with no end time yet, or one equal to the previous item's,
            // are recomputed.
            updateDurations(false);
        }
    }

    @Override
    public List<DanmuRenderer> getDanmuStuff() {
        return items;
    }

    /**
     * @return the bottom
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return bottom - top;
    }

    /**
     * @return the left
     */
    public int getLeft() {
        return left;
    }

    /**
     * @return the right
     */
    public int getRight() {
        return right;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return top;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return right - left;
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * 开始和刷新指定Rect内的范围重绘
     */
    private void refreshZoomImage() {
        if (view instanceof ZoomImageView) {
            ((ZoomImageView) view).invalidateDanmuRect();
        }
    }

    @Override
    public void restart() {
        IreaderApplication.getInstance().postRunnable(restartTask);
    }

    @Override
    public void pause() {
        IreaderApplication.getInstance().postRunnable(pauseTask);
    }

    @Override
    public void resume() {
        IreaderApplication.getInstance().postRunnable(startTask);
    }

    /**
     * 根据前一条弹幕的结束时间和跑道宽度，计算该弹幕的结束时间
     */
    private void updateItemDuration(long previousItemDuration, DanmuRenderer item, boolean force) {
        // An existing end time is kept unless forced, zero or equal to the previous one. A
        // narrower item adds width / speed: width 1080 at speed 0.27 adds 4000 ms. A wider item
        // also adds time for its overhang plus DanmuUtil.HEIGHT_PX.
        if (item != null
                && (item.getDuration() == 0 || item.getDuration() == previousItemDuration || force)) {
            long duration = previousItemDuration;
            // 等待时长
            if (item.getWidth() >= getWidth()) {
                duration += (long) (getWidth() * 1.0f / speed + (item.getWidth() + DanmuUtil.HEIGHT_PX - getWidth()) * 1.0f / speed);
            } else {
                duration += (long) (getWidth() * 1.0f / speed);
            }

            item.setDuration(duration);
        }
    }

    private void updateDurations(boolean force) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                // The first item starts from 0 and each later one builds on its predecessor's end
                // time, so the loop must run in order.
                updateItemDuration(i == 0 ? 0 : items.get(i - 1).getDuration(), items.get(i), force);
            }
        }
    }

    private void initTasks() {

        if (startTask == null) {
            startTask = new Runnable() {
                @Override
                public void run() {
                    // Resumes only when items are queued and a view with danmu enabled is set; the
                    // view is expected to be a ZoomImageView.
                    if (items != null && items.size() != 0 && view != null && ((ZoomImageView) view).isDanmuEnabled()) {
                        animator.resume(DanmuTrack.this);
                    } else {
                        animator.pause();
                    }
                }
            };
        }

        if (pauseTask == null) {
            pauseTask = new Runnable() {
                @Override
                public void run() {
                    animator.pause();
                }
            };
        }

        if (restartTask == null) {
            restartTask = new Runnable() {
                @Override
                public void run() {
                    // Play time restarts at zero, so the queue plays again from its first item.
                    animator.cancel();
                    animator.start(DanmuTrack.this);
                }
            };
        }

        if (clearTask == null) {
            clearTask = new Runnable() {
                @Override
                public void run() {
                    animator.cancel();
                    refreshZoomImage();
                }
            };
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Compared before the new bounds are stored, because every end time is derived from the
        // width.
        boolean reLayout = (getWidth() != r - l);
        left = l;
        top = t;
        right = r;
        bottom = b;
        // 宽度变化时重新计算每条弹幕的时长
        if (reLayout) {
            updateDurations(reLayout);
            // A running or paused clock restarts from zero with empty visible and exited lists, so
            // items are placed again for the new width.
            if (animator != null && (animator.isRunning() || animator.isPaused())) {
                exitedItems.clear();
                visibleItems.clear();
                restart();
            } else {
                resume();
            }
        } else {
            resume();
        }

    }

    @Override
    public void update(long duration) {
        // With nothing to move, the clock is paused instead of left ticking.
        if (speed <= 0 || getWidth() <= 0 || items.size() == 0) {
            LOG.I("onUpdate", " return (getWidth() <= 0)" + (getWidth() <= 0) + " size: " + items.size());
            pause();
            return;
        }
        // 每次只处理已移出弹幕之后的最多两条弹幕
        int end = Math.min((exitedItems == null ? 0 : exitedItems.size()) + 2, items.size());
        // Only the first item that has not exited and the one after it are positioned each frame.
        for (int i = (exitedItems == null ? 0 : exitedItems.size()); i < end; i++) {
            final DanmuRenderer item = items.get(i);

            if (!visibleItems.contains(item)) {
                visibleItems.add(item);
            }

            if (item == null) {
                continue;
            }

            updateItemDuration(i == 0 ? 0 : items.get(i - 1).getDuration(), item, false);

            // Time since the previous item's end time, clamped at 0, keeps an item off the right
            // edge until its predecessor is done. Example: width 1080, speed 0.27 and 1000 ms past
            // that point give x = 1080 - 270 = 810.
            long durationTemp = duration;
            if (i != 0) {
                durationTemp = duration - items.get(i - 1).getDuration();
                durationTemp = durationTemp < 0 ? 0 : durationTemp;
            }

            int x = (int) (getWidth() - durationTemp * speed);
            item.setPosition(x, 0);
            // Once an item is fully past the left edge it leaves the visible list. After the last
            // item exits, the exited list is emptied and the clock restarted, so the queue loops.
            if (item.getRight() <= 0 && !exitedItems.contains(item)) {
                exitedItems.add(item);
                visibleItems.remove(item);
                if (i == items.size() - 1) {
                    exitedItems.clear();
                    animator.start(this);
                }
            }
        }

        refreshZoomImage();
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void draw(Canvas c) {
        int count = visibleItems == null ? 0 : visibleItems.size();

        if (count > 0) {
            c.save();
            try {
                // Item positions are relative to the track's origin; because errors are caught,
                // restore always undoes the translation.
                c.translate(getLeft(), getTop());
                for (int i = 0; i < count; i++) {
                    visibleItems.get(i).draw(c);
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
            c.restore();
        }
    }

    @Override
    public void init(View v, long duration, long startDelay) {

        // Every init replaces all four lists with new synchronized ones, which drops anything
        // queued before.
        items = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
        exitedItems = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
        visibleItems = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
        danmuList = Collections.synchronizedList(new ArrayList<Danmu>());

        view = v;
        gap = Util.dipToPixel2(APP.getAppContext(), 1);
        if (duration > 0) {
            // Crossing 360 times the pixel size of one dip takes the given duration: a gap of 3 px
            // and 4000 ms give 1080 / 4000 = 0.27 px per ms.
            speed = 360.0f / duration * gap;
        }

        animator = new DanmuAnimator(startDelay);
        animator.setCallback(this);

        initTasks();
    }

    @Override
    public void appendDanmu(Danmu danmu) {
        if (danmu != null) {
            insertDanmu(items.size(), danmu);
        }
    }

    @Override
    public void clear() {
        Handler handler = IreaderApplication.getInstance().getHandler();
        if (handler != null) {
            // Drops pending start, pause, restart and clear tasks, so none of them runs against
            // the emptied lists.
            handler.removeCallbacks(startTask);
            handler.removeCallbacks(pauseTask);
            handler.removeCallbacks(restartTask);
            handler.removeCallbacks(clearTask);
        }
        if (items.size() != 0) {
            items.clear();
            visibleItems.clear();
            exitedItems.clear();
            danmuList.clear();

            // Cancelling the clock and redrawing are posted only when there was something to
            // clear.
            IreaderApplication.getInstance().postRunnable(clearTask);
        }
    }

    @Override
    public void addDanmu(Danmu danmu) {
        if (danmu != null) {
            if (!danmuList.contains(danmu)) {
                danmuList.add(danmu);
                DanmuRenderer item = new DanmuRenderer(danmu);
                item.measureContent();

                // Inserted right after the items already shown or exited, so it plays next; no end
                // times are recomputed here.
                int pos = exitedItems.size() + visibleItems.size();

                items.add(pos, item);
            }
            // Resumes even when the danmu was a duplicate.
            resume();
        }
    }

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public void onScroll(float v) {

    }

    @Override
    public void setVisibility(int visible) {
        // Visibility is passed to the items in all three lists.
        for (int i = 0; i < (items == null ? 0 : items.size()); i++) {
            items.get(i).setVisibility(visible);
        }
        for (int i = 0; i < (exitedItems == null ? 0 : exitedItems.size()); i++) {
            exitedItems.get(i).setVisibility(visible);
        }
        for (int i = 0; i < (visibleItems == null ? 0 : visibleItems.size()); i++) {
            visibleItems.get(i).setVisibility(visible);
        }
    }

}
