/*
 * Parses one chapter for highlights and hands the result to the apply step. run() quits if parsing
 * is stopped, the fragment has no core or live activity, or another chapter has become current.
 * Otherwise it collects highlights through ChapterParseTask$ParseRunnable under the read lock, on
 * the same thread, so the lists are complete when that call returns. If anything was found or a
 * refresh was requested, it posts ChapterParseTask$ApplyRunnable through IreaderApplication.post,
 * which applies the result under the read lock again.
 */
package com.torbedor.iReader.english;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

class ChapterParseTask implements Runnable {
    public final BookBrowserFragment fragment;
    public final int chapter;
    public final boolean needRefresh;
    public final boolean restorePosition;
    /**
     * Passed through to applyHighlights as onFinish.
     */
    public final Runnable callback;

    public ChapterParseTask(BookBrowserFragment fragment, int chapter, boolean needRefresh, boolean restorePosition, Runnable onComplete) {
        this.fragment = fragment;
        this.chapter = chapter;
        this.needRefresh = needRefresh;
        this.restorePosition = restorePosition;
        this.callback = onComplete;
    }

    @Override
    public void run() {
        if (EnglishDataManager.isParsingStopped() || fragment.layoutCore == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        if (EnglishDataManager.currentChapter != chapter) {
            LOG.I("EnglishDataManager","章节已变更，取消解析 chapter:"+chapter+" mCurrentParseChapter:"+EnglishDataManager.currentChapter);
            return;
        }

        List<EnglishDataManager.SentenceHighlight> sentenceHights = new ArrayList<EnglishDataManager.SentenceHighlight>();
        List<EnglishDataManager.WordHighlight> wordHights = new ArrayList<EnglishDataManager.WordHighlight>();
        List<EnglishDataManager.WordGroupHighlight> groupHights = new ArrayList<EnglishDataManager.WordGroupHighlight>();
        final boolean[] needContentRefresh = new boolean[1];
        // Both flags start as needRefresh, and collection can only set them to true: scanContent
        // sets needContentRefresh for sentences and needReload for words and phrases.
        final boolean[] needReload = new boolean[]{needContentRefresh[0] = needRefresh};// 是否需要刷新

        EnglishDataManager.runWithReadLock(new ChapterParseTask$ParseRunnable(this, sentenceHights, wordHights, groupHights, needContentRefresh, needReload));

        // When nothing was collected and no refresh is asked for, no apply step is scheduled. The
        // callback runs only with a refresh (applyHighlightsAndRefresh).
        if (sentenceHights.isEmpty() && wordHights.isEmpty() && groupHights.isEmpty()
                && !needContentRefresh[0] && !needReload[0]) {
        }else{
            // needContentRefresh becomes ApplyRunnable.needRefresh; the local below named
            // needRefresh actually holds needReload.
            final boolean finalNeedRefresh = needContentRefresh[0];
            final boolean needRefresh = needReload[0];
            IreaderApplication app = IreaderApplication.getInstance();
            app.post(new ChapterParseTask$ApplyRunnable(this, sentenceHights, wordHights, groupHights, finalNeedRefresh, needRefresh));
        }
    }
}
