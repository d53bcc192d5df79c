package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

/** The play right stored for one audio chapter: where to fetch it and the token to play it with. */
public class AlbumAssetBean {
    public int mAlbumId;
    public int mAudioId;
    public int mType;
    public String mUrl;
    public String mToken;
    public String mTokenType;
    public String mVipCode;
    public int mQuality;
    public int mStatus;
    public int mDrmStatus;

    /** An asset can be played only with its chapter and its token known. */
    public boolean isValid() {
        return mAlbumId > 0 && mAudioId > 0 && !TextUtils.isEmpty(mToken);
    }
}
