/*
 * Reads one chapter's text from the layout core, starting at the chapter's first position, and
 * feeds each returned item to EnglishDataManager.collectHighlights. That call appends to the three
 * lists and sets the two flags it shares with the ChapterParseTask that created it. It runs inside
 * runWithReadLock on the task's own thread, so the task sees the filled lists as soon as
 * runWithReadLock returns. A stop request, a lost core or a change of
 * EnglishDataManager.currentChapter ends the loop early.
 */
package com.torbedor.iReader.english;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

class ChapterParseTask$ParseRunnable implements Runnable {
    public final ChapterParseTask task;
    public final List sentenceHights;
    public final List wordHights;
    public final List groupHights;
    /**
     * One-element arrays so collectHighlights can set flags that the task reads after this
     * returns.
     */
    public final boolean[] needContentRefresh;
    public final boolean[] needReload;

    public ChapterParseTask$ParseRunnable(ChapterParseTask task, List sentenceHights, List wordHights,
                                   List groupHights, boolean[] needContentRefresh, boolean[] needReload) {
        this.task = task;
        this.sentenceHights = sentenceHights;
        this.wordHights = wordHights;
        this.groupHights = groupHights;
        this.needContentRefresh = needContentRefresh;
        this.needReload = needReload;
    }

    @Override
    public void run() {
        if (EnglishDataManager.isParsingStopped() || task.fragment.layoutCore == null) {
            return;
        }
        LayoutCore core = task.fragment.layoutCore;
        if (core == null) {
            return;
        }
        String cur = com.torbedor.iReader.JNI.core.createPosition(task.chapter, 0, false);//章节起始位置
        
        if (EnglishDataManager.isParsingStopped() || task.fragment.layoutCore == null) {
            return;
        }
        
        //获取章节的文字
        JNIPositionContent[] arr = core.getTTSContentByOneChapter(cur, LoadDirction.next_here.ordinal(), 1000);
        // With an empty chapter the lists stay empty, so the task posts nothing unless its own
        // needRefresh was true.
        if (arr == null || arr.length == 0) {
            LOG.I("EnglishDataManager","章节内容为空，章节: "+task.chapter);
            return;
        }

        for (JNIPositionContent c : arr) {
            if (EnglishDataManager.isParsingStopped() || task.fragment.layoutCore == null) {
                break;
            }
            // A stop breaks and a chapter change returns, but both keep the items already
            // collected, which the task may still post; applyHighlights checks the chapter again
            // before using them.
            if (EnglishDataManager.currentChapter != task.chapter) {
                // 记录章节变更导致取消
                LOG.e("章节发生变更 chapter:"+task.chapter+" mCurrentParseChapter:"+EnglishDataManager.currentChapter);
                return;
            }
            EnglishDataManager.collectHighlights(c, core, sentenceHights, wordHights, groupHights, needContentRefresh, needReload);
        }
    }
}
