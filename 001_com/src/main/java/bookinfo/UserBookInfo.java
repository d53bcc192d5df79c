/*
 * Pairs a book with its user details as two nested fastjson objects under the keys bookInfo and
 * userInfo.
 */
package bookinfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UserBookInfo implements Serializable {
    @JSONField(name = "bookInfo")
    public BookInfo bookInfo;

    @JSONField(name = "userInfo")
    public UserInfo userInfo;
}
