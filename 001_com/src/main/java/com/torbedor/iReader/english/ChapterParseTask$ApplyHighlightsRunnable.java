/*
 * Final step of a chapter parse: unless parsing was stopped or the fragment has no core, it passes
 * the collected highlights, both flags and the task's restorePosition and callback to
 * EnglishDataManager.applyHighlights. ApplyRunnable already holds the read lock when this runs.
 */
package com.torbedor.iReader.english;

import com.torbedor.iReader.JNI.runtime.LayoutCore;

class ChapterParseTask$ApplyHighlightsRunnable implements Runnable {
    public final ChapterParseTask$ApplyRunnable apply;

    public ChapterParseTask$ApplyHighlightsRunnable(ChapterParseTask$ApplyRunnable apply) {
        this.apply = apply;
    }

    @Override
    public void run() {
        // The core is read from the fragment at run time, so it is the current one rather than the
        // one the parse used.
        LayoutCore core = apply.task.fragment.layoutCore;
        if (EnglishDataManager.isParsingStopped() || core == null) {
            return;
        }
        EnglishDataManager.applyHighlights(apply.task.fragment, core, apply.task.chapter, apply.sentenceHights, apply.wordHights, apply.groupHights, apply.needRefresh, apply.needReload, apply.task.restorePosition, apply.task.callback);
    }
}
