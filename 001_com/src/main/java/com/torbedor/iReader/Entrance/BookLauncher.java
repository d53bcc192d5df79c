/*
 * Routes requests to open a book to the right reader. Comic-style books go to CartoonUtil. Books
 * with a local file go to Activity_BookBrowser_TXT with path and position extras. Books known only
 * by ID are resolved over the network: openVoiceRead runs a returned command directly, while
 * loadChapterInfo fetches an encoded string that loadChapterList sends in a second request, whose
 * body JavascriptAction runs as a command. The three response handlers react only to events 0 and
 * 5, and every failure path sends message 402 through APP.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.HttpEventListener;

/**
 * 书籍启动器：负责各种打开书籍、跳转书籍阅读页的逻辑。
 */
public class BookLauncher {

    /**
     * 根据bookID打开书籍
     *
     * @param bookID
     */
    public static final void openBookById(int bookID, int chapterIndex) {
        // Nothing happens without a current activity or with an ID of zero or below. The comic
        // check comes first, so a comic record opens through CartoonUtil whether or not its mFile
        // exists; a chapterIndex of 0 or less means opening from the stored progress rather than
        // at a chapter.
        if (APP.getCurrActivity() != null && bookID > 0) {
            DBAdapter db = DBAdapter.getInstance();
            BookItem bookItem = db.queryBookID(bookID);
            if (bookItem != null) {
                // 漫画类型书籍
                if (CartoonUtil.isCompleteFlag(bookItem.mDownTotalSize)) {
                    if (chapterIndex <= 0) {
                        // 根据阅读进度跳转
                        int[] position = CartoonUtil.parsePageSize(bookItem.mReadPosition);
                        CartoonUtil.openCartoonDefault(bookItem.mBookID, position[0], position[1]);
                    } else {
                        // 根据章节打开
                        CartoonUtil.openCartoonForResult(bookItem.mBookID, chapterIndex, 1,
                                0);
                    }
                } else {
                    // A text record whose file is missing on disk falls through to the same online
                    // handling as an ID with no database record.
                    if (FILE.isExist(bookItem.mFile)) {
                        // 纯文本类型书籍
                        openBookAt(bookItem, chapterIndex);
                    } else {
                        // chapterIndex 0 or less asks the voice-read endpoint for a command;
                        // otherwise chapter info is fetched, and the chapter list request follows
                        // it.
                        if (chapterIndex <= 0) {
                            openVoiceRead(bookID);
                        } else {
                            loadChapterInfo(bookID, chapterIndex);
                        }
                    }
                }
            } else {
                if (chapterIndex <= 0) {
                    openVoiceRead(bookID);
                } else {
                    loadChapterInfo(bookID, chapterIndex);
                }
            }
        }
    }

    /**
     * Unlike openBookById, neither the current activity nor the ID is checked. Any record with an
     * existing file goes to openBookAt with position 0, which itself chooses between comic and
     * text; a missing record or file goes to openVoiceRead.
     */
    public static final void openBookByIdAuto(int bookID) {
        DBAdapter db = DBAdapter.getInstance();
        BookItem bookItem = db.queryBookID(bookID);
        if (bookItem != null && FILE.isExist(bookItem.mFile)) {
            BookLauncher.openBookAt(bookItem, 0);
        } else {
            openVoiceRead(bookID);
        }
    }

    /**
     * 根据书籍路径打开书籍
     *
     * @param bookPath book file path
     */
    public static final void openTxtBook(Activity act, String bookPath) {
        // The reader is started from the given activity, so its result with request code 0 returns
        // to act rather than to APP's current activity.
        Intent intent = new Intent(act, Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, bookPath);
        act.startActivityForResult(intent, 0);
    }

    /**
     * 打开书籍并跳转到上次的阅读位置
     *
     * @param bookItem 书籍
     */
    public static void openBookItem(BookItem bookItem) {
        if (bookItem == null) {
            return;
        }
        // 漫画类型书籍
        if (CartoonUtil.isCompleteFlag(bookItem.mDownTotalSize)) {
            // 根据阅读进度跳转
            int[] position = CartoonUtil.parsePageSize(bookItem.mReadPosition);
            CartoonUtil.openCartoonDefault(bookItem.mBookID, position[0], position[1]);
        } else {
            // 普通文本类型书籍，直接打开
            Intent intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
            // Both position extras carry the same saved mReadPosition; compare openBookAt, which
            // sets them one apart.
            intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, bookItem.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_READ_POSITION, bookItem.mReadPosition);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_JUMP_POSITION, bookItem.mReadPosition);

            APP.startActivityForResult(intent, 0);
        }
        // Runs after either branch, using whatever activity APP reports as current at that moment.
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    /**
     * 根据书籍ID打开阅读页
     *
     * @param bookIndex 书籍ID
     */
    public static final void openBookAtIndex(int bookIndex) {
        // Only the book ID extra is set, with no path, so the reader receives just the ID.
        Intent intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_ID, bookIndex);
        APP.startActivityForResult(intent, 0);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.anim_none);
    }

    /**
     * position is a chapter for comics and goes straight to openCartoonForResult. For text books
     * the reader gets KEY_READ_POSITION = position - 1 and KEY_JUMP_POSITION = position: position
     * 3 gives 2 and 3, and the 0 passed by openBookByIdAuto gives -1 and 0.
     */
    public static final void openBookAt(BookItem book, int position) {
        if (book == null) {
            return;
        }
        // 漫画类型书籍
        if (CartoonUtil.isCompleteFlag(book.mDownTotalSize)) {
            // 根据章节跳转
            CartoonUtil.openCartoonForResult(book.mBookID, position, 1, 0);
        } else {
            // 普通文本类型书籍，直接打开，章节到该章节
            Intent intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, book.mFile);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_READ_POSITION, position - 1);
            intent.putExtra(Activity_BookBrowser_TXT.KEY_JUMP_POSITION, position);
            APP.startActivityForResult(intent, 0);
        }
    }

    /**
     * Second step of the chapter chain: queryCodeChap is the encStr from loadChapterInfo, sent as
     * the dk parameter. For "abc" the URL is URL_DOWNLOAD_SCHEME +
     * "?dk=abc&pk=client_clgChap_order&pca=bkChapters.list", which is passed through
     * URL.appendURLParam before the GET.
     */
    public static void loadChapterList(String queryCodeChap) {
        String subUrl = "bkChapters.list";
        String params = URL.URL_DOWNLOAD_SCHEME + "?dk=" + queryCodeChap + "&pk=client_clgChap_order&pca=" + subUrl;
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(com.torbedor.net.HttpChannel manager, int event, Object data) {
                switch (event) {
                    // 请求失败
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                        APP.sendEmptyMessage(402);
                        break;
                    // 请求完成
                    case 5:
                        try {
                            if (null != data) {
                                // Success needs code 0 and a non-empty body. optInt defaults to 0,
                                // so a response without code is treated as success. The body is a
                                // command string that JavascriptAction.do_command executes.
                                JSONObject jsonObject = new JSONObject((String) data);
                                jsonObject.getString("msg");
                                int code = jsonObject.optInt("code", 0);
                                if (code == 0) {
                                    String strBody = jsonObject.optString("body", "");
                                    if (!TextUtils.isEmpty(strBody)) {
                                        APP.hideProgressDialog();
                                        JavascriptAction javascriptAction = new JavascriptAction();
                                        javascriptAction.do_command(strBody);
                                    } else {
                                        APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                        APP.sendEmptyMessage(402);
                                    }
                                } else {
                                    APP.sendEmptyMessage(402);
                                }
                            } else {
                                APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                APP.sendEmptyMessage(402);
                            }
                        } catch (Exception e) {
                            // Any parse error, including a failed cast when data is not a String,
                            // ends in the same load-failure toast and message 402.
                            LOG.e(e);
                            APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                            APP.sendEmptyMessage(402);
                        }
                        break;
                }
            }

        });
        http.get2(URL.appendURLParam(params));
    }

    /**
     * 打开阅读页，开启应用锁时随后弹出解锁页
     *
     * @param strFile   本地路径 @{@link BookItem#mFile}
     * @param bkStoreID 书籍ID
     * @param position  阅读位置
     */
    public static final void startBookBrowser(String strFile, int bkStoreID, int position, boolean draw, boolean netBook,
                                         boolean type) {
        // The reader gets path, position and ID together; startBookBrowserAt passes a bkStoreID of
        // 0 when only a path is known. draw, netBook and type are forwarded unchanged as KEY_DRAW,
        // KEY_NET_BOOK and KEY_FROM_WEB.
        Intent intent = new Intent(APP.getAppContext(), Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, strFile);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_READ_POSITION, position);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_ID, bkStoreID);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_NET_BOOK, netBook);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_DRAW, draw);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_FROM_WEB, type);
        APP.startActivityForResult(intent, 0);

        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.anim_none);
        // The lock page is requested only when all three flags are set, APP.isWeixinOpen among
        // them. Posting to the application handler defers it until the current work on that
        // handler's thread is done, after the reader launch above. Its Intent is built from
        // whichever activity is current when the Runnable runs.
        if (APP.appIsLock
                && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock
                && APP.isWeixinOpen) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(APP.getCurrActivity(), AppLockActivity.class);
                    APP.startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                }
            });
        }
    }

    /**
     * 打开阅读页，书籍ID为0
     *
     * @param strFile  本地路径 @{@link BookItem#mFile}
     * @param position 阅读位置
     */
    public static final void startBookBrowserAt(String strFile, int position, boolean draw, boolean netBook, boolean type) {
        startBookBrowser(strFile, 0, position, draw, netBook, type);
    }

    /**
     * Lets the caller pick the activity class; the path still travels under
     * Activity_BookBrowser_TXT.KEY_BOOK_PATH whatever class is used.
     */
    public static final void startBookWithActivity(String bookPath, Class<? extends Activity> cls) {
        Intent intent = new Intent(APP.getAppContext(), cls);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, bookPath);
        APP.startActivityForResult(intent, 0);
    }

    /**
     * Same as openTxtBook, but act receives the result under a request code the caller chooses.
     */
    public static final void openBookForResult(Activity act, String bookPath, int requestCode) {
        Intent intent = new Intent(act, Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, bookPath);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Combines a caller-chosen class with a caller-chosen request code.
     */
    public static final void openBookForResultWithClass(Activity act, String bookPath, int requestCode, Class<?> cls) {
        Intent intent = new Intent(act, cls);
        intent.putExtra(Activity_BookBrowser_TXT.KEY_BOOK_PATH, bookPath);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the voice-read endpoint about book bid. On status 0 the returned command string is
     * executed by JavascriptAction; this is how openBookById handles an ID with no usable local
     * file and no chapter.
     */
    private static void openVoiceRead(int bid) {
        String url = URL.URL_VOICE_READ_EBK3 + "&bid=" + bid;
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(com.torbedor.net.HttpChannel hander, int event, Object data) {
                switch (event) {
                    // 请求失败
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.reminder_update_fail);
                        APP.sendEmptyMessage(402);
                        break;
                    // 请求完成
                    case 5:
                        try {
                            // Null data or a missing "status" or "command" throws here. Such
                            // errors are reported by the catch below as a failure.
                            JSONObject jsonObject = new JSONObject((String) data);
                            int status = jsonObject.getInt("status");
                            String message = jsonObject.optString("message");
                            String command = jsonObject.getString("command");
                            if (status == 0) {
                                JavascriptAction javascriptAction = new JavascriptAction();
                                javascriptAction.do_command(command);
                            } else {
                                // A non-zero status shows the server's message when one is
                                // present; both cases send 402.
                                if (!TextUtils.isEmpty(message)) {
                                    PluginRely.showToast(message);
                                    APP.sendEmptyMessage(402);
                                } else {
                                    APP.sendEmptyMessage(402);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            APP.hideProgressDialog();
                            APP.showToast(R.string.reminder_update_fail);
                            APP.sendEmptyMessage(402);
                        }
                        break;
                }
            }
        });
        http.get2(URL.appendURLParam(url));
    }

    /**
     * First step for opening a chapter of a book with no usable local file. It requests chapter
     * info for bid and chapterIndex and, on code 0, hands body.encStr to loadChapterList.
     */
    private static void loadChapterInfo(final int bid, final int chapterIndex) {
        String url = URL.URL_DOWNLOAD_CHAPTER_INFO + "&bookId=" + bid + "&chapterId=" + chapterIndex;
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(com.torbedor.net.HttpChannel hander, int what, Object data) {
                switch (what) {
                    // 请求失败
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                        APP.sendEmptyMessage(402);
                        break;
                    // 请求完成
                    case 5:
                        try {
                            JSONObject json = new JSONObject((String) data);
                            // code is read with getInt, so a response without it throws into the
                            // catch, unlike loadChapterList, where a missing code counts as 0.
                            int code = json.getInt("code");
                            if (code == 0) {
                                // A missing body object makes this chained call throw, which also
                                // ends in the catch. A missing encStr sends an empty dk to
                                // loadChapterList.
                                String encStr = json.optJSONObject("body").optString("encStr", "");
                                loadChapterList(encStr);
                            } else {
                                String strMsg = json.optString("msg");
                                // The server's msg is preferred; the fixed failure text is only a
                                // fallback.
                                if (TextUtils.isEmpty(strMsg)) {
                                    strMsg = "\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                }
                                APP.showToast(strMsg);
                                APP.sendEmptyMessage(402);
                            }

                        } catch (Exception e) {
                            LOG.e(e);
                            APP.showToast("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                            APP.sendEmptyMessage(402);
                        }
                        break;
                }
            }
        });
        http.get2(URL.appendURLParam(url));
    }
}
