/*
 * Middle layer of a reading-plan push: a push id, a type to match against the TYPE_ constants, and
 * the dialog data.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReadPlanBody {

    /**
     * 规定阅读计划
     */
    public static final int TYPE_PLANING = 1;

    /**
     * 完成阅读计划
     */
    public static final int TYPE_FINISH = 2;

    @JSONField(name = "push_id")
    public int push_id;

    @JSONField(name = "type")
    public int type;

    @JSONField(name = "data")
    public ReadPlanData data;
}
