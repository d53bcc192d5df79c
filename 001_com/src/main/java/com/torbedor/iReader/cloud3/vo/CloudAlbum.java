/*
 * Serializable cloud album whose identity is its id alone. equals and hashCode compare only id, so
 * two instances with the same id but different other fields count as one in hash-based
 * collections. Both pinyin forms of the name are computed on first use and cached.
 */
package com.torbedor.iReader.cloud3.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.io.Serializable;

import app.core.CloudShelfItem;

public class CloudAlbum extends CloudShelfItem implements Serializable {
    public int id;
    public String name;
    public String author;
    public int type;
    public String cover;
    public int flagAsset;
    public int flagDel;
    public long downloadTime; //下载时间
    public String pinYin;
    private String pinYInAll;
    public String player;

    @JSONField(serialize = false)
    @Override
    public String getBookName() {
        return name;
    }

    @Override
    @JSONField(serialize = false)
    public String getBookId() {
        return String.valueOf(id);
    }

    @JSONField(serialize = false)
    @Override
    public String getPinYin() {
        // A null or empty value is recomputed from getBookName on each call until a non-empty
        // value is cached.
        if (pinYin == null || pinYin.equals("")) {
            pinYin = core.getPinYinStr(getBookName());
        }
        return pinYin;
    }

    @JSONField(serialize = false)
    public String getPinYinALL() {
        // A failure in SearchLocalBookUtil is swallowed, and the previous value, possibly null, is
        // returned.
        try {
            if (pinYInAll == null || pinYInAll.equals("")) {
                pinYInAll = SearchLocalBookUtil.getPinYin(getBookName());
            }
        } catch (Exception e) {
        }
        return pinYInAll;
    }

    /**
     * Presetting a non-empty value makes getPinYinALL skip its computation.
     */
    public void setPinYinAll(String pinYInAll) {
        this.pinYInAll = pinYInAll;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the classes are compared with getClass, a subclass instance never equals a
        // CloudAlbum.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CloudAlbum album = (CloudAlbum) o;

        return id == album.id;
    }
}
