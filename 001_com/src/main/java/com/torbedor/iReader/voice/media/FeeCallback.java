/*
 * Turns the result of a fee or download request for one chapter into playback on the shared
 * VoicePlayManager. Each download callback checks the result's book id and first chapter id
 * against this chapter, so results for other chapters are ignored. On success it stores the token,
 * media URL, quality and bought flag on the chapter. It then plays a local file if one exists and
 * otherwise the URL, unless the manager is paused, in which case it cancels. handleFeeResult
 * records the played status and, for reason 7 with status 3, switches to a preview stream or
 * cancels free play.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import app.core.DownloadResult;
import app.core.FeeHandler;
import app.core.StringUtil;

class FeeCallback extends FeeHandler {
    /**
     * Request reason passed in by the manager; handleFeeResult only acts on a preview or free play
     * when it is 7.
     */
    private final int reason;
    /**
     * Start position as a fraction of the full chapter, handed to the player on success.
     */
    private final float position;
    /**
     * Package-private so FeeCallback$CancelPlaybackRunnable can read the ids of this chapter.
     */
    final ChapterBean chapter;
    final VoicePlayManager manager;

    public FeeCallback(VoicePlayManager manager, ChapterBean chapter, int handleCode, float percent) {
        this.manager = manager;
        this.chapter = chapter;
        reason = handleCode;
        position = percent;
    }

    @Override
    public void onActionFailed(DownloadResult result) {
        // Ignored when either book or first chapter differs. Only a match on both reports the
        // error.
        if (result.bookId != chapter.mBookId
                || result.getFirstChapterId() != chapter.mChapterId) {
            return;
        }
        VoicePlayManager.onPlayError(manager, chapter.mBookId, chapter.mChapterId, result.exception);
    }

    @Override
    public void onActionSuccess(DownloadResult result) {
        if (result != null) {
            // Token type and VIP code are stored on the manager from any non-null result, before
            // the id check below, so a result for another chapter still updates them.
            VoicePlayManager.setTokenType(manager, result.tokenType);
            VoicePlayManager.setVipCode(manager, result.vipCode);
        }

        if (chapter.mBookId == result.bookId && chapter.mChapterId == result.getFirstChapterId()) {
            chapter.mToken = result.feeExtra;
            chapter.mMediaUrl = result.downloadUrl;
            chapter.isBuy = 1;
            chapter.mQuality = result.quality;
            VoicePlayManager.setQuality(manager, result.quality);
            // A pause made while the fee request was running wins: the token and URL are already
            // kept on the chapter, but playback is cancelled instead of started.
            if (VoicePlayManager.isPaused(manager)) {
                VoicePlayManager.cancelPlayback(manager, result.bookId, result.getFirstChapterId());
                return;
            }

            manager.notifyFeeLoadFinish(chapter);
            // In player mode 1 with fee status 3, the URL is resumed only when the player reports
            // state 3 and is otherwise stopped; every other case plays the local file first, then
            // the URL.
            if (manager.player.getPlayMode() == 1 && result.feeStatus == 3) {
                if (manager.player.getPlayerState() == 3) {
                    manager.player.play(chapter.mMediaUrl, chapter.mToken, position);
                } else {
                    manager.player.stop();
                }

            } else {
                // When the chapter file exists, its token is saved as an asset keyed by the
                // manager's current book and chapter ids, which is the asset loadPlayUrl queries,
                // so a later play can skip the fee request.
                if (FILE.isExist(chapter.mFilePath)) {
                    AlbumAssetBean album = new AlbumAssetBean();
                    album.mAlbumId = VoicePlayManager.getBookId(manager);
                    album.mAudioId = VoicePlayManager.getChapterId(manager);
                    album.mToken = chapter.mToken;
                    album.mTokenType = VoicePlayManager.getTokenType(manager);
                    VoiceDownloadManager.getInstance().getOperations(VoicePlayManager.getBookType(manager)).saveAsset(album);
                    manager.player.play(chapter.mFilePath, chapter.mToken, position);
                } else {
                    manager.player.play(chapter.mMediaUrl, chapter.mToken, position, 0, false);
                    manager.player.setPlayFromCache(result.fromCache);
                }
            }
        }
    }

    @Override
    public void onActionCancel(DownloadResult result) {
        // Cancel is passed on only for this chapter and only while the player is not in state 3,
        // so a stream that is already playing is left alone.
        if (chapter.mBookId == result.bookId
                && chapter.mChapterId == result.getFirstChapterId()
                && manager.player.getPlayerState() != 3) {
            VoicePlayManager.cancelPlayback(manager, result.bookId, result.getFirstChapterId());
        }
    }

    @Override
    public boolean handleFeeResult(ClubFeeBean feeBean) {
        // The manager has moved on to another chapter, so the result is stale: it returns true
        // without recording anything or touching playback.
        if (VoicePlayManager.getBookId(manager) != chapter.mBookId
                || VoicePlayManager.getChapterId(manager) != chapter.mChapterId) {
            return true;
        }

        // Every status except 3 is recorded; recordPlayed keys status 1 by account name and the
        // other statuses by ids only.
        if (3 != feeBean.mStatus) {
            VoicePlayManager.recordPlayed(manager, chapter.mBookId, chapter.mChapterId, feeBean.mStatus);
        }

        if (reason == 7
                && feeBean.mStatus == 3) {
            chapter.isPreview = "Y".equals(feeBean.isPreview);
            if (chapter.isPreview && !StringUtil.isNullOrEmpty(feeBean.preAudioUrl)) {
                chapter.preAudioUrl = feeBean.preAudioUrl;
                chapter.preAudioDuration = feeBean.preAudioDuration;
                chapter.mDuration = feeBean.audioDuration;// 更新时长
                // Maps the position on the full duration to a position inside the preview: percent
                // 0.1 of duration 600 with preview length 120 gives 0.1*600/120 = 0.5.
                float p = (chapter.percent * chapter.mDuration) / feeBean.preAudioDuration;
                // At or past the end of the preview, where the float threshold absorbs rounding,
                // the guide asset plays and playback is cancelled, and the method returns false.
                if (p >= 0.99999f) {
                    manager.player.playFromAsset("asset://voice_guide", true);
                    if (chapter != null) {
                        VoicePlayManager.cancelPlayback(manager, chapter.mBookId, chapter.mChapterId);
                    }
                    return false;
                } else {
                    manager.player.playStreaming(feeBean.preAudioUrl, p);
                }

                return true;
            }

            // Free play with no usable preview URL is cancelled through the manager's main-looper
            // handler rather than inline.
            if (chapter.playFree) {
                VoicePlayManager.getHandler(manager).post(new FeeCallback$CancelPlaybackRunnable(this));
                return true;
            }
        }

        // False for every case not handled above, including any reason other than 7 and any status
        // other than 3.
        return false;
    }

}
