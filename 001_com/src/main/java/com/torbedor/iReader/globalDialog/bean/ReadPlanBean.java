/*
 * Top level of a reading-plan push as fastjson maps it: validity window, body, and action string.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * PUSH数据结构
 */
public class ReadPlanBean {

    @JSONField(name = "expire")
    public ReadPlanExpire expire;

    @JSONField(name = "body")
    public ReadPlanBody body;

    @JSONField(name = "action")
    public String action;
}
