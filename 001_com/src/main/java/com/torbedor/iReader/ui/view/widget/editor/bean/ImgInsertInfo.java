/*
 * Describes an image inserted into the editor: display URL, upload URL, local path, size and
 * circle id. It can be parcelled, and isValid tells whether both URLs are present.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.StringUtil;

/*************************************************************************
 * 描述： 图片插入
 *************************************************************************/

public class ImgInsertInfo implements Parcelable {
    public int         width;
    public int         height;
    public String      showImgurl;// 展示图片地址
    public String      saveImgurl;// 上传图片地址
    public String      mLocalPath; // 本地图片路径
    public String    mCircleId;  //圈子ID
    /**
     * True only when StringUtil.isEmpty reports neither showImgurl nor saveImgurl as empty. Width,
     * height and the local path are not checked.
     */
    public boolean isValid() {
        return !StringUtil.isEmpty(showImgurl) && !StringUtil.isEmpty(saveImgurl);
    }

    public ImgInsertInfo() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parcel order differs from field order: the two URLs come first, then width and height,
        // then local path and circle id. The Parcel constructor must read in this same sequence.
        parcel.writeString(showImgurl);
        parcel.writeString(saveImgurl);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeString(mLocalPath);
        parcel.writeString(mCircleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImgInsertInfo> CREATOR = new Creator<ImgInsertInfo>() {
        public ImgInsertInfo createFromParcel(Parcel in) {
            return new ImgInsertInfo(in);
        }

        public ImgInsertInfo[] newArray(int size) {
            return new ImgInsertInfo[size];
        }
    };

    public ImgInsertInfo(Parcel in) {
        showImgurl = in.readString();
        saveImgurl = in.readString();
        width = in.readInt();
        height = in.readInt();
        mLocalPath = in.readString();
        mCircleId = in.readString();
    }
}
