/*
 * Holds a reward push parsed by fastjson: receiving user, medal image and name, title, count and
 * url as strings, plus time as a long.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class PushStuRewardData {

    @JSONField(name = "receiveUsr")
    public String receiveUsr;

    @JSONField(name = "medalImage")
    public String medalImage;

    @JSONField(name = "title")
    public String title;

    @JSONField(name = "medalName")
    public String medalName;

    @JSONField(name = "count")
    public String count;

    @JSONField(name = "url")
    public String url;

    @JSONField(name = "time")
    public long time;
}
