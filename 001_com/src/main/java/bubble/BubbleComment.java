/*
 * Data record for one bubble bullet comment, filled by fastjson through the JSONField names.
 * Several names differ from the field names: busyId maps to bulletId, boxId to bubbleId, page to
 * bookPage, and posx/posy to percentX/percentY. The type field is matched against the TYPE
 * constants. Position is stored as a percentage of the page, not in pixels, so it must be scaled
 * to the view size when drawn.
 */
package bubble;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 泡泡弹幕评论
 */
public class BubbleComment {

    /** 普通弹幕 */
    public static final int TYPE_NORMAL = 0;
    /** 作者的弹幕 */
    public static final int TYPE_AUTHOR = 1;
    /** 官方弹幕 */
    public static final int TYPE_OFFICAL = 2;
    /** 我的弹幕 */
    public static final int TYPE_MINE = 3;

    /** 作者标识 */
    public static final String AUTHOR = "「作者」";


    /**
     * 弹幕id
     */
    @JSONField(name = "busyId")
    public String bulletId;
    /**
     * 泡泡id
     */
    @JSONField(name = "boxId")
    public String bubbleId;
    /**
     * 书籍id
     */
    @JSONField(name = "bookId")
    public String bookId;
    /**
     * 弹幕所在页面
     */
    @JSONField(name = "page")
    public String bookPage;
    /**
     * 章节id
     */
    @JSONField(name = "chapterId")
    public String chapterId;
    /**
     * 用户头像链接
     * */
    @JSONField(name = "avatar")
    public String avatar;
    /**
     * 用户昵称
     * */
    @JSONField(name = "userNick")
    public String userNick;
    /**
     * 弹幕内容
     * */
    @JSONField(name = "content")
    public String content;
    /**
     * 弹幕类型: 0 普通, 1 作者, 2 官方
     * */
    @JSONField(name = "type")
    public int type;
    /**
     * 弹幕相对x位置百分比
     * */
    @JSONField(name = "posx")
    public float percentX;
    /**
     * 弹幕相对y位置百分比
     * */
    @JSONField(name = "posy")
    public float percentY;
    /**
     * 用户id
     * */
    @JSONField(name = "usr")
    public String usr;
    @JSONField(name = "arc")
    public int arc;

}
