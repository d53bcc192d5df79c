/*
 * Content of one reading-plan push, filled by fastjson and read by ReadPlanDialog for its texts,
 * cover, link and receiver check.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

import app.core.StringUtil;

public class ReadPlanData {

    @JSONField(name = "receiveUsr")
    public String receiveUsr;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "desc")
    public String desc;

    @JSONField(name = "classId")
    public String classId;

    @JSONField(name = "className")
    public String className;

    @JSONField(name = "bookId")
    public String bookId;

    @JSONField(name = "bookName")
    public String bookName;

    @JSONField(name = "tName")
    public String tName;

    @JSONField(name = "tUsr")
    public String tUsr;

    @JSONField(name = "readTimes")
    public long readTimes;

    /**
     * The JSON key is spelled "cylce" while the field is cycle; the annotation, not the field
     * name, decides which key is read.
     */
    @JSONField(name = "cylce")
    public String cycle;

    /**
     * Read from the "cylceTime" key, following the same annotation rule.
     */
    @JSONField(name = "cylceTime")
    public String cycleTime;

    @JSONField(name = "button")
    public String button;

    @JSONField(name = "url")
    public String url;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "bookLevel")
    public String bookLevel;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ReadPlanData)) {
            return false;
        }
        ReadPlanData pd = (ReadPlanData) obj;
        return StringUtil.isEqual(url, pd.url);
    }
}
