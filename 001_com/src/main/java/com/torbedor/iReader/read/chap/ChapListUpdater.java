/*
 * Loads a magazine's cached chapter-list XML from local storage, parses it with the nested SAX
 * handler, and reports the result through MagazineCallback objects. It can also merge a fresh list
 * with the cached one and write the merge back as XML through a temporary file. fetchChapList runs
 * the load on a new thread guarded by the updating flag, then hands the parsed handler to the
 * local callback. The instance shares chapListPath, tempPath, magazineId and the cancelled flag
 * across calls, so the public entry points set the path and id before any load or save. Once
 * cancel() sets cancelled, loads return null, callbacks are skipped and saves stop before
 * renaming.
 */
package com.torbedor.iReader.read.chap;

import android.util.Xml;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import app.core.MagazineBookInfo;
import app.core.MagazineCallback;
import app.core.StringUtil;

/**
 * 章节目录更新（获取）器。
 *
 */
public class ChapListUpdater {

    /**
     * Appended to chapListPath to form tempPath, the file saveChapList writes before renaming it
     * over the real list; clearCache and failed loads delete it.
     */
    private static final String IFIX_SUFFIX = ".ifix";

    /**
     * Set by cancel() and never cleared in this class, so once true every later load returns null,
     * every callback is suppressed and saveChapList stops before touching the final file.
     */
    private boolean cancelled;
    private String chapListPath, tempPath;
    /**
     * cancel() cancels this client if one is set and then drops the reference.
     */
    private CacheHttpClient httpClient;

    /**
     * 内部使用的锁。
     */
    private volatile boolean updating = false;

    /**
     * magazineCallback receives local results and every error; netCallback receives only the
     * network result from notifyNetCallback.
     */
    private MagazineCallback magazineCallback, netCallback;
    /**
     * Sent back in every callback and overwritten by each public entry point, so it reflects the
     * most recent call.
     */
    private int magazineId;



    /**
     * 加载已缓存的章节目录文件（同步）。
     *
     * @return 已加载完的章节目录，可能为 <code>null</code>。
     */
    public ChapListHandler loadCachedChapList(int pMagicId) {
        // Stores the id and path on the instance so later error callbacks and saves refer to this
        // magazine.
        this.magazineId = pMagicId;
        chapListPath = buildChapListPath(pMagicId);
        return loadChapList(chapListPath);
    }


    public void clearCache(final int pMagicId, final int lastNewestProductId) {

        if (Device.getNetType() == -1) {
            return;// 无网络的情况下不删除本地缓存文件
        }

        magazineId = pMagicId;
        chapListPath = buildChapListPath(pMagicId);
        FILE.isExist(chapListPath);
        // tempPath is assigned only here; other methods reuse the value from the last clearCache
        // call.
        tempPath = chapListPath + IFIX_SUFFIX;
        // Only the temporary file is removed; the chapter list at chapListPath stays on disk.
        FILE.delete(tempPath);
        // After this cancel() the instance ignores later loads, callbacks and saves.
        cancel();
    }



    private String buildChapListPath(int pMagicId) {
        return PATH.getChapListPathName_New(pMagicId);
    }

    /**
     * 加载已缓存的章节目录文件。
     *
     * @param pFileName
     *            文件路径
     * @return 已加载完的章节目录列表，可能为 <code>null</code>
     */
    private ChapListHandler loadChapList(
            String pFileName) {
        // Checked before touching the file, so a cancelled updater returns null without reading or
        // deleting anything.
        if (cancelled) {
            return null;
        }

        ChapListHandler ret = null;

        if (FILE.isExist(pFileName)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            FileInputStream in = null;

            try {
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // A new handler per call; the parse fills its code, ver, vs, newest and books
                // fields as SAX events arrive.
                ret = new ChapListHandler();
                in = new FileInputStream(pFileName);
                reader.setContentHandler(ret);
                // Any exception below discards the partly filled handler and sends the callback a
                // label naming the failure before null is returned.
                reader.parse(new InputSource(in));
            } catch (IOException e) {
                LOG.e(e);
                notifyError("--ParserConfigurationException--");
                ret = null;
            } catch (ParserConfigurationException e) {
                LOG.e(e);
                notifyError("--ParserConfigurationException--");
                ret = null;
            } catch (SAXException e) {
                LOG.e(e);
                notifyError("--SAXException--");
                ret = null;
            } finally {
                // Closes the stream on success and on every failure path.
                FILE.close(in);
            }
            // 解析失败时删除临时文件
            if (ret == null) {
                FILE.delete(tempPath);
            }
        } else {
            // A missing list file also clears the temp file and returns null.
            FILE.delete(tempPath);
        }
        return ret;
    }

    /**
     * 异步加载章节目录文件并回调。
     *
     * @param pMagicId
     *            期刊 ID
     */
    public synchronized void fetchChapList(final int pMagicId) {
        this.magazineId = pMagicId;
        // The id and path are set even while a load runs; the running worker reads these fields,
        // so its callback uses whatever id was set last.
        this.chapListPath = buildChapListPath(pMagicId);
        // Together with synchronized, this flag lets only one load thread run at a time; calls
        // made during a load are dropped, not queued.
        if (updating) {
            return;
        }
        updating = true;
        new Thread(new Runnable() {
            public void run() {
                // Runs on the new thread, so the callback below is invoked off the caller's
                // thread.
                ChapListHandler json = loadCachedChapList(magazineId);
                notifyMagazineCallback(json);
                // Cleared only after the callback returns, so a fetch started from inside the
                // callback is dropped.
                updating = false;
            }
        }).start();
    }


    /**
     * 设置本地章节目录的回调对象
     *
     * @param pMagazineCallback
     */
    public synchronized void setIMagicPeriodicalCallBack(
            MagazineCallback pMagazineCallback) {
        magazineCallback = pMagazineCallback;
    }

    public synchronized void setINetMagicPeriodicalCallBack(
            MagazineCallback pNetMagicPeriodicalCallback) {
        // Read only by notifyNetCallback.
        netCallback = pNetMagicPeriodicalCallback;
    }



    private void notifyMagazineCallback(ChapListHandler json) {
        if (json == null) {
            // A null handler covers both a missing file and a parse failure; after a parse failure
            // loadChapList has already sent one error, so the callback then sees a second one with
            // an empty message.
            notifyError("");
        } else if (magazineCallback != null) {
            // 中途取消，不用回调
            if (cancelled) {
                return;
            }
            // Passes the handler's own books list and newest entry; the final flag is always false
            // here, while notifyNetCallback computes it from vs.
            magazineCallback.onLoaded(
                    json.code, magazineId,
                    ChapListHandler.getNewest(json), json.books, false, "", false);
        }
    }

    private void notifyError(String errMsg) {
        if (cancelled) {
            return;
        }
        if (magazineCallback != null) {
          // Errors go only to magazineCallback, with empty code and null newest and books, even
          // when they arise on the network side.
          magazineCallback.onLoaded("", magazineId, null, null, false, errMsg, false);
        }
    }

    /**
     * 将更新后的 XML 章节目录保存到本地文件中。
     *
     */
    private void saveChapList(ChapListHandler newJson, ChapListHandler cachedJson) {
        // An empty book list returns early but a null one does not; in that case only cached books
        // can fill the output.
        if (newJson == null || cancelled
                || (newJson.books != null && newJson.books.size() == 0)) {
            return;
        }
        FileOutputStream out = null;
        MagazineBookInfo newest = ChapListHandler.getNewest(newJson);
        ArrayList<MagazineBookInfo> books = new ArrayList<MagazineBookInfo>();
        // 1 获取旧版本的期刊
        if (cachedJson != null && cachedJson.books != null
                && !cachedJson.books.isEmpty()) {
            // Cached books are kept only when both lists carry the same ver: cached ver "a" with 3
            // books and new ver "a" with 2 gives 5 entries, cached first, while a new ver "b"
            // keeps just the 2 new ones.
            String existVid = ChapListHandler.getVer(newJson);
            if (existVid.equals(ChapListHandler.getVer(cachedJson))) {
                books.addAll(cachedJson.books);
            }
        }
        // 2 获取新增的期刊
        if (newJson.books != null && !newJson.books.isEmpty()) {
            books.addAll(newJson.books);
        }
        // 3 获取newest
        if (newest == null && cachedJson != null) {
            // When the response has no newest entry, the cached one is written so the file keeps
            // it.
            newest = ChapListHandler.getNewest(cachedJson);
        }
        int bookCount = books.size();
        // Nothing to write, so the existing list file is left untouched.
        if (bookCount == 0) {
            return;
        }
        try {
            // Writing to the temp file first means a failed write never leaves a half-written list
            // at chapListPath.
            File file = new File(tempPath);
            file.createNewFile();
            out = new FileOutputStream(file);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(out, "UTF-8");
            xmlSerializer.startDocument("UTF-8", false);
            // Element names and nesting match what ChapListHandler parses, so loadChapList can
            // read the file back; no ver element is written, so a reloaded list has ver empty.
            xmlSerializer.startTag(null, ChapListHandler.TAG_RESULT);

            xmlSerializer.startTag(null, ChapListHandler.TAG_CODE);
            xmlSerializer.text(newJson.code);
            xmlSerializer.endTag(null, ChapListHandler.TAG_CODE);

            xmlSerializer.startTag(null, ChapListHandler.TAG_MSG);
            xmlSerializer.text("");
            xmlSerializer.endTag(null, ChapListHandler.TAG_MSG);

            xmlSerializer.startTag(null, ChapListHandler.TAG_VS);
            // vs comes from the new response, replacing the cached value.
            xmlSerializer.text(String
                    .valueOf(ChapListHandler.getVs(newJson)));
            xmlSerializer.endTag(null, ChapListHandler.TAG_VS);

            xmlSerializer.startTag(null, ChapListHandler.TAG_NEWEST);
            // An absent newest still writes an empty newest element.
            if (newest != null) {
                xmlSerializer.startTag(null, ChapListHandler.TAG_VID);
                xmlSerializer.text(newest.vid);
                xmlSerializer.endTag(null, ChapListHandler.TAG_VID);
                xmlSerializer.startTag(null, ChapListHandler.TAG_DT);
                xmlSerializer.text(newest.dt);
                xmlSerializer.endTag(null, ChapListHandler.TAG_DT);
            }
            xmlSerializer.endTag(null, ChapListHandler.TAG_NEWEST);

            xmlSerializer.startTag(null, ChapListHandler.TAG_DATA);
            for (int i = 0; i < bookCount; i++) {
                MagazineBookInfo info = books.get(i);
                xmlSerializer.startTag(null, ChapListHandler.TAG_BK);

                xmlSerializer.startTag(null, ChapListHandler.TAG_BID);
                // Null or empty fields become empty text, which the parser skips on reload,
                // leaving that field unset.
                xmlSerializer.text(StringUtil.isEmpty(info.bid) ? "" : info.bid);
                xmlSerializer.endTag(null, ChapListHandler.TAG_BID);

                xmlSerializer.startTag(null, ChapListHandler.TAG_NAME);
                xmlSerializer.text(StringUtil.isEmpty(info.name) ? "" : info.name);
                xmlSerializer.endTag(null, ChapListHandler.TAG_NAME);

                xmlSerializer.startTag(null, ChapListHandler.TAG_DISPLAY_NAME);
                xmlSerializer.text(StringUtil.isEmpty(info.displayName) ? "" : info.displayName);
                xmlSerializer.endTag(null, ChapListHandler.TAG_DISPLAY_NAME);

                xmlSerializer.startTag(null, ChapListHandler.TAG_VID);
                xmlSerializer.text(StringUtil.isEmpty(info.vid) ? "" : info.vid);
                xmlSerializer.endTag(null, ChapListHandler.TAG_VID);

                xmlSerializer.startTag(null, ChapListHandler.TAG_DT);
                xmlSerializer.text(StringUtil.isEmpty(info.dt) ? "" : info.dt);
                xmlSerializer.endTag(null, ChapListHandler.TAG_DT);

                xmlSerializer.startTag(null, ChapListHandler.TAG_PIC);
                xmlSerializer.text(StringUtil.isEmpty(info.pic) ? "" : info.pic);
                xmlSerializer.endTag(null, ChapListHandler.TAG_PIC);

                xmlSerializer.endTag(null, ChapListHandler.TAG_BK);
            }
            xmlSerializer.endTag(null, ChapListHandler.TAG_DATA);
            xmlSerializer.endTag(null, ChapListHandler.TAG_RESULT);
            xmlSerializer.endDocument();
        } catch (IOException e) {
            LOG.e(e);
            // A failed write returns before the rename, leaving the previous list in place.
            return;
        } finally {
            FILE.close(out);
        }
        // A cancel during the write leaves the temp file but never replaces the final list.
        if (cancelled) {
            return;
        }
        FILE.rename(tempPath, chapListPath);
        // Deleting tempPath after the rename removes it if the rename left it behind.
        FILE.delete(tempPath);
    }

    /**
     * 回调网络章节目录结果。
     */
    private void notifyNetCallback(ChapListHandler newJson, ChapListHandler cachedJson) {
        if (newJson == null) {
            // As with local loads, a null result becomes an error on magazineCallback, not
            // netCallback.
            notifyError("");
        } else if (netCallback != null) {
            // 中途取消，不用回调
            if (cancelled) {
                return;
            }
            // The last argument is true when there was no cache or the new vs is higher: cached vs
            // 5 and new vs 7 gives true, equal values give false.
            netCallback.onLoaded(
                    newJson.code, magazineId,
                    ChapListHandler.getNewest(newJson), newJson.books, false, "",
                    cachedJson == null || ChapListHandler.getVs(newJson) > ChapListHandler
                            .getVs(cachedJson));
        }
    }



    /**
     * 章节目录 XML 的解析器及解析结果。
     *
     */
    public static class ChapListHandler extends DefaultHandler2 {

        private static final String TAG_RESULT = "result";
        private static final String TAG_VER = "ver";
        private static final String TAG_CODE = "code";
        private static final String TAG_MSG = "msg";
        private static final String TAG_BODY = "body";
        private static final String TAG_DATA = "data";
        private static final String TAG_BK = "bk";
        private static final String TAG_NEWEST = "newest";
        private static final String TAG_VID = "vid";
        private static final String TAG_DT = "dt";
        private static final String TAG_VS = "vs";
        private static final String TAG_DISPLAY_NAME = "displayName";
        private static final String TAG_BID = "bid";
        private static final String TAG_NAME = "name";
        private static final String TAG_PIC = "pic";
        /**
         * Element flags are OR-ed into state on start and masked out on end, so state encodes the
         * open path; bid inside bk inside data gives 0x2 | 0x10 | 0x100 = 0x112.
         */
        private static final int FLAG_BK = 16;// 0x10
        private static final int FLAG_BID = 256;// 0x100
        /**
         * Leaf flags share bits: name 0x300 covers both bid 0x100 and vid 0x200, so closing name
         * clears both, e.g. 0x312 & ~0x300 = 0x12.
         */
        private static final int FLAG_NAME = 768;// 0x300
        private static final int FLAG_VID = 512;// 0x200
        private static final int FLAG_DT = 1024;// 0x400
        private static final int FLAG_PIC = 1280;// 0x500
        private static final int FLAG_DISPLAY_NAME = 1536;// 0x600
        /**
         * Container values overlap: newest (3) covers the bits of code (1) and data (2), and vs
         * (5) covers the bit of code.
         */
        private static final int STATE_CODE = 1;
        private static final int STATE_DATA = 2;
        private static final int STATE_NEWEST = 3;
        private static final int STATE_VER = 4;
        private static final int STATE_VS = 5;
        /**
         * Composite values tested in endElement: newest 3 plus vid 0x200 gives 0x203, and data 2
         * plus bk 0x10 plus vid 0x200 gives 0x212.
         */
        private static final int FLAG_NEWEST_VID = 515;// 0x203
        private static final int FLAG_NEWEST_DT = 1027;// 0x403
        private static final int FLAG_BK_BID = 274;// 0x112
        private static final int FLAG_BK_NAME = 786;// 0x312
        private static final int FLAG_BK_VID = 530;// 0x212
        private static final int FLAG_BK_DT = 1042;// 0x412
        private static final int FLAG_BK_PIC = 1298;// 0x512
        private static final int FLAG_BK_DISPLAY_NAME = 1554;// 0x612
        /**
         * Built by startElement and endElement; the equality tests in endElement match only when
         * exactly the expected flags are open.
         */
        private int state;
        private String ver = ""; // 对应服务端数据。
        /**
         * Filled as each bk closes, in document order; callers read it directly.
         */
        public ArrayList<MagazineBookInfo> books = new ArrayList<MagazineBookInfo>();
        public String code = "";
        /**
         * Stays 0 when the vs element is missing or not an integer.
         */
        private int vs = 0;
        /**
         * Holds character data since the last startElement or the last non-empty endElement.
         */
        private StringBuilder text = new StringBuilder();
        /**
         * Created at each opening newest and stays null if the document has none.
         */
        private MagazineBookInfo newest;
        /**
         * Book filled between bk tags and added to books when bk closes.
         */
        private MagazineBookInfo currentBook;

        /**
         * These static accessors read the given handler's private fields; a null handler throws
         * NullPointerException.
         */
        public static int getVs(ChapListHandler pJson) {
            return pJson.vs;
        }

        public static String getVer(ChapListHandler pJson) {
            return pJson.ver;
        }

        public static MagazineBookInfo getNewest(ChapListHandler pJson) {
            return pJson.newest;
        }

        /** {@inheritDoc} */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // SAX may split one text node across several calls, so pieces are appended, not
            // assigned.
            text.append(ch, start, length);
        }

        /** {@inheritDoc} */
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // Empty elements skip this block, so their field keeps its earlier value.
            if (text.length() > 0) {
                String value = text.toString();
                // code is matched by exact state 1, i.e. only while code is the sole open flag.
                if (state == STATE_CODE) {
                    this.code = value;
                } else {
                    // vs is matched by element name, not state, so a vs element at any depth sets
                    // it; "12" gives 12, a non-integer gives 0.
                    if (localName.compareTo(TAG_VS) == 0) {
                        try {
                            this.vs = Integer.parseInt(value);
                        } catch (Exception e) {
                            this.vs = 0;
                        }
                    } else if (state == FLAG_NEWEST_DT) {
                        newest.dt = value;
                    } else if (state == FLAG_NEWEST_VID) {
                        newest.vid = value;
                    } else if (state == FLAG_BK_BID) {
                        currentBook.bid = value;
                    } else if (state == FLAG_BK_DT) {
                        currentBook.dt = value;
                    } else if (state == FLAG_BK_NAME) {
                        currentBook.name = value;
                    } else if (state == FLAG_BK_VID) {
                        currentBook.vid = value;
                    } else if (state == FLAG_BK_PIC) {
                        currentBook.pic = value;
                    } else if (state == STATE_VER) {
                        this.ver = value;
                    } else if (state == FLAG_BK_DISPLAY_NAME) {
                        currentBook.displayName = value;
                    }
                }
                // Reset after use so a child's text is not applied again when its parent closes.
                text.setLength(0);
            }
            if (localName.compareTo(TAG_VER) == 0) {
                state = (state & ~STATE_VER);
            } else if (localName.compareTo(TAG_CODE) == 0) {
                state = (state & ~STATE_CODE);
            } else if (localName.compareTo(TAG_VS) == 0) {
                state = (state & ~STATE_VS);
            } else if (localName.compareTo(TAG_NEWEST) == 0) {
                state = (state & ~STATE_NEWEST);
            } else if (localName.compareTo(TAG_BK) == 0) {
                state = (state & ~FLAG_BK);
                // A bk without inner fields still adds an empty MagazineBookInfo.
                this.books.add(currentBook);
            } else if (localName.compareTo(TAG_BID) == 0) {
                state = (state & ~FLAG_BID);
            } else if (localName.compareTo(TAG_NAME) == 0) {
                state = (state & ~FLAG_NAME);
            } else if (localName.compareTo(TAG_VID) == 0) {
                state = (state & ~FLAG_VID);
            } else if (localName.compareTo(TAG_DT) == 0) {
                state = (state & ~FLAG_DT);
            } else if (localName.compareTo(TAG_PIC) == 0) {
                state = (state & ~FLAG_PIC);
            } else if (localName.compareTo(TAG_DATA) == 0) {
                state = (state & ~STATE_DATA);
            } else if (localName.compareTo(TAG_DISPLAY_NAME) == 0) {
                state = (state & ~FLAG_DISPLAY_NAME);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void startElement(String uri, String localName, String qName,
                                 org.xml.sax.Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Clears text so content before this element is not taken as its value.
            text.setLength(0);
            if (localName.compareTo(TAG_VER) == 0) {
                state = (state | STATE_VER);
            } else if (localName.compareTo(TAG_CODE) == 0) {
                state = (state | STATE_CODE);
            } else if (localName.compareTo(TAG_VS) == 0) {
                state = (state | STATE_VS);
            } else if (localName.compareTo(TAG_NEWEST) == 0) {
                // A second newest element replaces the first.
                newest = new MagazineBookInfo();
                state = (state | STATE_NEWEST);
            } else if (localName.compareTo(TAG_BK) == 0) {
                currentBook = new MagazineBookInfo();
                state = (state | FLAG_BK);
            } else if (localName.compareTo(TAG_BID) == 0) {
                state = (state | FLAG_BID);
            } else if (localName.compareTo(TAG_NAME) == 0) {
                state = (state | FLAG_NAME);
            } else if (localName.compareTo(TAG_VID) == 0) {
                state = (state | FLAG_VID);
            } else if (localName.compareTo(TAG_DT) == 0) {
                state = (state | FLAG_DT);
            } else if (localName.compareTo(TAG_PIC) == 0) {
                state = (state | FLAG_PIC);
            } else if (localName.compareTo(TAG_DATA) == 0) {
                state = (state | STATE_DATA);
            } else if (localName.compareTo(TAG_DISPLAY_NAME) == 0) {
                state = (state | FLAG_DISPLAY_NAME);
            }
        }
    }

    /**
     * Synchronized with fetchChapList and the setters; a worker already running still finishes its
     * parse, but its callback is suppressed.
     */
    public synchronized void cancel() {
        cancelled = true;
        CacheHttpClient client = httpClient;
        if (client != null) {
            client.cancel();
        }
        httpClient = null;
    }



    /**
     * For ids 12, 34 and 5 and a prefix without "?", the query ends "?dt=xml&m_id=12&v_id=34&vs=5"
     * before passing through URL.appendURLParam.
     */
    private String buildCheckUrl(int pMagicId, int pLatestIssueId, int pNewestVid) {
        StringBuilder sb = new StringBuilder();
        String urlPrefix = BookUpdateChecker.getCheckUpdateMagicURL();
        if (StringUtil.isEmpty(urlPrefix)) {
            // This is used when BookUpdateChecker has no stored prefix.
            urlPrefix = "https://magazine.example/cps/v1/getMagazineByVersion";
        }
        sb.append(urlPrefix);
        if (!urlPrefix.contains("?")) {
            sb.append("?");
        }
        sb.append("dt=").append("xml");// 返回xml结构的内容
        sb.append("&m_id=").append(pMagicId);
        sb.append("&v_id=").append(pLatestIssueId);
        sb.append("&vs=").append(pNewestVid);
        String url = sb.toString();
        return URL.appendURLParam(url);
    }

}
