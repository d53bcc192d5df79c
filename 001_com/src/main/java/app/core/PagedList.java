/*
 * fastjson model of one page of DefaultStyle items, together with its paging info and helpers that
 * read it.
 */
package app.core;

import app.message.PageInfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PagedList {
    @JSONField(name = "list")
    public List<DefaultStyle> list;
    @JSONField(name = "page")
    public PageInfo page;

    public static class PageInfo {
        public int pages;
        @JSONField(name = "page")
        public int page;
        @JSONField(name = "size")
        public int size;
    }

    public int getCurrentPage() {
        // Missing paging info, or a page number below 1, yields 1. For example, page 0 returns 1
        // and page 4 returns 4.
        return this.page == null || this.page.page < 1 ? 1 : this.page.page;
    }

    public boolean isLastPage() {
        // Missing paging info counts as the last page. Otherwise page 3 of 3, or any page past the
        // total, is last.
        return this.page == null || this.page.page >= this.page.pages;
    }
}
