/*
 * Handles the HTTP reply to the token-only request that handleError sends after a playback error.
 * Event 0 shows a failure toast. Event 5 parses the JSON reply, stores the VIP code, and then does
 * one of two things. With a token, it posts a runnable that saves the token and resumes play.
 * Otherwise it builds message 412 for the manager's handler, which opens the DRM dialog, or
 * cancels playback when the fee manager does not report the book as active. Other events are
 * ignored.
 */
package com.torbedor.iReader.voice.media;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;

class TokenResponseListener implements HttpEventListener {
    final VoicePlayManager manager;
    final String playKey;
    /**
     * Quality the token was requested for; SaveTokenRunnable stores it with the asset.
     */
    final int quality;

    public TokenResponseListener(VoicePlayManager manager, String playKey, int quality) {
        this.manager = manager;
        this.playKey = playKey;
        this.quality = quality;
    }

    @Override
    public void onHttpEvent(HttpChannel task, int eventType, Object data) {
        switch (eventType) {
            case 0:
                APP.showToast(R.string.drm_alubum_requst_token_fail);
                break;
            case 5:
                // The key is recorded before parsing, so if this chapter fails again handleError
                // finds a matching lastPlayKey, reports, and gives up instead of requesting
                // another token.
                VoicePlayManager.setLastPlayKey(manager, playKey);

                int code = 0;
                String msg = "";
                String token = "";
                String phoneTokenType = "";
                int vipStatus = 0;
                // A parse failure is only logged: code stays 0 and token stays empty, which leads
                // to the failure branch below.
                try {
                    JSONObject jsonObject = new JSONObject((String) data);
                    code = jsonObject.optInt("code");
                    msg = jsonObject.optString("msg");
                    JSONObject body = jsonObject.optJSONObject("body");
                    if (body != null) {
                        vipStatus = body.optInt("vipStatus");
                        VoicePlayManager.setVipCode(manager, body.optString("vipCode"));
                        token = body.optString("token");
                        phoneTokenType = body.optString("type");
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }

                // Success needs both code 0 and a non-empty token; any other combination is
                // handled as a DRM failure.
                if (code == 0 && !TextUtils.isEmpty(token)) {
                    VoicePlayManager.getHandler(manager).post(new TokenResponseListener$SaveTokenRunnable(this, token, phoneTokenType));
                } else {
                    // The ids come from the manager's current chapter when the reply arrives, not
                    // from playKey.
                    DrmResultInfo info = new DrmResultInfo(code, msg, VoicePlayManager.getBookId(manager),
                            VoicePlayManager.getChapterId(manager), vipStatus);
                    Message message = Message.obtain();
                    // 412 is the what value DrmMessageHandler checks; arg1 and arg2 carry the book
                    // and chapter ids.
                    message.what = 412;
                    message.arg1 = info.bookId;
                    message.arg2 = info.chapterId;

                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_TOKEN_INVALID_MSG", info.msg);
                    // Code 50000 sets the un-login flag, which makes DrmMessageHandler label the
                    // positive button as login.
                    bundle.putBoolean("KEY_TOKEN_UN_LOGIN", code == 50000);
                    bundle.putInt("KEY_DRM_STATUS", info.mStatus);
                    message.setData(bundle);
                    // When VoiceFeeManager does not mark the book active, playback is cancelled instead
                    // of showing the DRM dialog.
                    if (!VoiceFeeManager.getInstance().isActiveChapter(VoicePlayManager.getBookId(manager))) {
                        VoicePlayManager.getHandler(manager).post(new TokenResponseListener$CancelPlaybackRunnable(this));
                    } else {
                        VoicePlayManager.getHandler(manager).sendMessage(message);
                    }
                }

                break;
            default:
                break;
        }
    }
}
