/*
 * Static helpers for opening, parsing and storing comics. The open methods build Intents for the
 * reader, chapter-list, selection and fee screens. The parse methods turn a chapter header JSON or
 * a book info JSON into model objects; tall pages are cut into 1000-pixel slices on the way. The
 * book methods look up or create the shelf record through the DBAdapter singleton and save a
 * "$##chapter-page##$" read position that parsePageSize reads back. The bitmap helpers pick sample
 * sizes and decode options from image bounds and free heap, and none of the class's shared state
 * is locked.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.PaintDownloadTask;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.BookDownloadTask;
import app.core.CartoonPageRef;
import app.core.ChapterDownloadItem;
import app.core.PageRouter;
import app.core.StringUtil;

public class CartoonUtil
{
    public static final String KEY_OPEN_TYPE = "openType"; // 书籍打开方式
    public static final String KEY_TYPE = "type";
    public static final String KEY_INDEX = "index";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_URL = "url";
    public static final String KEY_PAGE_LIST = "pageList";
    public static final String KEY_SIZE = "size";
    public static final int FLAG_PARTIAL = 0x1100;
    public static final String KEY_READ_TYPE = "readType";
    public static final int MODE_ONE = 1;
    public static final int MIN_COLUMN_COUNT = 3;

    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_INITIAL_OPEN_TYPE = "initialOpenType";
    public static final String KEY_CUSTOM_OPEN_TYPE = "customOpenType";
    public static final String KEY_READ_TYPE_PARAM = "readType";

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int ERROR_BOOK_MISSING = -100009;

    public static final int MAX_SAMPLE_SIZE = 8;
    public static final int STATE_ONE_ALT = STATE_ONE;
    public static final String MSG_ID_NULL = "cartoonId is null";
    public static final String MSG_FILE_MISSING = "File is No exsit";
    public static final String MSG_PARSE_ERROR = "File is Parser Error";
    public static final String KEY_ATTR = "attr";
    public static final String KEY_ATTR_BOOK_ID = "bookId";
    public static final String KEY_BOOK_NAME = "bookName";
    public static final int LIST_LIMIT = 2000;
    public static final String KEY_TOTAL_CP = "totalcp";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CS = "cs";
    public static final String KEY_VERSION = "version";
    public static final String KEY_FREE_CP = "freecp";
    public static final String KEY_CHAPTERS = "chapters";

    public static final String KEY_ID = "id";
    public static final String KEY_CHAPTER_NAME = "chapterName";
    public static final String KEY_CHAPTER_SIZE = "size";
    /**
     * Written into BookItem.mDownTotalSize by saveBook and compared by isCompleteFlag, so every
     * book saved through saveBook counts as fully downloaded.
     */
    public static final int COMPLETE_FLAG = 4369;

    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_HEADER_BOOK_ID = "bookID";
    public static final String KEY_HEADER_BOOK_NAME = "bookName";
    public static final String KEY_CHAP_ID = "chapID";
    public static final String KEY_CHAP_NAME = "chapName";

    public static final String KEY_PAGE_COUNT = "pageCount";
    public static final String KEY_EPUB_URL = "epubURL";
    /**
     * Prefix, suffix and separator shared by setReadPosition, which writes the read position, and
     * parsePageSize, which parses it; changing one breaks reading positions already stored.
     */
    private static final String PAGE_PREFIX = "$##";
    private static final String PAGE_SUFFIX = "##$";
    private static final String SEPARATOR = "-";

    /**
     * Opens the reader with a plain startActivity (request code 0); immersive only decides whether
     * the single-top flag is left off.
     */
    public static final void openCartoon(int cartoonId, int chapterId, int pageId, boolean immersive)
    {
        startCartoonActivity(cartoonId, chapterId, pageId, immersive, 0);
    }

    /**
     * A null ref or a ref without a chapter shows the open-error toast instead of opening.
     * Otherwise the chapter's string bookId is parsed to int, so a non-numeric id throws
     * NumberFormatException, and reading starts at page 1.
     */
    public static final void openCartoonHeader(CartoonPageRef p)
    {
        if (p == null || p.chapter == null)
        {
            APP.showToast(R.string.book_open_error);
            return;
        }
        startCartoonActivity(Integer.parseInt(p.chapter.bookId), p.chapter.chapterId, 1, false, 0);
    }

    // 打开漫画阅读页，requestCode 不为 0 时以 startActivityForResult 方式打开
    public static final boolean openCartoonForResult(int cartoonId, int chapterId, int pageId, int cartoonSry)
    {
        return startCartoonActivity(cartoonId, chapterId, pageId, false, cartoonSry);
    }

    /**
     * Chapter ids below 1 are raised to 1 before the checks. A zero cartoon id or a zero page id
     * is rejected with a toast and false. A negative page id is raised to 1. For example (5, -2,
     * -3) opens chapter 1 page 1, but (5, 2, 0) fails. The cartoon id travels as a String extra,
     * while chapter and page ids are ints.
     */
    public static final boolean startCartoonActivity(int cartoonId, int chapterId, int pageId, boolean immersive, int cartoonSry)
    {
        if (chapterId < 1)
        {
            chapterId = 1;
        }
        if (cartoonId == 0 || chapterId == 0 || pageId == 0)
        {
            APP.showToast(R.string.book_open_error);
            return false;
        }
        if (pageId < 1)
        {
            pageId = 1;
        }

        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityCartoon.class);
        intent.putExtra("cartoonId", String.valueOf(cartoonId));
        intent.putExtra("paintId", chapterId);
        intent.putExtra("pageId", pageId);
        // Non-immersive opens add single-top so an existing reader on top of the stack gets the
        // new Intent.
        if (!immersive)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.addFlags(67108864);

        // A cartoonSry of zero means no result is wanted; any other value is used as the request
        // code for startActivityForResult.
        if (cartoonSry == 0)
        {
            APP.startActivity(intent);
        }
        else
        // startActivityForResult
        {
            APP.startActivityForResult(intent, cartoonSry);
        }
        return true;
    }

    /** Opens the comic's chapter and download manager; the order URL and the mode go with it as extras. */
    public static final void openCartoonManager(String cartoonId, String orderUrl, int mode)
    {
        Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
        intent.putExtra("cartoonId", cartoonId);
        intent.putExtra("orderUrl", orderUrl);
        intent.putExtra("mode", mode);
        APP.startActivity(intent);
    }

    /**
     * The title is sent under the "bookName" extra and the chapter being read under
     * "readingChapterId".
     */
    public static final void openChapters(String cartoonId, int lastChapterId, String chapterTitle)
    {
        Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
        intent.putExtra("cartoonId", cartoonId);
        intent.putExtra("bookName", chapterTitle);
        intent.putExtra("readingChapterId", lastChapterId);
        APP.startActivity(intent);
    }

    /**
     * Taps repeated within 1500 ms of the last one are ignored. The page is routed by
     * SelectionsFragment's class name with the bundle, and totalCount is passed as -1.
     */
    public static final void showSelectionsFragment(String iURL, String title, int paintsNum)
    {
        if (Util.inQuickClick(1500)) return;

        Fragment f = new SelectionsFragment<>();
        Bundle bundle = new Bundle();
        bundle.putString("id", iURL);
        bundle.putInt("reqType", 28);
        bundle.putInt("totalCount", -1);
        f.setArguments(bundle);
        PageRouter.openUrlCore(true, APP.getCurrActivity(), PageRouter.pageUrl(SelectionsFragment.class.getName()), bundle, -1, true);
    }

    /**
     * 打开正版漫画文件
     */
    public static final boolean openCartoonFile(String filePath)
    {
        // Only files whose properties mark them as this app's comic format are taken; for any
        // other file this returns false and nothing is moved.
        Book_Property prop = LayoutCore.getFileBookProperty(filePath);
        if (prop != null && prop.isZYCartoon())
        {
            int cartoonId = prop.getBookId();
            int chapterId = prop.getCartoonPaintId();
            // 转存到下载目录
            String cartoonDir = PATH.getPaintPath(String.valueOf(cartoonId), String.valueOf(chapterId));
            // If the chapter's download path already exists, the source file stays where it is and
            // the existing copy is what gets opened.
            if (!FILE.isExist(cartoonDir))
            {
                FILE.rename(filePath, cartoonDir);
            }
            int pageId = 1;
            openCartoonForResult(prop.getBookId(), chapterId, pageId, 0);
            return true;
        }
        return false;
    }

    /**
     * Any missing required field (bookID, bookName, chapID, chapName or pageList, plus index,
     * type, url, width or height on a page) throws JSONException, and then the whole result is
     * null. epubURL, readType, openType and size are optional and default to "" or 0. readType
     * fills both status and readMode, and openType fills both openType and screenMode.
     */
    public static final CartoonChapter parseHeader2(String jsonData)
    {
        if (StringUtil.isEmpty(jsonData)) return null;
        CartoonChapter chapter = null;
        try
        {
            JSONObject header = new JSONObject(jsonData);
            chapter = new CartoonChapter();
            chapter.bookId = header.getString(KEY_HEADER_BOOK_ID);
            chapter.bookName = header.getString(KEY_HEADER_BOOK_NAME);
            chapter.chapterId = header.getInt(KEY_CHAP_ID);
            chapter.name = header.getString(KEY_CHAP_NAME);
            chapter.chapterKey = header.optString(KEY_EPUB_URL);

            int readType = header.optInt(KEY_READ_TYPE);

            int openType = header.optInt(KEY_OPEN_TYPE);

            chapter.status = readType;
            chapter.openType = openType;
            chapter.readMode = readType;
            chapter.screenMode = openType;

            JSONArray pages = header.getJSONArray(KEY_PAGE_LIST);
            if (pages != null && pages.length() > 0)
            {
                ArrayList<CartoonChapter.Page> pageList = new ArrayList<CartoonChapter.Page>();
                CartoonChapter.Page page = null;
                int pageCount = 0;
                final int length = pages.length();
                // Each source page keeps its own index in lineIndex, while index and pageIndex
                // become a 1-based running count across all output pages, including slices.
                // pageCount holds how many output pages exist so far.
                for (int i = 0; i < length; ++i)
                {
                    page = new CartoonChapter.Page(chapter);
                    final JSONObject json = pages.getJSONObject(i);
                    page.index = json.getInt(KEY_INDEX);
                    page.type = json.getString(KEY_TYPE);
                    page.paintUrl = json.getString(KEY_URL);
                    page.width = json.getInt(KEY_WIDTH);
                    page.height = json.getInt(KEY_HEIGHT);
                    page.size = json.optInt(KEY_SIZE);
                    page.chapter = chapter;
                    page.lineIndex = page.index;
                    page.offsetY = 0;
                    page.endOffset = page.height;
                    page.setHead(page.width, page.endOffset);
                    if (page.needsSplit())
                        chapter.markLoaded();

                    // Pages that needsSplit reports are cut into 1000-high slices plus one
                    // remainder slice. For example, height 2500 with pageCount 4 gives slices at
                    // offsetY 0, 1000 and 2000, with heights 1000, 1000 and 500 and indexes 5, 6
                    // and 7, and pageCount ends at 7. The original page object itself is not
                    // added.
                    if (page.needsSplit()) // 高度大于limit要拆分
                    {
                        int rem = page.height % 1000;
                        int count = page.height / 1000;
                        CartoonChapter.Page splitPage;
                        int offset;
                        for (offset = 0; offset < count; ++offset)
                        {
                            splitPage = new CartoonChapter.Page(chapter);
                            splitPage.type = page.type;
                            splitPage.width = page.width;
                            splitPage.paintUrl = page.paintUrl;
                            splitPage.lineIndex = page.index;
                            splitPage.height = 1000;
                            splitPage.index = splitPage.pageIndex = pageCount + offset + 1;
                            splitPage.offsetY = offset * 1000;
                            splitPage.endOffset = splitPage.offsetY + splitPage.height;
                            splitPage.setHead(page.width, splitPage.endOffset);
                            splitPage.size = page.size;
                            splitPage.chapter = chapter;
                            pageList.add(splitPage);
                        }
                        // A height that is an exact multiple of 1000, such as 2000, leaves no
                        // remainder and gives only the full slices.
                        if (rem != 0)
                        {
                            splitPage = new CartoonChapter.Page(chapter);
                            splitPage.type = page.type;
                            splitPage.width = page.width;
                            splitPage.paintUrl = page.paintUrl;
                            splitPage.lineIndex = page.index;
                            splitPage.index = splitPage.pageIndex = pageCount + offset + 1;
                            splitPage.height = rem;
                            splitPage.offsetY = offset * 1000;
                            splitPage.endOffset = splitPage.offsetY + splitPage.height;
                            splitPage.setHead(page.width, splitPage.endOffset);
                            splitPage.size = page.size;
                            splitPage.chapter = chapter;
                            pageList.add(splitPage);
                            ++pageCount;
                        }
                        pageCount += count;
                    }
                    else
                    {
                        page.index = page.pageIndex = ++pageCount;
                        pageList.add(page);
                    }
                }
                // When no page was produced, chapter.pages is left as the CartoonChapter
                // constructor set it.
                if (pageList.size() > 0)
                    chapter.pages = pageList;
            }
        }
        catch (JSONException e)
        {
            chapter = null;
            LOG.E("CartoonLoader", "parseHeader()---json parse exception");
        }
        return chapter;
    }

    /**
     * Created lazily by getDecodeOptions and then handed to every caller.
     */
    private static BitmapFactory.Options decodeOptions;

    /**
     * A missing file gives "" rather than an exception, which callers such as getPaintSize then
     * fail to parse as JSON. Read errors propagate, and both streams are closed in finally either
     * way. The bytes are decoded as UTF-8.
     */
    public static final String readFileToString(final String path) throws IOException
    {
        ByteArrayOutputStream bos = null;
        BufferedInputStream is = null;
        try
        {
            File jsonFile = new File(path);
            if (!jsonFile.exists()) return "";
            bos = new ByteArrayOutputStream();
            is = new BufferedInputStream(new FileInputStream(jsonFile));
            int length = 0;
            byte[] buffer = new byte[4 * 1024];
            while ((length = is.read(buffer, 0, buffer.length)) > 0)
            {
                bos.write(buffer, 0, length);
            }

            return new String(bos.toByteArray(), "UTF-8");
        }
        finally
        {
            FILE.close(is);
            FILE.close(bos);
        }
    }

    /**
     * onCancel casts its argument to a String book id and cancels that comic's header download
     * through the CartoonHeadManager singleton.
     */
    public static final void showDownloadOpeningDialog(String cartoonId)
    {
        APP.ProgressDialogListener dListener = new APP.ProgressDialogListener()
        {

            @Override
            public void onCancel(Object obj)
            {
                String bookId = (String) obj;
                CartoonHeadManager.getInstance().cancelTask(bookId);
            }
        };
        APP.showProgressDialog(APP.getString(R.string.opening_tip), dListener, cartoonId);
    }

    /**
     * Same dialog as showDownloadOpeningDialog, but cancelling hands the book id to
     * AutoOrderFeeManager.disposeFee instead of stopping a download.
     */
    public static final void showOpeningDialog(String cartoonId)
    {
        APP.ProgressDialogListener dListener = new APP.ProgressDialogListener()
        {

            @Override
            public void onCancel(Object obj)
            {
                String bookId = (String) obj;
                AutoOrderFeeManager.getInstance().disposeFee(bookId);
            }
        };
        APP.showProgressDialog(APP.getString(R.string.opening_tip), dListener, cartoonId);
    }

    /**
     * Sorts in place by ascending paintId, and lists with fewer than two tasks are left untouched.
     * Comparing with < and == instead of subtracting cannot overflow for extreme ids.
     */
    public static final void sortDownloads(ArrayList<PaintDownloadTask> tasks)
    {
        if (tasks != null && tasks.size() >= 2)
        {
            Collections.sort(tasks, new Comparator<PaintDownloadTask>()
            {
                @Override
                public int compare(PaintDownloadTask lhs, PaintDownloadTask rhs)
                {
                    return (lhs.paintId < rhs.paintId) ? -1 : ((lhs.paintId == rhs.paintId) ? 0 : 1);
                }
            });
        }
    }

    /**
     * Refreshes the pinyin fields from the name, with a null or empty name treated as "". It
     * stamps read and update times, saves the record, and moves the book to the front only when
     * the shelf is sorted by time.
     */
    public static final void updateBookInfo(BookItem book)
    {
        if (book == null)
        {
            return;
        }
        String pinyin = TextUtils.isEmpty(book.mName) ? "" : book.mName;
        try
        { // 拼音需要 SO库。
            book.mPinYin = core.getPinYinStr(pinyin);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }

        book.mPinYinAll = SearchLocalBookUtil.getPinYin(pinyin);
        book.mReadTime = System.currentTimeMillis();
        book.mLastUpdateDate = System.currentTimeMillis();
        DBAdapter.getInstance().updateBook(book);
        if (BookSHUtil.isTimeSort())
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
    }

//    获取或者创建漫画
    public static final BookItem getOrCreateBook(String cartoonId, int chapterId, int pageId, String cartoonName)
    {
        // A non-numeric cartoonId throws NumberFormatException here. A new record's file path is
        // the given chapter's paint path.
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (book == null)
        {
            // 创建
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            setReadPosition(book, chapterId, pageId);
            book.mName = cartoonName;
            book.mID = CartoonUtil.saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            CartoonHelper.setFristOpenBook(true);
        }
        else
        {
            // An existing record is renamed to the current title and saved again through
            // updateBookInfo. Unlike createOrOpenBook, no cover download is requested on either
            // path.
            CartoonHelper.setFristOpenBook(false);
            book.mName = cartoonName; // 保持书名的更新
            CartoonUtil.updateBookInfo(book);
        }
        return book;
    }

    /**
     * Example: chapter 3, page 12 gives "$##3-12##$" followed by the fixed
     * ${"modelIndexSupport":0} suffix.
     */
    public static final void setReadPosition(BookItem book, int chapterId, int pageId)
    {
        book.mReadPosition = PAGE_PREFIX + chapterId + SEPARATOR + pageId + PAGE_SUFFIX + "${\"modelIndexSupport\":0}";
    }

    /**
     * Decodes in two passes: first only the bounds are read, then the pixels are decoded at the
     * chosen sample size. Null data or a non-positive length returns null, and any Exception
     * during decoding is logged and also gives null.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int offset, int length, int width, int height)
    {
        if (data == null || length <= 0)
        {
            return null;
        }
        Bitmap bm = null;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, offset, length, options);

            long memoryNow = getAvailableMemory();
            options.inJustDecodeBounds = false;
            options.inSampleSize = calcSampleSize(options, width, height);

            // Cost is estimated at 2 bytes per pixel to match RGB_565. For example, with
            // 20,000,000 bytes free a 4000x3000 image at sample 1 needs 24,000,000, which is over
            // 80% (16,000,000), so the sample becomes 2 and the need drops to 6,000,000. Doubling
            // stops once the sample size reaches 8, even if memory is still short.
            long memoryNeeded = estimateBytes(options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize);
            while (memoryNeeded > 0.8 * memoryNow && options.inSampleSize < MAX_SAMPLE_SIZE)
            {
                options.inSampleSize *= 2;
                memoryNeeded = estimateBytes(options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize);
            }
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            bm = BitmapFactory.decodeByteArray(data, offset, length, options);
        }
        catch (Exception e)
        {
            LOG.E("CartoonTool", "解码失败", e);
        }
        return bm;
    }

    /**
     * Does nothing, not even the rename, when a record for this id already exists. Otherwise the
     * file is moved to the chapter's paint path, and a book with no name and the given source is
     * created.
     */
    public static final void renameAndCreateBook(String bookPath, String cartoonId, int chapterId, int pageId,int bookSrc)
    {
        BookItem book = CartoonUtil.findBookById(cartoonId);
        if (book != null)
        {
            return;
        }
        String cartoonPath = PATH.getPaintPath(cartoonId, String.valueOf(chapterId));
        if (!cartoonPath.equals(bookPath))
        {
            FILE.rename(bookPath, cartoonPath);
        }
        createOrOpenBook(cartoonId, chapterId, pageId, null, bookSrc, false, null);
    }

    /**
     * 格式化大小 ,8.30MB,1.50GB
     */
    public static String formatSize(long size)
    {
        float calSize = (float) (size / 1024f / 1024f);
        StringBuilder builder = new StringBuilder();
        DecimalFormat df = new DecimalFormat("0.00");
        if (calSize > 1024)
            builder.append(df.format(calSize / 1024f)).append("GB");
        else
            builder.append(df.format(calSize)).append("MB");
        return builder.toString();
    }

    /**
     * Output is row-major, 4 bytes per pixel in B, G, R, A order. Pixel (x, y) starts at (x + y *
     * w) * 4, so in a 10-wide bitmap pixel (2, 3) starts at byte 128. A null bitmap throws.
     */
    public static byte[] bitmapToBytes(final Bitmap bitmap)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        byte[] data = new byte[w * h * 4]; // 每个像素4个字节

        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                int pixel = bitmap.getPixel(x, y);

                // 依次写入 B、G、R、A 分量
                data[(x + y * w) * 4] = (byte) (pixel & 0xff);
                data[(x + y * w) * 4 + 1] = (byte) (pixel >> 8 & 0xff);
                data[(x + y * w) * 4 + 2] = (byte) (pixel >> 16 & 0xff);
                data[(x + y * w) * 4 + 3] = (byte) (pixel >> 24 & 0xff);
            }
        }
        return data;
    }

    /**
     * Returns null for a null or empty id; a non-numeric id throws NumberFormatException.
     */
    public static final BookItem findBookById(String id)
    {
        if (!TextUtils.isEmpty(id))
        {
            return DBAdapter.getInstance().queryBookID(Integer.parseInt(id));
        }
        return null;
    }

    /** The file the shared page image of the page at this read position is written to. */
    public static String getShareImagePath(String readPosition)
    {
        // The name comes from the position's String hashCode. A null position hashes the text
        // "null", equal positions share one file, and a negative hash puts a minus sign in the
        // name.
        return PATH.getImageSaveDir() + "share_" + String.valueOf(readPosition).hashCode() + ".jpg";
    }

    /**
     * Example: ("12", 3) gives "12_3".
     */
    public static String buildKey(String cartoonId, int paintId)
    {
        return cartoonId + '_' + paintId;
    }

    /**
     * Example: ("12", 3, true) gives "Core_12_3_true", so free and paid copies of a chapter get
     * different keys.
     */
    public static String buildCoreKey(String cartoonId, int paintId, boolean free)
    {
        return "Core_" + cartoonId + '_' + paintId + '_' + free;
    }

    /**
     * Headroom left before the heap limit is max minus the in-use part of the allocated heap. For
     * example, max 256 MB, total 100 MB and free 20 MB leave 176 MB.
     */
    private static long getAvailableMemory()
    {
        Runtime run = Runtime.getRuntime();
        long max = run.maxMemory();// 最大可用内存
        long total = run.totalMemory();// 当前分配的内存
        long free = run.freeMemory();// 分配的内存中还没有使用的内存
        long usable = max - (total - free);// 最大可用内存 - 已用内存 =
                                           // 剩余（可用）内存
        return usable;
    }

    private static long estimateBytes(int w, int h)
    {
        return (long) w * h * 2L;
    }

    // 分享用的漫画图片路径
    public static final String getShareCartoonPicPath(String path)
    {
        // The path is appended directly after the fixed name with no separator, so the given path
        // must begin with whatever separator is wanted.
        return PATH.getCacheDir() + "Share_Cartoon_Pic" + path;
    }

    public static final boolean isOpenTypeTwo(int openType)
    {
        return 2 == openType ? true : false;
    }

    /**
     * True only for open types 11 and 9.
     */
    public static final boolean isSpecialOpenType(int openType)
    {
        return (11 == openType || openType == 9);
    }

    /**
     * Marks the record as complete and sets mType to 5 before saving, and returns the row id that
     * callers store as mID. A null book returns -1. isOnLine chooses insertUpdateBook keyed by
     * mBookID over a plain insertBook.
     */
    public static final long saveBook(BookItem book, boolean isOnLine)
    {
        if (book == null)
        {
            return -1;
        }
        book.mDownTotalSize = COMPLETE_FLAG;
        book.mType = 5;
        if (isOnLine)
        {
            return DBAdapter.getInstance().insertUpdateBook(book, book.mBookID);
        }
        return DBAdapter.getInstance().insertBook(book);
    }

    // 打开漫画:打开一本正版漫画。
    public static final BookItem openBook(String cartoonId, int chapterId, int pageId)
    {
        return openBookWithName(cartoonId, chapterId, pageId, null);
    }

    public static final BookItem openBookWithName(String cartoonId, int chapterId, int pageId, String cartoonName)
    {
        return CartoonUtil.createOrOpenBook(cartoonId, chapterId, pageId, cartoonName, 0, false, null);
    }

    /**
     * Returns null for a null or empty id. An existing record is returned unchanged unless
     * isZipFile is set. A zip file always builds and saves a new record, even when one exists, and
     * saves it through the insert-or-update path.
     */
    public static final BookItem createOrOpenBook(String cartoonId, int chapterId, int pageId, String cartoonName, int bookSrc, boolean isZipFile, String filePath)
    {
        if (StringUtil.isNullOrEmpty(cartoonId))
        {
            return null;
        }
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (book != null && !isZipFile)
        {
            CartoonHelper.setFristOpenBook(false);
        }
        else
        {
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
            if (!StringUtil.isEmpty(cartoonName))
            {
                book.mName = cartoonName;
            }
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mBookSrc = bookSrc;
            CartoonUtil.setReadPosition(book, chapterId, pageId);
            book.mID = CartoonUtil.saveBook(book, isZipFile);
            
            // For zip files the temporary file path is sent in a bundle with message 122 for the
            // book's file. This branch does not move the book to the front of the shelf.
            if (isZipFile)
            {
                Bundle bundle = new Bundle();
                bundle.putString("cloudBookPathTmp", filePath);
                APP.sendMessage(122, book.mFile, bundle);
            }
            else
            {

                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
                String iURL = URL.URL_COVER_DOWNLOAD + cartoonId;
                iURL = URL.appendURLParam(iURL);
                // The cover download is only started on the main thread and only when no cover
                // file exists yet; calls from other threads save the book without requesting a
                // cover.
                if (Looper.myLooper() == Looper.getMainLooper())
                {
                    String coverName = PATH.getCoverPathName(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
                    if (!FILE.isExist(coverName))
                    { // 封面不存在时才下载
                        VolleyLoader.getInstance().get(iURL, coverName, null);
                    }
                } 
            }

            CartoonHelper.setFristOpenBook(true);
        }

        return book;
    }

    /**
     * Same lookup as getOrCreateBook, but a new record also gets the author and the source type.
     * An existing record is returned without being renamed or saved again.
     */
    public static final BookItem findOrCreateBookWithAuthor(String cartoonId, int chapterId, int pageId, String cartoonName, String author, int openFromType)
    {
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (book == null)
        {
            // 创建
            book = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
            book.mBookID = Integer.parseInt(cartoonId);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            book.mName = cartoonName;
            book.mAuthor = author;
            book.mBookSrc = openFromType;
            setReadPosition(book, chapterId, pageId);
            book.mID = saveBook(book, false);
            DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            CartoonHelper.setFristOpenBook(true);
        }
        else
        {
            CartoonHelper.setFristOpenBook(false);
        }

        return book;
    }

    public static final boolean isCompleteFlag(int flag)
    {
        return CartoonUtil.COMPLETE_FLAG == flag;
    }

    public static final boolean isDownloadComplete(BookItem book)
    {
        return book != null && isCompleteFlag(book.mDownTotalSize);
    }

    /**
     * Null pages and pages whose index is Integer.MIN_VALUE or Integer.MAX_VALUE are treated as
     * sentinels.
     */
    public static final boolean isSentinelPage(CartoonChapter.Page page)
    {
        return page == null || page.index == Integer.MIN_VALUE || page.index == Integer.MAX_VALUE;
    }

    /**
     * attr and all of its fields except timestamp are required, so a missing one throws
     * JSONException to the caller. freecp and chapters may be absent, giving no free chapters and
     * no chapters.
     */
    public static final BookDownloadTask parseCartoonInfo(String jsonData) throws JSONException
    {
        JSONObject json = new JSONObject(jsonData);
        JSONObject attr = json.getJSONObject(CartoonUtil.KEY_ATTR);
        JSONArray freecps = json.optJSONArray(CartoonUtil.KEY_FREE_CP);

        String id = attr.getString(CartoonUtil.KEY_ATTR_BOOK_ID);
        String name = attr.getString(CartoonUtil.KEY_BOOK_NAME);
        int totalcp = attr.getInt(CartoonUtil.KEY_TOTAL_CP);
        String author = attr.getString(CartoonUtil.KEY_AUTHOR);
        String cs = attr.getString(CartoonUtil.KEY_CS);
        int version = attr.getInt(CartoonUtil.KEY_VERSION);
        long timestamp = attr.optLong(CartoonUtil.KEY_TIMESTAMP);

        BookDownloadTask config = new BookDownloadTask();
        config.version = version;
        config.bookId = id;
        config.author = author;
        config.bookName = name;
        config.chapterCount = totalcp;
        config.cs = cs;
        config.timestamp = timestamp;

        // 免费章节索引
        int l = freecps == null ? 0 : freecps.length();
        ArrayList<Integer> nfc = new ArrayList<>(l);
        for (int i = 0; i < l; ++i)
        {
            nfc.add(freecps.getInt(i));
        }

        // 章节信息
        JSONArray chaps = json.optJSONArray(KEY_CHAPTERS);
        l = chaps == null ? 0 : chaps.length();
        // A chapter is free when its id appears in the freecp list. For example, freecp [1, 2]
        // with chapter ids 1, 2 and 3 marks 1 and 2 as free and 3 as paid.
        for (int i = 0; i < l; ++i)
        {
            JSONObject chap = chaps.getJSONObject(i);
            int _id = chap.getInt(CartoonUtil.KEY_ID);
            String _name = chap.getString(CartoonUtil.KEY_CHAPTER_NAME);
            int size = chap.optInt(CartoonUtil.KEY_CHAPTER_SIZE);
            ChapterDownloadItem c = new ChapterDownloadItem(id, _id, _name, size);
            c.free = nfc.contains(_id);
            config.addPaint(c);
        }
        return config;
    }

    // 公共打开重新计费界面的方法
    public static final void openReFee(Activity activity, String url)
    {
        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityReFee.class);
        intent.putExtra("url", url);
        APP.startActivity(intent);
        Util.feeEnterAnim(activity);
    }
    
    public static final void openCartoonDefault (int cartoonId, int chapterId, int pageId)
    {
        CartoonUtil.openCartoon(cartoonId, chapterId, pageId, false);
    }
    
    /**
     * Any read or parse failure gives 0. A missing list file comes back as "", which fails to
     * parse, so it also gives 0.
     */
    public static int getPaintSize(String cartoonId)
    {
        String path = PATH.getPaintListPath(cartoonId);
        try
        {
            String jsonData = readFileToString(path);
            BookDownloadTask configs = parseCartoonInfo(jsonData);
            return configs.getSize();
        }
        catch (JSONException e)
        {
            LOG.e(e);
        }
        catch (IOException e)
        {
            LOG.e(e);
        }
        return 0;
    }
    
    /**
     * Returns a power of two that keeps both half-dimensions at or above the target. For example,
     * 4000x3000 bounds with a 1000x750 target go 1, 2, 4: at 4, 1500 / 4 = 375 is below 750, so
     * the result is 4. Images already within the target give 1.
     */
    public static int calcSampleSize(BitmapFactory.Options options, int width, int height)
    {
        int heightRatio;
        int widthRatio;

        int inSampleSize = 1;
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > height || outWidth > width)
        {
            heightRatio = outHeight / 2;
            widthRatio = outWidth / 2;

            while ((heightRatio / inSampleSize) >= height && (widthRatio / inSampleSize) >= width)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /**
     * Every caller gets the same RGB_565 Options instance, so any field one caller changes is seen
     * by all later callers.
     */
    public static BitmapFactory.Options getDecodeOptions()
    {
        if (decodeOptions == null)
        {
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return decodeOptions;
    }
    
    /**
     * 当前网络类型
     */
    public static String getNetworkType()
    {
        String netType;
        // -1 shows the no-network string, 1 shows WIFI, 3 shows 3G and 4 shows 4G, and any other
        // value is reported as 2G.
        switch (DeviceInfor.parserNetType())
        {
        case -1:
            netType = APP.getString(R.string.cartoon_net_invalid);
            break;
        case 1:
            netType = "WIFI";
            break;
        case 3:
            netType = "3G";
            break;
        case 4:
            netType = "4G";
            break;
        default:
            netType = "2G";
            break;
        }
        return netType;
    }
    
    public static int calcColumnCount(Context context)
    {
        int screenWidth = DeviceInfor.DisplayWidth();
        int paddingLeft = Util.dipToPixel2(context, 15);
        int cartoonColumnwidth = Util.dipToPixel2(context, 115);
        // For example, a 1080-pixel screen where 15 dp and 115 dp convert to 45 and 345 pixels
        // gives (1080 - 45) / 345 = 3 columns. Narrower screens are still raised to 3.
        int columnCount = (screenWidth - paddingLeft) / cartoonColumnwidth;
        if (columnCount < CartoonUtil.MIN_COLUMN_COUNT)
        {
            columnCount = CartoonUtil.MIN_COLUMN_COUNT;
        }
        return columnCount;
    }

    public static BitmapFactory.Options createDecodeOptions(int w, int h,
            boolean notnull)
    {
        BitmapFactory.Options bmOpts = new BitmapFactory.Options();
        // ARGB_4444 when notnull is true, RGB_565 otherwise.
        if (notnull)
        {
            bmOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        } else
        {
            bmOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        bmOpts.inDither = false;
        bmOpts.inPurgeable = true;
        bmOpts.inInputShareable = true;
        bmOpts.inTempStorage = new byte[16 * 1024];
        return bmOpts;
    }

    /**
     * 生成漫画页面的key，以便cache
     */
    public static String buildPageCacheKey(String cartoonId, int paintId, int index)
    {
        // Example: ("12", 3, 5) gives "PageCache_12_3_5".
        return "PageCache_" + cartoonId + '_' + paintId + '_' + index;
    }
    
    // 从阅读位置 "$##章节-页码##$" 中解析章节和页码，解析失败时为 {1, 1}
    public static final int[] parsePageSize(String readPosition)
    {
        // {1, 1} is returned when nothing can be parsed, including for a null position. If only
        // the page fails, the chapter already parsed is kept, so "$##4-x##$" gives {4, 1}.
        int[] ps = new int[]{1, 1};
        try // EXPECT IndexOutOfBoundsException & NumberFormatException
        {
            // For "$##3-12##$..." the first "##$" is at 7, so substring(3, 7) is "3-12", and
            // splitting on "-" gives {3, 12}.
            String sz = readPosition.substring(readPosition.indexOf(PAGE_PREFIX) + 3, readPosition.indexOf(PAGE_SUFFIX));
            String[] str = sz.split(SEPARATOR);
            ps[0] = Integer.parseInt(str[0]);
            ps[1] = Integer.parseInt(str[1]);
        }
        catch (Exception e)
        {
        }
        return ps;
    }
}
