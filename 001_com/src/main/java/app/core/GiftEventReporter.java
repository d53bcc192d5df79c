/*
 * Static helpers that each build a fresh EventMapData for the reading page, with the chapter as
 * page name and the book as page key, and pass it to Util. The exposure helper sends it through
 * Util.showEvent. The three click helpers use Util.clickEvent and differ only in the result type
 * and block they set.
 */
package app.core;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class GiftEventReporter {

    /**
     * The book id arrives as an int and is stored as its decimal string, so 42 becomes "42".
     */
    public static void reportGiftExpose(int bookId, String chapterId) {
        EventMapData mData = new EventMapData();
        mData.page_type = "reading";
        mData.page_name = chapterId;
        mData.page_key = String.valueOf(bookId);
        mData.cli_res_type = "expose";
        mData.block_type = "gift";
        mData.block_name = "礼物模块";
        Util.showEvent(mData);
    }

    public static void reportGiftClick(String bookId, String chapterId) {
        EventMapData mData = new EventMapData();
        mData.page_type = "reading";
        mData.page_name = chapterId;
        mData.page_key = bookId;
        mData.cli_res_type = "In_gift";
        mData.block_type = "gift";
        mData.block_name = "礼物模块";
        Util.clickEvent(mData);
    }

    public static void reportGiftWinClick(String bookId, String chapterId) {
        EventMapData mData = new EventMapData();
        mData.page_type = "reading";
        mData.page_name = chapterId;
        mData.page_key = bookId;
        mData.cli_res_type = "In_gift_win";
        mData.block_type = "gift";
        mData.block_name = "礼物模块";
        Util.clickEvent(mData);
    }

    /**
     * Same result type as reportGiftClick, but it is tagged with the status bar block instead of
     * the gift block.
     */
    public static void reportStatusBarGift(String bookId, String chapterId) {
        EventMapData mData = new EventMapData();
        mData.page_type = "reading";
        mData.page_name = chapterId;
        mData.page_key = bookId;
        mData.cli_res_type = "In_gift";
        mData.block_type = "status_bar";
        mData.block_name = "状态栏";
        Util.clickEvent(mData);
    }
}
