/*
 * Holds one chapter's gift reply and builds the patch item shown for it on a reading page.
 * requestGifts fetches cache-then-network, and both listeners require code "0" and a body, store
 * the parsed reply in response and prefetch its images. getChapterPatchItem starts a request when
 * no author is loaded and pairs the first author with one received gift. setFixedGift marks a gift
 * to show once; while it is pending, cached data is reported unusable and a network reply sends
 * message 411 to the current handler.
 */
package com.torbedor.iReader.chapgift;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;

import java.util.List;

import org.json.JSONObject;

public class ChapGiftManager {

    /**
     * Written by both listeners and read by getChapterPatchItem; it stays null until a parse
     * succeeds.
     */
    private ChapGiftResponse response;
    /**
     * Cleared by the first getChapterPatchItem call that uses fixedGift, so that gift shows on one
     * page only.
     */
    private boolean fixedGiftPending;
    private ChapGiftResponse.ReceivedGift fixedGift;
    private String chapterId = "";

    public ChapGiftManager(String chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * A cached reply needs code "0" and a body object. A successful parse replaces response and
     * prefetches images even when false is returned.
     */
    private PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
        @Override
        public <T> boolean isCacheAvailable(String compressedResponseBody, Object... objects) {
            ChapGiftResponse resp = null;
            try {
                JSONObject json = new JSONObject(compressedResponseBody);
                String code = json.getString("code");
                if (!"0".equals(code)) {
                    return false;
                }
                JSONObject body = json.optJSONObject("body");
                if (body == null) {
                    return false;
                }

                // 解析返回数据
                resp = ChapGiftUtil.parseResponse(compressedResponseBody);
                if (resp != null) {
                    response = resp;
                    ChapGiftUtil.prefetchImages(ChapGiftManager.getChapterId(ChapGiftManager.this),
                            ChapGiftManager.getGiftResponse(ChapGiftManager.this));
                }
            } catch (Throwable throwable) {
                // 解析异常忽略
            }
            // True needs a parsed giftBox and no pending fixed gift. An error before the parse
            // leaves resp null, so the result is false.
            return !ChapGiftManager.isFixedGiftPending(ChapGiftManager.this) && resp != null && resp.body != null && resp.body.giftBox != null;
        }
    };

    /**
     * Only message 5 is handled, with obj as the reply text. It gets the same checks as the cache
     * path and also starts the background copy.
     */
    private PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int msgID, Object obj, Object... objects) {
            if (msgID == 5) {
                // 网络数据回调
                if (obj == null) return;
                try {
                    JSONObject json = new JSONObject((String) obj);
                    String code = json.getString("code");
                    if (!"0".equals(code)) {
                        return;
                    }
                    JSONObject body = json.optJSONObject("body");
                    if (body == null) {
                        return;
                    }

                    response = ChapGiftUtil.parseResponse(String.valueOf(obj));
                    ChapGiftUtil.prefetchImages(ChapGiftManager.getChapterId(ChapGiftManager.this),
                            ChapGiftManager.getGiftResponse(ChapGiftManager.this));
                    ChapGiftUtil.ensureGiftBackgrounds();

                    // Message 411 goes out after the new data is stored; the flag stays set until
                    // getChapterPatchItem uses the gift.
                    if (ChapGiftManager.isFixedGiftPending(ChapGiftManager.this)) {
                        APP.getCurrHandler().sendEmptyMessage(411);
                    }
                } catch (Exception e) {
                    LOG.E("chapGift", e.toString());
                }
            }
        }
    };

    /**
     * Requests unless nothing is pending and response already holds an author. For example,
     * pending=false with two authors loaded returns at once, while pending=true always requests.
     */
    public void setFixedGift(boolean fixedGiftPending, ChapGiftResponse.ReceivedGift fixedGift) {
        this.fixedGiftPending = fixedGiftPending;
        this.fixedGift = fixedGift;
        if (!fixedGiftPending) {
            List<ChapGiftResponse.AuthorInfo> authors;
            if (response != null && response.body != null && response.body.giftBox != null
                    && ((authors = response.body.giftBox.authorInfo) != null && !authors.isEmpty())) {
                return;
            }
        }
        requestGifts();
    }

    /**
     * Any giftSwitch value other than 1, such as 0, counts as off.
     */
    public boolean isGiftSwitchOn() {
        return response != null && response.body != null && response.body.giftBox != null && response.body.giftBox.giftSwitch == 1;
    }

    /**
     * Returns null for effect mode 3, for screen direction 1 in two-page mode, when no author is
     * loaded, when the switch is off, or on any logged error.
     */
    public JNIChapterPatchItem getChapterPatchItem(int pageIndex) {
        if (ConfigMgr.getInstance()
                .getReadConfig()
                .mBookEffectMode == 3)
            return null;

        // 横竖屏
        int direct = ConfigMgr
                .getInstance()
                .getReadConfig().mScreenDirection == 1 ? 1 : 0;
        // 是否双页
        boolean twopage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        if (direct != 0 && twopage) {
            return null;
        }

        try {
            if (response == null || response.body == null || response.body.giftBox.authorInfo == null || response.body.giftBox.authorInfo.isEmpty()) {
                // The check repeats because the listeners write response. If it is still empty,
                // this call gives null and a later one can succeed.
                requestGifts();
                if (response == null || response.body == null || response.body.giftBox.authorInfo == null || response.body.giftBox.authorInfo.isEmpty()) {
                    return null;
                }
            }
            if (!isGiftSwitchOn()) return null;

            ChapGiftResponse.AuthorInfo a = response.body.giftBox.authorInfo.get(0); // 只取第一个作者
            ChapGiftResponse.ReceivedGift g = null;
            List<ChapGiftResponse.ReceivedGift> gifts = response.body.receivedGift;
            if (gifts != null && !gifts.isEmpty()) {
                // The fixed gift is used only when the received list is non-empty, and only once,
                // because the flag is cleared here.
                if (fixedGiftPending && fixedGift != null) {
                    g = fixedGift;
                    fixedGiftPending = false;
                } else {
                    // For example, with 3 gifts page 7 takes index 1 and page 9 takes index 0.
                    // With no gifts, g stays null and the gift-free template is used.
                    g = gifts.get(pageIndex % gifts.size());
                }
            }

            ChapGiftParams p = new ChapGiftParams(
                    response.body.giftBox.sendGiftTitle,
                    a,
                    g
            );
            return ChapGiftUtil.buildPatchItem(chapterId, p);
        } catch (Throwable t) {
            LOG.E("chapGift", t.toString());
        }
        return null;
    }

    /**
     * Sends the request with both listeners; the chapter id becomes the bookId parameter.
     */
    public void requestGifts() {
        if (!TextUtils.isEmpty(chapterId)) {
            String url = ChapGiftUtil.buildChapGiftUrl(URL.URL_CHAP_GIFT, chapterId);
            PluginRely.getUrlString(
                    CacheHttpClient.CacheStrategy.CACHE_THEN_NET.getRequstType(),
                    url,
                    httpListener,
                    cacheListener);
        }
    }

    /**
     * These static accessors let the anonymous listeners reach instance state; setGiftResponse
     * returns the value it assigned.
     */
    public static boolean isFixedGiftPending(ChapGiftManager gifter) {
        return gifter.fixedGiftPending;
    }

    public static String getChapterId(ChapGiftManager gifter) {
        return gifter.chapterId;
    }

    public static ChapGiftResponse setGiftResponse(ChapGiftManager gifter, ChapGiftResponse giftResponse) {
        return gifter.response = giftResponse;
    }

    public static ChapGiftResponse getGiftResponse(ChapGiftManager gifter) {
        return gifter.response;
    }
}
