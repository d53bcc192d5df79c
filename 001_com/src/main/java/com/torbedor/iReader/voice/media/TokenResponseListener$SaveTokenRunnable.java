/*
 * Applies a freshly fetched play token on the handler thread, but only if the manager still holds
 * the chapter the request was made for. It saves the token, token type, quality and VIP code as an
 * asset for that chapter. It then stores the type on the manager and the token on the current
 * chapter, and replays from the stored position.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

class TokenResponseListener$SaveTokenRunnable implements Runnable {
    private final String token;
    private final String tokenType;
    private final TokenResponseListener listener;

    public TokenResponseListener$SaveTokenRunnable(TokenResponseListener listener, String token, String phoneTokenType) {
        this.listener = listener;
        this.token = token;
        tokenType = phoneTokenType;
    }

    @Override
    public void run() {
        // The key is rebuilt from the current ids in the form handleError uses: book 12 and
        // chapter 5 give "12_5_play"; any other chapter skips everything.
        if (listener.playKey.equals(VoicePlayManager.getBookId(listener.manager) + "_"
                + VoicePlayManager.getChapterId(listener.manager) + "_play")) {
            AlbumAssetBean bean = new AlbumAssetBean();
            bean.mAlbumId = VoicePlayManager.getBookId(listener.manager);
            bean.mAudioId = VoicePlayManager.getChapterId(listener.manager);
            bean.mToken = token;
            bean.mTokenType = tokenType;
            bean.mQuality = listener.quality;
            bean.mVipCode = VoicePlayManager.getVipCode(listener.manager);

            VoiceDownloadManager.getInstance().getOperations(VoicePlayManager.getBookType(listener.manager)).saveAsset(bean);
            VoicePlayManager.setTokenType(listener.manager, tokenType);
            listener.manager.currentChapter.mToken = token;
            VoicePlayManager.resumeWithSeek(listener.manager);
        }
    }
}
