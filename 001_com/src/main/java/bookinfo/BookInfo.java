/*
 * Holds one book's fields as bound by fastjson through the @JSONField key names, keeping the word
 * count as text and turning it into an int only when asked.
 */
package bookinfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BookInfo implements Serializable {
    public static final String TYPE_NAME = "BookInfo";

    @JSONField(name = "id")
    public int bookId;

    @JSONField(name = "name")
    public String bookName;

    @JSONField(name = "pic")
    public String picUrl;

    @JSONField(name = "wordCount")
    public String wordCountText;

    @JSONField(name = "desc")
    public String description;

    /// 是否适用k12会员
    @JSONField(name = "isK12Vip")
    public boolean isK12Vip;

    /// 是否适用读券兑换
    @JSONField(name = "isReadCoupons")
    public boolean isReadCoupons;

    /// 是否经网络请求获取（阅读页「更多」菜单据此决定笔记项）
    @JSONField(name = "httpRequest")
    public boolean httpRequest;

    public BookInfo() {
    }

    /**
     * Parses wordCountText as a base-10 int; null, empty, non-numeric or out-of-range text all
     * give 0 instead of an exception, so "12a" returns 0 and "3500" returns 3500.
     */
    public int getWordCount() {
        try {
            return Integer.parseInt(wordCountText);
        } catch (Throwable throwable) {
            return 0;
        }
    }

}
