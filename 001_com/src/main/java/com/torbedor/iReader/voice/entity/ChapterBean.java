/*
 * Holds one audio chapter as read from and written to JSON through fastjson, along with its
 * playback position, download state and access flags. JSON keys such as programId and
 * programDuration fill the m-prefixed fields. Fields marked serialize = false are read in but left
 * out when the bean is written back. The DownloadData contract is met by the overridden getters,
 * the asset and download-state setters and the checkEquals overloads, which all identify a chapter
 * by its book id and chapter id. bean2Bundle copies the playback subset into an Android Bundle.
 */
package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

import app.core.StringUtil;

public class ChapterBean extends DownloadData<ChapterBean> implements Serializable {

    /**
     * Incoming programId, programName, programDuration, programSize and quality keys are mapped
     * onto these fields by the JSONField names.
     */
    @JSONField(name = "programId")
    public int mChapterId;
    public int mBookId;//书籍的id

    @JSONField(name = "programName")
    public String mChapterName;
    public String mBookName;
    public String mToken;
    public int mType;
    @JSONField(name = "programDuration")
    public int mDuration;  // 总时长
    public int mPosition;  // 播放到第几秒
    public String mMediaUrl;
    public int mBufferingProgress;  //下载额进度,0%到100%
    public int mProgress; //获取播放进度的。
    public String mFilePath; //本地文件路径

    @JSONField(name = "programSize")
    public String mSize;

    /**
     * These three 0/1 flags combine as the rules below describe. isAsset and isMaterialVipFree
     * read them, and setAsset writes only isBuy.
     */
    public int isFree; // 是否开通推荐包月 ,1 是 0 否
    public int isBuy;  // 是否购买 1是 0 否
    public int isVipFree; // 是否为会员免费章节 1 是

    // isFree=0，isBuy=0，isVipFree=1 -> 会员才能播，会员有打标
    // isFree=0，isBuy=0，isVipFree=0 -> 会员也不能播，会员有打标
    // isFree=1 -> 开通【推荐包月】规则 只要没购买，既不能使用订购也不能使用【单课券】，会员有打标
    // isBuy=1  -> 既不能用【单课券】，又不能用会员。自己订购才能播，会员有打标，开通推荐包月也有打标

    //----  阅读标识---
    @JSONField(serialize = false)
    public boolean isPreview;
    public int isShowVipFree; //0 不显示会员打标标识 1显示

    @JSONField(serialize = false)
    public int mNextId;

    /**
     * 内容位置，格式：章节id_播放位置_总时长
     */
    @JSONField(serialize = false)
    public String getReadPosition() {
        return mChapterId + "_" + mPosition + "_" + mDuration;
    }

    @JSONField(name = "quality")
    public int mQuality;
    /**
     * A null status means the chapter still needs downloading. setDownloaded stores FINISH, and
     * setNeedsDownload clears it back to null.
     */
    public DownloadStatus mStatus;


    public boolean canDownload = false;
    @JSONField(serialize = false)
    public boolean playFree;//是否可以允许试听

    @JSONField(serialize = false)
    public String preAudioUrl; //试播播放地址

    @JSONField(serialize = false)
    public int preAudioDuration;  //试播时长
    @JSONField(serialize = false)
    public int seekBy; //精品书跳转seek 0 不跳转，1 跳转
    @JSONField(serialize = false)
    public boolean checkNet = true;

    @JSONField(serialize = false)
    public float percent;

    /**
     * Copies only eleven fields: book and chapter ids and names, type, position, duration, media
     * URL, token, file path and buffering progress. Access flags, size, quality and status are not
     * copied.
     */
    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", this.mBookId);
        // The bundle carries the book name from mBookName.
        bundle.putString("mBookName", this.mBookName);
        bundle.putInt("mChapterId", this.mChapterId);
        bundle.putString("mChapterName", this.mChapterName);
        bundle.putInt("mType", this.mType);
        bundle.putInt("mPosition", this.mPosition);
        bundle.putInt("mDuration", this.mDuration);
        bundle.putString("mMediaUrl", this.mMediaUrl);
        bundle.putString("mToken", this.mToken);
        bundle.putString("mFilePath", this.mFilePath);
        bundle.putInt("mBufferingProgress", mBufferingProgress);
        return bundle;
    }

    /**
     * Two beans match when both book id and chapter id are equal; null never matches.
     */
    public boolean equals(ChapterBean chapterBean) {
        return chapterBean != null && chapterBean.mBookId == this.mBookId && chapterBean.mChapterId == this.mChapterId;
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    @Override
    public boolean isMaterialVipFree() {
        return isVipFree == 1;
    }

    @Override
    public boolean isAsset() {
        return isBuy == 1 || isFree == 1;
    }

    @Override
    public void setAsset(boolean asset) {
        if (asset) {
            this.isBuy = 1;
        } else {
            this.isBuy = 0;
        }
    }

    @Override
    public void setNeedsDownload() {
        this.mStatus = null;
    }

    /**
     * A bean with no status yet reports false here instead of failing.
     */
    public boolean isDownloaded() {
        return mStatus != null && mStatus.equals(DownloadStatus.FINISH);
    }

    @Override
    public void setDownloaded() {
        this.mStatus = DownloadStatus.FINISH;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getFileSize() {
        return mSize;
    }

    //<editor-fold desc="实现校验函数">
    @Override
    public boolean checkEquals(ChapterBean chapter) {
        return chapter != null && this.mBookId == chapter.mBookId && this.mChapterId == chapter.mChapterId;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // Compares against the decimal string of mBookId. A null or empty id fails, and a padded
        // id such as "012" does not match book 12.
        return !StringUtil.isEmpty(bookId) && bookId.equals(String.valueOf(this.mBookId)) && chapterId == this.mChapterId;
    }

    @Override
    public boolean checkEquals(int bookId, int chapterId) {
        return this.mBookId == bookId && this.mChapterId == chapterId;
    }
    //</editor-fold>
}
