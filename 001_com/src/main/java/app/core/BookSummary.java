/*
 * Holds one book's summary as fastjson maps it to and from JSON, and is serializable; the word
 * count arrives as text and is read back as an int.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BookSummary implements Serializable {
    public static final String BOOK_INFO_NAME = "BookInfo";

    @JSONField(name = "id")
    public int id;

    @JSONField(name = "desc")
    public String desc;

    @JSONField(name = "wordCount")
    public String wordCount;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "pic")
    public String pic;

    @JSONField(name = "isK12Vip")
    public boolean k12Vip;

    @JSONField(name = "isReadCoupons")
    public boolean readCoupons;

    public int getWordCount() {
        int result = 0;

        try {
            // Null or non-numeric text such as "12k" makes parseInt throw, so 0 is returned
            // instead.
            result = Integer.parseInt(this.wordCount);
        } catch (Throwable ignored) {

        }

        return result;
    }
}
