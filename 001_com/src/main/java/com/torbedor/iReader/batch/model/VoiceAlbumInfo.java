/*
 * Describes one downloaded audio album as a single DownloadData entry, with fields filled by
 * fastjson from the JSON keys named in @JSONField. The whole album is one item: its book id is the
 * album id, its chapter id is always 0, and matching by book id ignores the chapter.
 */
package com.torbedor.iReader.batch.model;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;

import app.core.StringUtil;

public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> implements Comparable<VoiceAlbumInfo> {
    public int count;
    @JSONField(name = "id")
    public int mVoiceAlbumId; //书本id
    @JSONField(name = "name")
    public String mAlbumName; //专辑名字
    @JSONField(name = "programName")
    public String mProgramName; //节目名字
    @JSONField(name = "issues")
    public String mTotalPrograms; //总集数

    public long timeStamp;
    public long storageSpace;

    @JSONField(name = "speakerName")
    public String mPlayer; //演播者

    @JSONField(name = "speakerDesc")
    public String mSpeakerDesc;

    @JSONField(name = "author")
    public String mAuthor; //作者

    public String mAlbumType; //专辑type

    /**
     * Falls back from the speaker description to the author, then to an empty string.
     */
    public String getAlbumSpeakerDesc() {
        if (!StringUtil.isEmpty(mSpeakerDesc)) {
            return mSpeakerDesc;
        } else if (!StringUtil.isNullOrEmpty(mAuthor)) {
            return mAuthor;
        }
        return "";
    }

    /**
     * 封面图
     */
    @JSONField(name = "cover")
    public String mPicUrl;

    @JSONField(name = "coverSquare")
    public String mCoverPic;

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return mProgramName;
    }

    /**
     * Builds a label from author and speaker. It joins both when both are present, drops a missing
     * part, and returns an empty string when both are empty.
     */
    public String getTingAuthor() {
        if (!StringUtil.isEmpty(mAuthor) && !StringUtil.isNullOrEmpty(mPlayer)) {
            return "作者：" + mAuthor + "  演播：" + mPlayer;
        } else if (!StringUtil.isNullOrEmpty(mAuthor)) {
            return "作者：" + mAuthor;
        } else if (!StringUtil.isNullOrEmpty(mPlayer)) {
            return "演播：" + mPlayer;
        }
        return "";
    }

    @JSONField(name = "buyInfo")
    public String mBuyInfo;

    @Override
    public int getType() {
        // A set mAlbumType must be numeric, or Integer.parseInt throws NumberFormatException.
        return StringUtil.isNullOrEmpty(mAlbumType) ? 0 : Integer.parseInt(mAlbumType);
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo voiceAlbumInfo) {
        return (voiceAlbumInfo != null && voiceAlbumInfo.mVoiceAlbumId == mVoiceAlbumId);
    }

    /**
     * Orders albums by timeStamp, newest first. With this album at 5 and the other at 9 the result
     * is 1, so the other album sorts ahead.
     */
    @Override
    public int compareTo(@NonNull VoiceAlbumInfo voiceAlbumInfo) {
        long curDownloadTime = voiceAlbumInfo.timeStamp;
        if (curDownloadTime > timeStamp) {
            return 1;
        } else if (curDownloadTime == timeStamp) {
            return 0;
        }
        return -1;
    }

    /**
     * chapterId is ignored, and a null or empty bookId never matches.
     */
    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return !StringUtil.isNullOrEmpty(bookId) && bookId.equals(String.valueOf(mVoiceAlbumId));
    }
}
