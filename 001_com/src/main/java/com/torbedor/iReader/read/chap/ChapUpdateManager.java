/*
 * Singleton that finds shelf books with new chapters and reports how many books newly gained a
 * count. checkUpdate first starts the magazine check in BookUpdateChecker. It then builds a form
 * body of comma-separated book ids read from the book table, split by type (26, 27 and others),
 * and posts it. The JSON reply's "ting", "readingGroup" and "reader" arrays are each compared with
 * locally cached chapter counts, and every book that is behind gets the server count stored as
 * mNewChapCount. The total is sent as message 116, with -1 for an empty request or a failure.
 * buildUpdateParams fills cachedBookIds, which countReaderUpdates later reads, so the request must
 * be built before the reply is handled.
 */
package com.torbedor.iReader.read.chap;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.fetcher.VoiceFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.core.BaseHttpListener;
import app.core.PreferenceStore;
import app.core.ResultHolder;
import app.core.UpdateQuery;

public class ChapUpdateManager
{

    private static ChapUpdateManager instance = null;
    /**
     * Per-type count strings kept for outside callers through the synchronized accessors below;
     * insertion order is preserved.
     */
    private LinkedHashMap<Integer, String> chapterCounts;
    /**
     * When false, type 26 rows are neither queried nor sent.
     */
    private boolean canRequestListenBookUpdate;
    /**
     * Book ids (as strings) whose downtotalsize passes CartoonUtil.isCompleteFlag. The list is
     * never cleared, so it grows across checks, but it is only used for membership tests.
     */
    private ArrayList<String> cachedBookIds;

    private ChapUpdateManager()
    {
        this.canRequestListenBookUpdate = true;
        this.chapterCounts = new LinkedHashMap();
        this.cachedBookIds = new ArrayList();

    }

    /**
     * Reads the "ting" array and compares each chapterCnt with VoiceFetcher's cached count for
     * type 26. A cached 0 means nothing is known locally, so the entry is skipped. Example: server
     * 30, cached 25, mNewChapCount 0 stores 30 and adds 1; a later reply of 31 stores 31 without
     * adding again. Any exception, including a missing "ting" key, returns 0, but database writes
     * already made stay in place.
     */
    private int countTingUpdates(JSONObject object)
    {
        int i = 0;
        try
        {
            JSONArray tings = object.getJSONArray("ting");
            int ting_count = tings == null ? 0 : tings.length();
            for (int idx = 0; idx < ting_count; idx++)
            {
                JSONObject ting = (JSONObject) tings.get(idx);
                if (ting.has("bookId") && ting.has("chapterCnt"))
                {
                    int chapterCnt = ting.getInt("chapterCnt");
                    int bookId = ting.getInt("bookId");
                    int i2 = VoiceFetcher.getCachedChapterCount(26, bookId);
                    if (chapterCnt > i2 && i2 != 0)
                    {

                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                i++;
                            }
                            bookItem.mNewChapCount = chapterCnt;
                            DBAdapter.getInstance().updateBook(bookItem);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            return 0;
        }
        return i;
    }

    private void checkMagazineUpdates()
    {
        new BookUpdateChecker().checkUpdate(new UpdateQuery()
        {
            @Override
            public ArrayList<MagicIndex> queryUpdateBooks(int maxNum)
            {
                return DBAdapter.getInstance().queryMagazineUpdateBook(maxNum);
            }
        });
    }

    /**
     * Does the same for "readingGroup" entries, which are matched to type 27 books through both
     * the cache lookup and the database lookup.
     */
    private int countAlbumUpdates(JSONObject object)
    {
        int i = 0;
        try
        {
            JSONArray rg = object.getJSONArray("readingGroup");
            int albumCount = rg == null ? 0 : rg.length();
            for (int idx = 0; idx < albumCount; idx++)
            {
                JSONObject album = (JSONObject) rg.get(idx);
                if (album.has("albumId") && album.has("issueCount"))
                {
                    // Despite its name, album_id holds the server's issue count, and bookId holds
                    // the album id.
                    int album_id = album.getInt("issueCount");
                    int bookId = album.getInt("albumId");
                    int calCnt = VoiceFetcher.getCachedChapterCount(27, bookId);
                    if (album_id > calCnt && calCnt != 0)
                    {
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, 27);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                i++;
                            }
                            bookItem.mNewChapCount = album_id;
                            DBAdapter.getInstance().updateBook(bookItem);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            return 0;
        }
        return i;
    }

    /**
     * Local counts come from CartoonUtil.getPaintSize for ids in cachedBookIds, and from the saved
     * chapter-list XML otherwise. When there is no list file, readChapterCount returns
     * Integer.MAX_VALUE, which no server count exceeds, so the book is skipped. Matching books
     * also get their count written to PreferenceStore under "bookKey" plus the id.
     */
    private int countReaderUpdates(JSONObject object)
    {
        int i = 0;
        try
        {
            JSONArray r = object.getJSONArray("reader");
            int reader_count = r == null ? 0 : r.length();
            for (int idx = 0; idx < reader_count; idx++)
            {
                JSONObject reader = (JSONObject) r.get(idx);
                if (reader.has("bookId") && reader.has("chapterCnt"))
                {
                    int chapterCnt = reader.getInt("chapterCnt");
                    int bookId = reader.getInt("bookId");
                    int localChapterCnt;
                    if (this.cachedBookIds.contains(String.valueOf(bookId)))
                    {
                        localChapterCnt = CartoonUtil.getPaintSize(String.valueOf(bookId));
                    }
                    else
                    {
                        localChapterCnt = readChapterCount(bookId);
                    }
                    if (chapterCnt > localChapterCnt && localChapterCnt != 0)
                    {
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                i++;
                            }
                            bookItem.mNewChapCount = chapterCnt;
                            DBAdapter.getInstance().updateBook(bookItem);
                            PreferenceStore.getInstance().putInt("bookKey" + bookId, bookItem.mNewChapCount);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            return 0;
        }
        return i;
    }

    /**
     * Each counter catches its own errors and returns 0, so a null or partial reply still sends a
     * total, possibly 0. markDataChanged runs even when nothing changed.
     */
    private void notifyUpdateCount(JSONObject object)
    {
        try
        {
            int tingNum = countTingUpdates(object);
            int album = countAlbumUpdates(object);
            int reader = countReaderUpdates(object);
            int counts = tingNum + album + reader;
            CloudSyncManager.getInstance().markDataChanged();
            APP.sendMessage(116, counts);
        }
        catch (Exception e)
        {
            APP.sendMessage(116, -1);
            LOG.e(e);
        }
    }

    /**
     * Returns vsCount from TotalRecordXmlHandler. It stays Integer.MAX_VALUE when the file is
     * missing or parsing fails, because the assignment is the last step of the try.
     */
    private int readChapterCount(int bookId)
    {
        int chapterCount = Integer.MAX_VALUE;
        File file = new File(PATH.getChapListPathName_New(bookId));
        FileInputStream in = null;
        try
        {
            if(!file.exists()){
                return chapterCount;
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            TotalRecordXmlHandler handler = new TotalRecordXmlHandler();
            reader.setContentHandler(handler);
            in = new FileInputStream(file);
            reader.parse(new InputSource(in));
            chapterCount = handler.vsCount;
        }
        catch (Exception e)
        {
        }
        finally
        {
            FILE.close(in);
        }
        return chapterCount;
    }

    /**
     * Lazily creates the instance while holding the class lock.
     */
    public static ChapUpdateManager getInstance()
    {
        synchronized (ChapUpdateManager.class)
        {
            if (instance == null)
            {
                instance = new ChapUpdateManager();
            }
        }
        return instance;
    }

    public synchronized String getChapterCount(int vType)
    {
        return chapterCounts.get(vType);
    }

    public synchronized void putChapterCount(int vType, String count)
    {
        chapterCounts.put(vType, count);
    }

    public synchronized void clearChapterCounts()
    {
        chapterCounts.clear();
    }

    public void setCanRequestListenBookUpdate(boolean canRequest)
    {
        canRequestListenBookUpdate = canRequest;
    }

    private void requestUpdates(String url, byte[] body)
    {
        com.torbedor.iReader.idea.HttpJsonLoader<JSONObject> request = new com.torbedor.iReader.idea.HttpJsonLoader<JSONObject>()
        {

            @Override
            public JSONObject parseResponse(String resp) throws JSONException
            {
                return new JSONObject(resp);
            }
        };

        request.setOnHttpJsonEventListener(new BaseHttpListener<JSONObject>()
        {

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                // Failures send -1, the same signal as having nothing to request.
                APP.sendMessage(116, -1);
            }

            @Override
            public ResultHolder<JSONObject> onResult(ResultHolder<JSONObject> result)
            {
                // The counting runs in onResult before the superclass handles the result;
                // onSuccess is left empty.
                JSONObject data = result.value;
                notifyUpdateCount(data);
                return super.onResult(result);
            }

            @Override
            public void onSuccess(ResultHolder<JSONObject> result)
            {
            }
        });
        request.postBytes(url, body);
    }

    private String buildUpdateParams()
    {
        int i = 0;
        StringBuilder idSb = new StringBuilder();
        StringBuilder tingBookIdSb = new StringBuilder();
        StringBuilder albumIdSb = new StringBuilder();
        try
        {
            // With listening allowed, the condition becomes `type == "10" or type == "24" or
            // downtotalsize == "4369" or type=26 or type=27`.
            String where = "type == \"10\" or type == \"24\" or downtotalsize == \"4369\"";
            if (this.canRequestListenBookUpdate)
            {
                where += " or type=26";
            }
            where += " or " + "type" + "=" + 27;

            // Rows come newest-read first, so the 50-book limit keeps the most recently read
            // books.
            Cursor cursor = DBAdapter.getInstance().queryBooks(where, "readlasttime desc", null);
            while (cursor.moveToNext())
            {
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                int bookStatus = cursor.getInt(cursor.getColumnIndex("bookstatus"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int downtotalsize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
                if (!TextUtils.isEmpty(bookId))
                {
                    // This runs before the limit and status checks, so rows skipped below can
                    // still join cachedBookIds.
                    if (CartoonUtil.isCompleteFlag(downtotalsize))
                    {
                        this.cachedBookIds.add(bookId);
                    }
                    // i counts every row that reaches the type branch, including type 26 rows that
                    // are not appended. Rows after the fiftieth, and rows with bookStatus 1, are
                    // skipped.
                    if (i >= 50 || bookStatus == 1)
                    {
                        continue;
                    }
                    if (type == 26)
                    {
                        if (this.canRequestListenBookUpdate)
                        {
                            tingBookIdSb.append(bookId + ",");
                        }
                    }
                    else if (type == 27)
                    {
                        albumIdSb.append(bookId + ",");
                    }
                    else
                    {
                        idSb.append(bookId + ",");
                    }
                    i++;

                }
            }
            cursor.close();
            // Removes the trailing comma left by the loop.
            if (!TextUtils.isEmpty(idSb))
            {
                idSb.deleteCharAt(idSb.length() - 1);
            }
            if (!TextUtils.isEmpty(tingBookIdSb))
            {
                tingBookIdSb.deleteCharAt(tingBookIdSb.length() - 1);
            }
            if (!TextUtils.isEmpty(albumIdSb))
            {
                albumIdSb.deleteCharAt(albumIdSb.length() - 1);
            }
            String ids = idSb.toString();
            String tingBookIds = tingBookIdSb.toString();
            String albumIds = albumIdSb.toString();
            if ((TextUtils.isEmpty(ids) && TextUtils.isEmpty(tingBookIds)) && TextUtils.isEmpty(albumIds))
            {
                return "";
            }
            // Reuses the builder for the form body. Example: ids "1,2", no ting ids and album ids
            // "5" give "bookIds=1,2&albumIds=5". With no plain ids the body starts with "&", as in
            // "&tingBookIds=7".
            idSb = new StringBuilder();
            if (!TextUtils.isEmpty(ids))
            {
                idSb.append("bookIds=");
                idSb.append(ids);
            }
            if (!TextUtils.isEmpty(tingBookIds))
            {
                idSb.append("&");
                idSb.append("tingBookIds=");
                idSb.append(tingBookIds);
            }
            if (!TextUtils.isEmpty(albumIds))
            {
                idSb.append("&");
                idSb.append("albumIds=");
                idSb.append(albumIds);
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
        }
        return idSb.toString();
    }

    /**
     * The magazine check reports separately and does not affect message 116, which is sent with -1
     * here when no eligible books were found.
     */
    public void checkUpdate()
    {
        checkMagazineUpdates();
        String params = buildUpdateParams();
        if (TextUtils.isEmpty(params))
        {
            APP.sendMessage(116, -1);
        }
        else
        {
            try
            {
                requestUpdates(URL.appendURLParam(URL.URL_CHAPTER_UPDATE), params.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                APP.sendMessage(116, -1);
                LOG.e(e);
            }
        }
    }

}
