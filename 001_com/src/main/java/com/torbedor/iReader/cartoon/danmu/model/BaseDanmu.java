/*
 * Data holder for one danmu as exchanged in JSON, where fastjson maps each public field to a wire
 * key that sometimes differs from the Java field name, as with page, busyId and boxId.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import com.alibaba.fastjson.annotation.JSONField;

class BaseDanmu {
    /**
     * These are the values stored in type; Danmu.isShowUserPhoto shows a user photo only for
     * TYPE_AUTHOR and TYPE_OFFICAL.
     */
    public static final int TYPE_OFFICAL = 2;
    public static final int TYPE_AUTHOR = 1;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MINE = 3;
    public static final String AUTHOR = "「作者」";

    @JSONField(name = "usr")
    public String usr;//用户ID

    @JSONField(name = "avatar")
    public String avatar;//用户头像

    @JSONField(name = "userNick")
    public String userNick;//用户昵称

    @JSONField(name = "arc")
    public int arc;//用户等级

    @JSONField(name = "type")
    public int type;//弹幕类型 0普通用户,1作者发言 2官方发言


    @JSONField(name = "bookId")
    public String bookId;


    @JSONField(name = "chapterId")
    public String chapterId;


    @JSONField(name = "page")
    public String bookPage;

    @JSONField(name = "content")
    public String content;//弹幕内容

    @JSONField(name = "posx")
    public float percentX;//屏幕百分比位置x
    @JSONField(name = "posy")
    public float percentY;//屏幕百分比位置y

    @JSONField(name = "busyId")
    public String bulletId;//弹幕id

    @JSONField(name = "boxId")
    public String bubbleId;//气泡id
}
