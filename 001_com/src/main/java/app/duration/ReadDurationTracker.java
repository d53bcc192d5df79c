/*
 * Ties the audio player's state changes to a ReadDurationCalculator. Player state 3 starts
 * tracking and registers with Watcher. States 0 and 4 stop tracking, unregister and schedule an
 * upload through DurationUploader. Watcher notifications of type 1001 call switchState on the
 * calculator, and saveIfDue ticks it near each hour boundary.
 */
package app.duration;

import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.core.PlayerListenerAdapter;

/**
 * 针对阅读action做时长数据采集
 * 目前只针对听书业务
 */
public class ReadDurationTracker extends PlayerListenerAdapter implements IWatched {

    public ReadDurationCalculator calculator;

    @Override
    public void onMediaError(int what, int extra, Exception e) {
        super.onMediaError(what, extra, e);
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean chapterBean, String url, int state) {
        super.onPlayerStateChanged(chapterBean, url, state);
        if (chapterBean == null) {
            // Events without a chapter are ignored.
            return;
        }
        switch (state) {
            case 3:
                // 开始
                startTracking(chapterBean);
                break;
            case 0:
            case 4:
                // 结束
                stopTracking();
                DurationUploader.startUpload();
                break;
            default:
                break;
        }
    }

    @Override
    public void cancel(int forceStop, int eventType) {
        super.cancel(forceStop, eventType);
    }

    private void stopTracking() {
        if (calculator != null) {
            calculator.resume();
            // Dropping the calculator makes the next start build a new one for that chapter's
            // type.
            calculator = null;
        }
        Watcher.getInstance().unregisterObserver(this);
    }

    private void startTracking(ChapterBean chapterBean) {
        // mType 为 27 时按 club 统计
        if (calculator == null) {
            calculator = new ReadDurationCalculator(
                    chapterBean.mType == 27 ? DurationUtils.TYPE_CLUB : DurationUtils.TYPE_LISTEN);
        }
        Watcher.getInstance().registerDataSetObserver(this);
        // A book id of 0 is sent as an empty string.
        String resId = chapterBean.mBookId == 0 ? "" : String.valueOf(chapterBean.mBookId);

        String format = chapterBean.mType == 27
                ? DurationUtils.TYPE_CLUB : DurationUtils.TYPE_LISTEN;
        calculator.setBookId(resId).setResType("abk").setFormat(format);
        calculator.start();
    }

    /**
     * 保存阅读数据
     */
    public void saveIfDue() {
        if (calculator == null) {
            return;
        }
        long localTime = DurationUtils.serverTime();
        // Ticks only in the first minute after each hour boundary of the epoch clock. A remainder
        // of 30000 (30 s past the hour) ticks; 60000 or more does not.
        if (localTime % 3600000L < 60000L) {
            calculator.tick();
        }
    }

    @Override
    public void notifyWatcher(int observerType, Object object) {
        switch (observerType) {
            case 1001:
                if (calculator != null) {
                    // 刷新一次数据
                    calculator.switchState();
                }
                break;
            default:
                break;
        }
    }
}
