/*
 * Splits the danmu overlay into twelve stacked tracks and sends each danmu to the track picked by
 * its arc value. Tracks are built once in the constructor and stacked by layout. Tracks that do
 * not fit in the given span are removed for good, so later arc values wrap modulo the remaining
 * count. Start, pause, resume, reset, visibility and drawing are forwarded to every track in list
 * order.
 */
package com.torbedor.iReader.cartoon.danmu.controller;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseDanmuManager;

public class DanmuPathController extends BaseDanmuManager {

    // 存放弹幕跑道集合
    public List<DanmuTrack> tracks;
    // 初始化时，每条跑道的随机时间
    private int[] randomDelays;

    /**
     * 弹幕 初始化
     */
    public DanmuPathController() {
        super();
        initTracks();
    }

    @Override
    public int getVisibility() {
        return 0;
    }

    public boolean isStopped() {
        return false;
    }

    @Override
    public void setScale(float x, float y) {

    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public List<Danmu> getDanmuList() {
        return null;
    }

    public void release() {

    }

    // 计算第 index 条跑道的起始位置
    private int computeTrackLeft(int index, int left, int right) {
        // The top margin is dropped when margin plus one avatar row would not fit in the span.
        // Example: margin 10, avatar 40, padding 5 and a span starting at 100 give index 2 the
        // offset 100 + 10 + 2 * 45 = 200.
        int paddingTop = (DanmuUtil.MARGIN_PX + DanmuUtil.AVATAR_SIZE_PX > right - left ? 0 : DanmuUtil.MARGIN_PX);
        int top = paddingTop + index * (DanmuUtil.AVATAR_SIZE_PX + DanmuUtil.PADDING_PX);
        return left + top;
    }

    /**
     * Even tracks cross their width in 4000 ms and odd tracks in 6000 ms, so neighbouring rows
     * move at different speeds.
     */
    private long getTrackDuration(int index) {
        // 0，2，4，6，8，10 跑道时间 4000
        if (index % 2 == 0) {
            return 4000;
        } else {
            return 6000;
        }
    }

    private void initTracks() {
        //DanmuTrack 每条跑道生成的随机时间
        randomDelays = DanmuUtil.generateRandomDelays(12);
        //DanmuTrack 每条跑道按时长和随机延迟初始化
        tracks = new ArrayList<>();
        // Each track waits its random delay times 500 ms before starting, so rows do not all begin
        // together; attachView later passes the view to every track.
        for (int i = 0; i < 12; i++) {
            DanmuTrack track = new DanmuTrack();
            track.init(view, getTrackDuration(i), randomDelays[i] * 500L);
            tracks.add(track);
        }
    }

    @Override
    public void attachView(View view) {
        // Attaching the same view again does nothing.
        if (this.view == view) {
            return;
        }
        this.view = view;
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).setView(this.view);
        }
    }

    /**
     * 执行弹幕
     *
     * @param data Danmu
     */
    public void dispatchDanmu(Danmu data) {

        int arc = data.arc;
        // Negative arcs are dropped and arcs past the end wrap: arc 14 with 12 tracks goes to
        // track 2, and arc 7 with 5 tracks left also goes to track 2.
        if (arc < 0 || tracks.size() == 0) {
            return;
        }
        if (arc >= tracks.size()) {
            arc = data.arc % tracks.size();
        }

        if (null != tracks.get(arc)) {
            // The track's addDanmu puts the danmu right after the items already shown and resumes
            // the track, whereas addDanmu here appends it at the end.
            tracks.get(arc).addDanmu(data);
        }
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void drawDanmu(Canvas canvas) {
        int count = tracks == null ? 0 : tracks.size();

        for (int i = 0; i < count; i++) {
            tracks.get(i).draw(canvas);
        }
    }

    /**
     * 布局 弹幕跑道
     *
     * @param viewLeft   View left
     * @param viewTop    View top
     * @param viewRight  View right
     * @param viewBottom View bottom
     */
    @Override
    public void layout(int viewLeft, int viewTop, int viewRight, int viewBottom) {
        left = viewTop;
        width = viewRight - viewLeft;

        int maxBottom = viewBottom;

        int count = tracks == null ? 0 : tracks.size();

        if (count > 0) {
            // Walks from the last track down so that removing one does not shift the indices still
            // to visit.
            for (int i = count - 1; i >= 0; i--) {
                int trackLeft = computeTrackLeft(i, viewTop, maxBottom);
                int trackRight = trackLeft + DanmuUtil.AVATAR_SIZE_PX;

                // A track whose band would end past viewBottom is removed; the list is never
                // rebuilt, so the count only shrinks across layouts.
                if (trackRight > maxBottom) {

                    if (tracks.get(i).getDanmuStuff() != null) {
                        tracks.get(i).getDanmuStuff().size();
                    }
                    tracks.remove(i);
                    continue;
                }

                // The track spans the view's full width, and trackLeft and trackRight become its
                // top and bottom.
                tracks.get(i).layout(viewLeft, trackLeft, viewRight, trackRight);
            }
        }

        // 只剩一条跑道时重新开始
        if (tracks != null && tracks.size() == 1) {
            // When a single track is left, it is restarted from its first item.
            tracks.get(0).restart();
        }
    }

    public boolean isPaused() {
        return false;
    }

    @Override
    public void pause() {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            tracks.get(i).pause();
        }
    }

    @Override
    public void reset() {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            tracks.get(i).clear();
        }
    }

    @Override
    public void start() {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            tracks.get(i).restart();
        }
    }

    @Override
    public void resume() {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            tracks.get(i).resume();
        }
    }

    @Override
    public void setDanmuList(String bookId, int chapterId, int bookPage, ArrayList<Danmu> data, boolean isScrollChange) {
        // A danmu is added only if its book id matches and its chapter and page equal the given
        // numbers compared as strings.
        int count = data == null ? 0 : data.size();

        for (int i = 0; i < count; i++) {
            Danmu danmu = data.get(i);
            if (danmu != null
                    && bookId.equals(danmu.bookId)
                    && String.valueOf(chapterId).equals(danmu.chapterId)
                    && String.valueOf(bookPage).equals(danmu.bookPage)) {
                addDanmu(danmu);
            }
        }
    }

    @Override
    public void addDanmu(Danmu danmu) {

        // Arcs outside 0 to 11 are rejected before any wrapping, unlike dispatchDanmu, which
        // rejects only negatives.
        if (danmu.arc < 0 || danmu.arc >= 12) {
            return;
        }

        danmu.formatContent();

        int arc = danmu.arc;

        if (tracks.size() != 0) {
            if (arc >= tracks.size()) {
                arc = danmu.arc % tracks.size();
            }

            if (null != tracks.get(arc)) {
                // Appends to the end of the track's queue and recomputes its end times.
                tracks.get(arc).appendDanmu(danmu);
            }

        } else {
            LOG.E("mDanmuPath", " mdanmuPath size = 0");
        }

    }

    @Override
    public void hide() {
        // Hiding empties every track's queue instead of only hiding it.
        reset();
    }

    /** Tracks that hold danmu can be resumed. */
    @Override
    public boolean canResume() {
        return isReady();
    }

    /**
     * True as soon as any track holds at least one item; with no tracks or only empty ones it
     * returns false.
     */
    @Override
    public boolean isReady() {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            List<?> items = tracks.get(i).getDanmuStuff();
            if (items != null && !items.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setVisibility(int visible) {
        int count = tracks == null ? 0 : tracks.size();
        for (int i = 0; i < count; i++) {
            tracks.get(i).setVisibility(visible);
        }
    }

}
