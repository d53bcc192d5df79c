/*
 * Holds a notification payload parsed by fastjson: receiving user, job id, integral, title,
 * subtitle and jump URL, all as strings.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class AccumulatePointDialogNocket {

    @JSONField(name = "receiveUsr")
    public String receiveUsr;

    @JSONField(name = "jobId")
    public String jobId;

    @JSONField(name = "integral")
    public String integral;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "subTitle")
    public String subTitle;

    @JSONField(name = "jumpUrl")
    public String jumpUrl;
}
