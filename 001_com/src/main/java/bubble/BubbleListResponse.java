/*
 * Paged response for the bubble style list; the nested page info feeds the paging helpers, and
 * total is mapped by its own field name.
 */
package bubble;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 泡泡列表
 */
public class BubbleListResponse {

    @JSONField(name = "page")
    public PageInfo page;

    @JSONField(name = "list")
    public List<BubbleItem> items;

    public int getCurrentPage() {
        // Falls back to page 1 when page data is missing or current is 0 or negative.
        if (page == null || page.current < 1) {
            return 1;
        }
        return page.current;
    }

    public boolean isLastPage() {
        // Missing page data counts as the last page; for example, current 3 with total 3 is last.
        return page == null || page.current >= page.total;
    }

    public static class PageInfo {
        @JSONField(name = "page")
        public int current;
        @JSONField(name = "size")
        public int size;
        public int total;
    }
}
