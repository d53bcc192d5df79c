package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.chapgift.ChapGiftManager;
import com.torbedor.iReader.chapgift.ChapGiftResponse;
import com.torbedor.iReader.vote.VoteCounter;

import java.util.ArrayList;

/**
 * Base of the books laid out by the core that load chapter patches (EPUB, serialized and online
 * books): it keeps the chapter vote counter and the gift state of the book.
 */
public abstract class BaseBook extends BookReadManager implements JNIChapterPatchLoadCallback {

    private VoteCounter voteCounter;
    private ChapGiftManager giftManager;

    public BaseBook(String bookPath) {
        super(bookPath);
    }

    @Override
    public boolean loadBook() {
        if (bookItem.mBookID > 0) {
            voteCounter = new VoteCounter(String.valueOf(bookItem.mBookID));
            giftManager = new ChapGiftManager(String.valueOf(bookItem.mBookID));
            giftManager.requestGifts();
        }
        return initReadPosition();
    }

    public boolean initReadPosition() {
        return super.loadBook();
    }

    protected void beforeInsertCover() {
        applyReadConfig();
    }

    protected void afterInsertCover() {
        initRecommend();
        loadHighLights();
    }

    protected void beforeOpenPosition() {
        prepareOpen();
    }

    /** Stops the chapter vote request the book has in flight (the reader is closing). */
    public void cancelLoading() {
        if (voteCounter != null) {
            voteCounter.cancel();
        }
    }

    /** A gift the reader has just sent: the chapter's gift patch shows it. */
    public void updateChapGift(boolean pending, ChapGiftResponse.ReceivedGift gift) {
        if (giftManager != null) {
            giftManager.setFixedGift(pending, gift);
        }
    }

    public boolean isZYEpubTrail() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    public boolean isMagazine() {
        return bookItem.isMagazine();
    }

    public boolean isOnlineBook() {
        return false;
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean forceRefresh) {
        return getChapterList(forceRefresh);
    }

    public ArrayList<ChapterItem> getChapterList(boolean forceRefresh) {
        return super.getChapters(forceRefresh);
    }

    public void onScroll(float dx, float dy) {
        onTouchDown(dx, dy);
    }

    public void onChapterChange(int chapIndex) {
        onPageChanged(chapIndex);
    }

    /** Counts read and voted chapters from one, as the vote cards do. */
    public void onPositionChanged() {
        if (voteCounter != null && layoutCore != null) {
            voteCounter.setCurrentChapter(layoutCore.getChapIndexCur() + 1);
        }
    }

    public void likeChapter(int chapterNumber) {
        if (voteCounter != null) {
            voteCounter.toggleVote(chapterNumber);
        }
    }

    public void updateName(String name) {
        bookItem.mName = name;
        DBAdapter.getInstance().updateBook(bookItem);
    }

    public boolean showsExtraMenu() {
        return giftManager != null && giftManager.isGiftSwitchOn();
    }
}
