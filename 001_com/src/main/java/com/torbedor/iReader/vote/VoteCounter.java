/*
 * Keeps per-chapter vote counts for one book. requestVoteCount fetches a page of counts over HTTP,
 * and the listener stores the parsed reply through VoteHelper and records whether votes are shown.
 * getVoteItem turns a cached RecordInfo into a patch item for display. toggleVote flips the local
 * vote for a chapter, adjusts the cached count and sends the change through VoteHelper as a single
 * vote. At most one count request is in flight, because each new request cancels the one held in
 * httpRequest.
 */
package com.torbedor.iReader.vote;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.RecordInfo;
import app.core.VoteCacheManager;
import app.core.VoteHelper;

/**
 * 章节投票计数
 */
public class VoteCounter {
    /**
     * Number of chapter counts asked for in each request, sent as the limit parameter.
     */
    private static final int PAGE_SIZE = 20;
    private CacheHttpClient httpRequest;
    private String bookId;
    private int currentChapter = 0;
    /**
     * Starts true so the first request can go out; once a reply sets it false, requestVoteCount
     * returns early, so no later reply arrives to set it back.
     */
    private boolean showVote = true;
    public static final int TYPE_NONE = 0;

    public VoteCounter(String bookId) {
        this.bookId = bookId;
    }

    /**
     * The limit parameter is added only for a positive size, while offset is always sent; the
     * shared app parameters are computed from the URL built so far and appended last.
     */
    private String buildCountUrl(String chapter, int size, int offset) {
        StringBuilder url = new StringBuilder();
        url.append(URL.URL_GET_CHAP_VOTE_COUNT);
        url.append("&bid=");
        url.append(this.bookId);
        url.append("&chapter=");
        url.append(chapter);
        if (size > 0) {
            url.append("&limit=");
            url.append(String.valueOf(size));
        }
        url.append("&offset=");
        url.append(String.valueOf(offset));
        url.append(URL.getAppendURLParams(url.toString(), true));
        return url.toString();
    }

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpChannel netRequest, int i, Object obj) {
            // Only event code 5 is handled; other events and a null payload are ignored.
            if (i == 5) {
                if (obj == null) {
                    return;
                }
                try {
                    String json = (String) obj;
                    JSONObject jsonObject = new JSONObject(json);
                    String code = jsonObject.optString("code", "");
                    // A reply whose code is not the string "0", including one with no code, leaves
                    // the cache and showVote unchanged.
                    if (!"0".equals(code)) {
                        return;
                    }
                    // A missing isShow counts as 0 and hides votes.
                    VoteCounter.this.showVote = jsonObject.optInt("isShow", 0) != 0;
                    VoteHelper.saveVotes(jsonObject, VoteCounter.this.bookId);
                    VoteHelper.flushVotes();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    };

    /**
     * Builds a one-entry JSON object that maps the chapter id to "1" for a vote or "-1" for a
     * withdrawn vote, e.g. chapter 12 voted gives {"12":"1"}, and sends it as a single vote.
     */
    private void saveVoteState(int cardId, boolean isVote) {
        StringBuilder json = new StringBuilder();
        json.append("{\"");
        json.append(cardId);
        json.append("\":");
        json.append("\"");
        json.append(isVote ? "1" : "-1");
        json.append("\"");
        json.append("}");
        VoteHelper.sendVote(this.bookId, json.toString(), VoteSubmitter.TYPE_SINGLE);
    }

    public JNIChapterPatchItem getVoteItem(int cardId) {
        if (!showVote) {
            return null;
        }
        JNIChapterPatchItem item = null;
        try {
            RecordInfo record = VoteCacheManager.getRecord(this.bookId, String.valueOf(cardId));
            if (record == null) {
                return null;
            }
            // A record whose pageEnd is 0 yields no item.
            if (record.pageEnd == 0) {
                return null;
            }
            // Formats the count: 0 or below gives an empty label, and below 10000 gives the plain
            // number, e.g. 9876. Up to 9989999 it gives whole ten-thousands with W+, e.g. 123456
            // gives 12W+, and larger counts are capped at 999W+.
            String status = "";
            if (record.status > 0) {
                if (record.status < 10000) {
                    status = status + record.status;
                } else {
                    if (record.status < 9990000) {
                        status = (record.status / 10000) + "W+";
                    } else {
                        status = 999 + "W+";
                    }
                }
            }

            // Seconds since the record's timestamp; when they exceed pageStart the counts are
            // fetched again from offset 0, while the cached record is still used for this item.
            long now = System.currentTimeMillis();
            long sub = ((now - record.timestamp) / 1000);
            if (sub > record.pageStart) {
                requestVoteCount(cardId, 0);
            }

            item = VoteHelper.buildPatchItem(status, record.synced);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return item;
    }

    /**
     * Fetches only when the chapter changes and the cache has no state for it, so revisiting a
     * cached chapter sends nothing.
     */
    public void setCurrentChapter(int cardId) {
        if (this.currentChapter != cardId) {
            this.currentChapter = cardId;
            if (!VoteCacheManager.hasState(bookId, cardId)) {
                requestVoteCount(cardId, -2);
            }
        }
    }

    /** Drops the vote count request in flight, if any. */
    public void cancel() {
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
            this.httpRequest = null;
        }
    }

    /**
     * Starts the page two chapters before the given one, clamped at 0, and asks for at least
     * chapter 1; e.g. chapter 5 gives offset 3, and chapter 0 gives chapter 1 at offset 0.
     */
    public void loadVoteCount(int cardId) {
        int offset = Math.max(0, cardId - 2);
        requestVoteCount(Math.max(1, cardId), offset);
    }

    public void requestVoteCount(int cardId, int offset) {
        if (!this.showVote) {
            return;
        }
        if (TextUtils.isEmpty(this.bookId)) {
            return;
        }
        // Cancels the earlier request before replacing it, so only the newest request is held.
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
        }
        this.httpRequest = new CacheHttpClient();
        this.httpRequest.setOnHttpEventListener(this.listener);
        this.httpRequest.get2(buildCountUrl(String.valueOf(cardId), PAGE_SIZE, offset));
    }

    /**
     * Does nothing when the chapter has no cached record. The synced flag marks the local vote: an
     * unvoted chapter gains one and becomes voted, and a voted one loses one but never drops below
     * 0.
     */
    public void toggleVote(int cardId) {
        RecordInfo record = VoteCacheManager.getRecord(this.bookId, String.valueOf(cardId));
        if (record == null) {
            return;
        }
        boolean isVote = !record.synced;
        if (isVote) {
            record.status += 1;
            record.synced = true;
        } else {
            record.status -= 1;
            record.synced = false;
        }
        if (record.status < 0) {
            record.status = 0;
        }
        // The cache is cleared before the changed record is put back, and the change is sent to
        // the server afterwards.
        VoteCacheManager.clear();
        VoteCacheManager.updateRecord(record);
        saveVoteState(cardId, isVote);
    }
}
