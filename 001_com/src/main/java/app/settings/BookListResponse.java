/*
 * Serializable model that fastjson fills from a response holding an info object and a books array.
 * Info carries the list's metadata, and books holds the entries as BookshelfItem objects.
 */
package app.settings;

import com.alibaba.fastjson.annotation.JSONField;

import app.book.BookshelfItem;

import java.io.Serializable;
import java.util.List;

public class BookListResponse implements Serializable {

        /**
         * info
         */
        @JSONField(name = "info")
        public Info info;

        /**
         * 书籍列表
         */
        @JSONField(name = "books")
        public List<BookshelfItem> books;

    /**
     * Info 类
     */
    public static class Info implements Serializable {

        /**
         * id
         */
        @JSONField(name = "id")
        public String id;

        /**
         * name
         */
        @JSONField(name = "name")
        public String name;

        /**
         * 封面
         */
        @JSONField(name = "cover")
        public String cover;

        /**
         * 描述
         */
        @JSONField(name = "description")
        public String description;

        /**
         * 作者
         */
        @JSONField(name = "author")
        public String author;

        /**
         * vip 用户
         */
        @JSONField(name = "isVipUser")
        public int isVipUser;

        /**
         * 书籍数量
         */
        @JSONField(name = "bookCount")
        public int bookCount;
    }
}
