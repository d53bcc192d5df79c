/*
 * Times listening sessions from player state changes. State 3 starts a DurationRecorder, or
 * resumes an existing one, and registers with the Watcher. States 0 and 4 store and drop the
 * recorder, unregister, and start the upload of stored durations. While registered, watcher event
 * 1001 makes the recorder store according to its state.
 */
package app.core;

import com.torbedor.iReader.duration.DurationUtil;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class DurationReporter extends PlayerListenerAdapter implements IWatched {

    public DurationRecorder recorder;

    @Override
    public void onPlayerStateChanged(ChapterBean chapterBean, String s, int state) {
        super.onPlayerStateChanged(chapterBean, s, state);
        if (chapterBean == null) return;

        switch (state) {
            case 0:
            case 4:
                stopTracking();
                com.torbedor.iReader.duration.DurationReporter.startUpload();
                break;
            case 3:
                startTracking(chapterBean);
                break;
        }
    }

    private void startTracking(ChapterBean chapterBean) {
        // The recorder type is fixed at creation; a reused recorder keeps its first type even when
        // a later chapter differs, though setReadType below is refreshed each time.
        if (recorder == null) {
            String type = !isClub(chapterBean) ? "listen" : "club";
            recorder = new DurationRecorder(type);
        }
        Watcher.getInstance().registerDataSetObserver(this);

        // A book id of 0 is sent as an empty string.
        String bookId = chapterBean.mBookId == 0 ? "" : String.valueOf(chapterBean.mBookId);
        final String filed2 = !isClub(chapterBean) ? "listen" : "club";
        recorder.setBookId(bookId).setFormat("abk").setReadType(filed2);
        recorder.start();
    }

    private boolean isClub(ChapterBean chapterBean) {
        return chapterBean.mType == 27;
    }

    private void stopTracking() {
        if (recorder != null) {
            recorder.storageAndStop();
            // Cleared so the next start builds a new recorder with that chapter's type.
            recorder = null;
        }
        Watcher.getInstance().unregisterObserver(this);
    }

    @Override
    public void onMediaError(int playerId, int what, Exception e) {
        super.onMediaError(playerId, what, e);
    }

    @Override
    public void notifyWatcher(int watchedId, Object obj) {
        switch (watchedId) {
            case 1001:
                if (recorder != null) {
                    recorder.storeByState();
                }
                break;
        }
    }

    /**
     * 跨小时则重新计时
     */
    public void checkHourChange() {
        if (recorder == null) return;

        if (DurationUtil.isHourChanged(recorder.hour)) {
            recorder.restartTiming();
        }
    }

    @Override
    public void cancel(int playerId, int chapterSeq) {
        super.cancel(playerId, chapterSeq);
    }
}
