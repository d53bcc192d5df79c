/*
 * Declares the event codes a watched object passes to notifyWatcher, together with an optional
 * parameter, so that observers subscribed to those codes can react to them.
 */
package com.torbedor.iReader.ui.extension.pop.item;

/**
 * 观察者模式中被观察者的接口
 *
 */
public interface IWatched {

    /**
     * -1 matches none of the other event codes.
     */
    public static final int EVENT_NONE = -1;
    public static final int EVENT_BOOK_DETAIL_FEE_SUCCESS = 1 ;  //用户订阅成功
    public static final int EVENT_READ_BOOK_EVENT = 1001;//阅读书籍事件
    public static final int EVENT_DELETE_BOOK = 1002;//删除书籍事件
    public static final int EVENT_DISABLE_APP = 1003;//禁用APP事件
    public static final int EVENT_DELETE_FOLDER = 1004;
    public static final int EVENT_GROUP_CHANGE = 146;  // 书架分组发生变换
    public static final int EVENT_ON_CONFIGURE_CHANGE = 1100;

    public void notifyWatcher(final int what, final Object param);   // 事件发生时 ，通知观察者们(观察者订阅了这些事件)
}
