/*
 * Start and end of a push's validity window, read as longs from start_time and end_time.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReadPlanExpire {

    @JSONField(name = "start_time")
    public long start_time;

    @JSONField(name = "end_time")
    public long end_time;
}
