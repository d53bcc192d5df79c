/*
 * Album entry of the cloud shelf, mapped by fastjson. Its overriding getters adapt the fields to
 * CloudShelfItem and are marked serialize = false, so they add no keys to the JSON output.
 */
package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;

import app.core.CloudShelfItem;

public class Album extends CloudShelfItem {
    @JSONField(name = "id")
    public int id;
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "type")
    public int type;
    @JSONField(name = "author")
    public String author;
    @JSONField(name = "assetsTime")
    public long assetsTime;
    @JSONField(name = "mPinYin")
    public String mPinYin;

    @JSONField(serialize = false)
    @Override
    public String getBookName() {
        return name;
    }

    @JSONField(serialize = false)
    @Override
    public long getTime() {
        // The stored value is scaled by 1000, e.g. assetsTime 1600000000 gives 1600000000000.
        return assetsTime * 1000L;
    }

    @Override
    @JSONField(serialize = false)
    public String getBookId() {
        return String.valueOf(id);
    }

    @Override
    @JSONField(serialize = false)
    public String getPinYin() {
        // Pinyin is computed from name once and cached in mPinYin, which is also a serialized
        // field.
        if( TextUtils.isEmpty(mPinYin) ) {
            mPinYin = core.getPinYinStr(name);
        }

        // Never returns null: an empty conversion result is stored as "".
        if( TextUtils.isEmpty(mPinYin) ) {
            mPinYin = "";
        }

        return mPinYin;
    }
}
