/*
 * Runnable posted by ChapterListCallback that hands the raw response body and the parsed chapter
 * list to the owner's listener, with the owner's book id and type; it does nothing when the
 * listener is null.
 */
package com.torbedor.iReader.voice.fetcher;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

class ChapterListNotifier implements Runnable {
    public final ChapterListCallback owner;
    public final String body;
    public final List chapters;

    public ChapterListNotifier(ChapterListCallback owner, String body, List chapters) {
        this.owner = owner;
        this.body = body;
        this.chapters = chapters;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onFinish(owner.bookId, owner.type, body, chapters);
        }
    }
}
