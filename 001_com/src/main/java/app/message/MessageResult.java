/*
 * Data payload of a message page reply: the parsed items in server order plus the paging info.
 * parseList fills it through the no-argument constructor and the setters.
 */
package app.message;

import java.util.List;

public class MessageResult {

    public List<MessageItem> list;
    public PageInfo page;

    public MessageResult() {

    }

    public MessageResult(List<MessageItem> list, PageInfo page) {
        super();
        this.list = list;
        this.page = page;
    }

    public List<MessageItem> getList() {
        return list;
    }

    public PageInfo getPage() {
        return page;
    }

    public void setList(List<MessageItem> list) {
        this.list = list;
    }

    public void setPage(PageInfo page) {
        this.page = page;
    }
}
