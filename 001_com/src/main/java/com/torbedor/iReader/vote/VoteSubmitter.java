/*
 * Sends a book's chapter votes to the server as a form POST and updates VoteCacheManager from the
 * outcome; the votes are held as a JSON object string keyed by chapter id. submitVote stores the
 * JSON in votes and posts it. On a reply with success code "0", the listener records the voted
 * keys through cacheVoteKeys; on any other code, and on event 0, it caches the vote items through
 * cacheVoteItems. voteType, TYPE_SINGLE or TYPE_MULTI, decides how the JSON is cached.
 */
package com.torbedor.iReader.vote;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.VoteCacheManager;

public class VoteSubmitter {
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;
    private int voteType;
    private String bookId;
    private String votes;

    public VoteSubmitter(String bookId, int type) {
        this.bookId = bookId;
        this.voteType = type;
    }

    /**
     * Works only for TYPE_SINGLE: clears the whole cache, then saves each chapter id with its vote
     * value, e.g. {"12":"1"} saves key 12 with value 1. A parse failure leaves the cache already
     * cleared and is not logged.
     */
    private void cacheVoteItems() {
        if (TextUtils.isEmpty(this.votes)) {
            return;
        }
        if (this.voteType == 1) {
            VoteCacheManager.clear();
            try {
                JSONObject json = new JSONObject(this.votes);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.optString(key);
                    VoteCacheManager.saveItem(this.bookId, key, value);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * TYPE_SINGLE records only the first key of the JSON, and TYPE_MULTI records every key in one
     * putKeys call; any other type does nothing. Only the multi path logs a parse failure.
     */
    private void cacheVoteKeys() {
        if (TextUtils.isEmpty(this.votes)) {
            return;
        }
        switch (this.voteType) {
            case 1:
                try {
                    JSONObject json = new JSONObject(this.votes);
                    Iterator<String> keys = json.keys();
                    if (keys.hasNext()) {
                        String key = keys.next();
                        VoteCacheManager.putKey(this.bookId, key);
                    }
                } catch (JSONException e) {
                }
                break;
            case 2:
                try {
                    List<String> keysList = new ArrayList<>();
                    JSONObject json = new JSONObject(this.votes);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        keysList.add(keys.next());
                    }
                    VoteCacheManager.putKeys(this.bookId, keysList);
                } catch (JSONException e) {
                    LOG.e(e);
                }
                break;
        }
    }

    /**
     * Appends bid directly after URL_CHAP_VOTE, then the shared app parameters computed from the
     * URL so far.
     */
    private String buildVoteUrl(String bookId) {
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CHAP_VOTE);
        sb.append("bid=");
        sb.append(bookId);
        sb.append(URL.getAppendURLParams(sb.toString(), true));
        return sb.toString();
    }

    private String getPostData() {
        // The form body carries the raw votes JSON and the book id as two fields.
        return "votes=" + this.votes + "&bid=" + this.bookId;
    }

    public static void cacheKeysFrom(VoteSubmitter voteSubmitter) {
        voteSubmitter.cacheVoteKeys();
    }

    public static void cacheItemsFrom(VoteSubmitter voteSubmitter) {
        voteSubmitter.cacheVoteItems();
    }

    /**
     * votes is stored before the book id check, so it is set even when no request is sent.
     */
    public void submitVote(String voteJson) {
        this.votes = voteJson;
        if (TextUtils.isEmpty(this.bookId)) {
            return;
        }
        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(listener);
        httpClient.postBytesIdentity(buildVoteUrl(this.bookId), getPostData().getBytes());
    }

    private HttpEventListener listener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpChannel netRequest, int eventType, Object data) {
            switch (eventType) {
                case 0:
                    cacheItemsFrom(VoteSubmitter.this);
                    break;
                // Event 6 carries the reply as bytes, read as UTF-8 JSON; any code other than "0",
                // including a missing one, takes the same caching path as event 0.
                case 6:
                    try {
                        byte[] bytes = (byte[]) data;
                        String json = new String(bytes, "UTF-8");
                        JSONObject result = new JSONObject(json);
                        String msg = result.optString("msg", "");
                        String code = result.optString("code", "");
                        if ("0".equals(code)) {
                            cacheKeysFrom(VoteSubmitter.this);
                        } else {
                            cacheItemsFrom(VoteSubmitter.this);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    break;
            }
        }
    };
}
