/*
 * Holds one page of messages: a list of MessageItem and its PageInfo paging data, filled through
 * either constructor or the setters; getMsgPageData and setMsgPageData act on pageData.
 */
package app.core;

import app.message.PageInfo;

import app.message.MessageItem;

import java.util.List;

public class MessagePage {
    private List<MessageItem> msgList;
    private PageInfo pageData;

    public MessagePage() {
    }

    public List<MessageItem> getMsgList() {
        return msgList;
    }

    public PageInfo getMsgPageData() {
        return pageData;
    }

    public void setMsgList(List<MessageItem> msgList) {
        this.msgList = msgList;
    }

    public void setMsgPageData(PageInfo msgPageData) {
        this.pageData = msgPageData;
    }

    public MessagePage(List<MessageItem> msgList, PageInfo pageData) {
        this.msgList = msgList;
        this.pageData = pageData;
    }
}
