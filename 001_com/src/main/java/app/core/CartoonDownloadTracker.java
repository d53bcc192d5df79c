/*
 * Builds one analytics record per user action on the download screens and sends it through BEvent:
 * clickEvent for taps and showEvent for page views. Each method fills a fresh ArrayMap with a
 * fixed page_type, usually a page_name, a cli_res_type and the ids it is given. The biz variants
 * add biz_type and leave out the page name. No state is kept between calls, so the methods can run
 * in any order.
 */
package app.core;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class CartoonDownloadTracker {
    /**批量下载页 下载*/
    public static void reportBatchDownloadClick(int bookId) {
        // The map is raw because page_key is stored as an int here, while the typed String maps
        // further down hold only strings.
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "batch_download");
        args.put("page_name", "漫画批量下载页");
        args.put("page_key", bookId);
        args.put("cli_res_type", "download");
        // Every call in this class passes true and null as the last two arguments.
        BEvent.clickEvent(args, true, null);
    }
    /**批量下载页 全选/取消全选*/
    public static void reportBatchSelectAllClick(int bookId,boolean isSelectAll) {
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "batch_download");
        args.put("page_name", "漫画批量下载页");
        args.put("page_key", bookId);
        // One method covers both toggles: true reports select_all and false reports clear_all.
        args.put("cli_res_type", isSelectAll?"select_all":"clear_all");
        BEvent.clickEvent(args, true, null);
    }
    /**批量下载页 批量下载前购买*/
    public static void reportBatchBuyClick(int bookId) {
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "batch_download");
        args.put("page_name", "漫画批量下载页");
        args.put("page_key", bookId);
        // This is the same record as the download tap, except that cli_res_type is buy.
        args.put("cli_res_type", "buy");
        BEvent.clickEvent(args, true, null);
    }

    /**批量下载页 批量下载未完成的任务*/
    public static void reportBatchDownloadingClick(int bookId) {
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "batch_download");
        args.put("page_name", "漫画批量下载页");
        args.put("page_key", bookId);
        // This differs from the download tap only in cli_res_type, which is downloading.
        args.put("cli_res_type", "downloading");
        BEvent.clickEvent(args, true, null);
    }
    /**批量下载页 show*/
    public static void reportBatchShowEvent(int bookId) {
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "batch_download");
        args.put("page_name", "漫画批量下载页");
        args.put("page_key", bookId);
        args.put("cli_res_type", "show");
        // This is a page view, so it goes through showEvent rather than clickEvent, with the same
        // four fields.
        BEvent.showEvent(args, true, null);
    }
    /**我的下载页 点击专辑*/
    public static void reportMyDownloadAlbumClick(int bizType,String albumId,String albumName) {
        ArrayMap<String, String> args = new ArrayMap<>();
        // Only 26 and 27 map to a biz_type; any other bizType sends the record without that key.
        if (26 == bizType) {
            args.put("biz_type", "treader");
        }else if (27 == bizType) {
            args.put("biz_type", "knowledge_pay");
        }
        args.put("page_type", "my_download");
        // This page sends no page_name or page_key; the album is identified through cli_res_id and
        // cli_res_name.
        args.put("cli_res_type", "album");
        args.put("cli_res_id", albumId);
        args.put("cli_res_name", albumName);
        BEvent.clickEvent(args, true, null);
    }
    /**分节页 管理进入*/
    public static void reportChapterManageClick(String albumId) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载章节页");
        // On the chapter page, page_key carries the album id, while the list-level downloaded page
        // below always sends an empty page_key.
        args.put("page_key", albumId);
        args.put("cli_res_type", "manage");
        BEvent.clickEvent(args, true, null);
    }

    /**已下载页 管理进入*/
    public static void reportDownloadedManageClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载页");
        args.put("page_key", "");
        args.put("cli_res_type", "manage");
        BEvent.clickEvent(args, true, null);
    }

    /**管理页 删除*/
    public static void reportDownloadedDeleteClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载页");
        // Single and batch delete on the downloaded page differ only in cli_res_type: delete
        // versus batch_delete.
        args.put("page_key", "");
        args.put("cli_res_type", "delete");
        BEvent.clickEvent(args, true, null);
    }
    /**管理页 批量删除*/
    public static void reportDownloadedBatchDeleteClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载页");
        args.put("page_key", "");
        args.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(args, true, null);
    }
    /**分节页 批量删除*/
    public static void reportChapterBatchDeleteClick(String albumId) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载章节页");
        args.put("page_key", albumId);
        args.put("cli_res_type", "batch_delete");
        BEvent.clickEvent(args, true, null);
    }
    /**分节页 单个删除*/
    public static void reportChapterDeleteClick(String albumId) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载章节页");
        args.put("page_key", albumId);
        args.put("cli_res_type", "delete");
        BEvent.clickEvent(args, true, null);
    }
    /**分节页 进入内容页*/
    public static void reportChapterContentClick(String albumId,int cid) {
        // The map is raw again because cli_res_id is the int chapter id, while page_key is the
        // album id string.
        ArrayMap args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载章节页");
        args.put("page_key", albumId);
        args.put("cli_res_type", "content");
        args.put("cli_res_id", cid);
        BEvent.clickEvent(args, true, null);
    }
    /**已下载页 点击书籍*/
    public static void reportDownloadedBookClick(String bookId,String bookName) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载页");
        args.put("page_key", "");
        args.put("cli_res_type", "bk");
        args.put("cli_res_name", bookName);
        // Here cli_res_id holds the book id as a string, and page_key stays empty.
        args.put("cli_res_id", bookId);
        BEvent.clickEvent(args, true, null);
    }
    /**已下载页/下载中页 show*/
    public static void reportDownloadShowEvent(int position) {
        ArrayMap<String, String> args = new ArrayMap<>();
        // position 0 means the downloaded tab and any other value the downloading tab; page_type
        // and page_name switch together.
        args.put("page_type", position==0?"downloaded":"downloading");
        args.put("page_name", position==0?"漫画已下载页":"漫画下载中页");
        args.put("page_key", "");
        args.put("cli_res_type", "show");
        BEvent.showEvent(args, true, null);
    }
    /**我的下载页 show*/
    public static void reportMyDownloadShowEvent(int position) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "my_download");
        args.put("cli_res_type", "show");
        // Unlike the previous show event, the tab goes into a separate type key while page_type
        // stays my_download.
        args.put("type", position==0?"downloaded":"downloading");
        BEvent.showEvent(args, true, null);
    }
    /**分节页 show*/
    public static void reportChapterShowEvent(String bookId) {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloaded");
        args.put("page_name", "漫画已下载章节页");
        // page_key takes the id passed in, like the other chapter-page events.
        args.put("page_key", bookId);
        args.put("cli_res_type", "show");
        BEvent.showEvent(args, true, null);
    }
    /**下载中页 一键下载*/
    public static void reportDownloadingStartClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloading");
        args.put("page_name", "漫画下载中页");
        args.put("page_key", "");
        // The three downloading-page actions send the same fields and differ only in cli_res_type:
        // start, pause or clear.
        args.put("cli_res_type", "start");
        BEvent.clickEvent(args, true, null);
    }

    /**下载中页 暂停*/
    public static void reportDownloadingPauseClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloading");
        args.put("page_name", "漫画下载中页");
        args.put("page_key", "");
        args.put("cli_res_type", "pause");
        BEvent.clickEvent(args, true, null);
    }


    /**下载中页 清除*/
    public static void reportDownloadingClearClick() {
        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("page_type", "downloading");
        args.put("page_name", "漫画下载中页");
        args.put("page_key", "");
        args.put("cli_res_type", "clear");
        BEvent.clickEvent(args, true, null);
    }

    /* treader & knowledge */
    /**批量下载页 下载*/
    public static void reportBizBatchDownloadClick(int bizType,int bookId) {
        ArrayMap args = new ArrayMap<>();
        // This uses the same bizType mapping as reportMyDownloadAlbumClick. These biz records set
        // page_type and page_key but no page_name.
        if (26 == bizType) {
            args.put("biz_type", "treader");
        }else if (27 == bizType) {
            args.put("biz_type", "knowledge_pay");
        }
        args.put("page_type", "batch_download");
        args.put("page_key", bookId);
        args.put("cli_res_type", "download");
        BEvent.clickEvent(args, true, null);
    }
    /**批量下载页 批量下载未完成的任务*/
    public static void reportBizBatchDownloadingClick(int bizType,int bookId) {
        ArrayMap args = new ArrayMap<>();
        if (26 == bizType) {
            args.put("biz_type", "treader");
        }else if (27 == bizType) {
            args.put("biz_type", "knowledge_pay");
        }
        args.put("page_type", "batch_download");
        args.put("page_key", bookId);
        args.put("cli_res_type", "downloading");
        BEvent.clickEvent(args, true, null);
    }
    /**批量下载页 show*/
    public static void reportBizBatchShowEvent(int bizType,int bookId) {
        ArrayMap args = new ArrayMap<>();
        if (26 == bizType) {
            args.put("biz_type", "treader");
        }else if (27 == bizType) {
            args.put("biz_type", "knowledge_pay");
        }
        args.put("page_type", "batch_download");
        args.put("page_key", bookId);
        args.put("cli_res_type", "show");
        // This is the page view for the biz batch page, sent with showEvent.
        BEvent.showEvent(args, true, null);
    }
}
