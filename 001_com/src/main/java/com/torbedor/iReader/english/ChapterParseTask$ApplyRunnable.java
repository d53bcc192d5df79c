/*
 * Carries the lists and flags that one parse produced to IreaderApplication.post. When run, it
 * applies them through ChapterParseTask$ApplyHighlightsRunnable while holding EnglishDataManager's
 * read lock, so closeCoreDeferred cannot close the core midway.
 */
package com.torbedor.iReader.english;

import java.util.List;

class ChapterParseTask$ApplyRunnable implements Runnable {
    public final ChapterParseTask task;
    public final List sentenceHights;
    public final List wordHights;
    public final List groupHights;
    /**
     * Copied from the task's needContentRefresh after parsing; needReload comes from the task's
     * needReload array.
     */
    public final boolean needRefresh;
    public final boolean needReload;

    public ChapterParseTask$ApplyRunnable(ChapterParseTask task, List sentenceHights, List wordHights,
                                   List groupHights, boolean needRefresh, boolean needReload) {
        this.task = task;
        this.sentenceHights = sentenceHights;
        this.wordHights = wordHights;
        this.groupHights = groupHights;
        this.needRefresh = needRefresh;
        this.needReload = needReload;
    }

    @Override
    public void run() {
        EnglishDataManager.runWithReadLock(new ChapterParseTask$ApplyHighlightsRunnable(this));
    }
}
