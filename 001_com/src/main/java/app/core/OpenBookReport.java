/*
 * Builds a failure report for opening a book, choosing a severity and user message from a numeric
 * scene code and attaching files that help diagnose that scene. The constructor pulls the scene
 * code, book path, book ID and serialized-EPUB mark out of the map also handed to the ReportPacker
 * base. getReportInfo and collectFiles both switch on the same scene code, and deleteBookFiles
 * gathers the book's files through addFile, picking serialized-EPUB chapter files or a DRM cache
 * file according to the mark.
 */
package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.Map;

public class OpenBookReport extends ReportPacker {

    private String sceneReason;
    private String bookPath;
    private String bookId;
    /**
     * True only when serialized_epub_mark parses to exactly 1; it selects which set of files
     * deleteBookFiles attaches.
     */
    private boolean serializedEpub;

    /**
     * SCENE_DEFAULT has the same value as SCENE_2, so both get identical handling.
     */
    public static final int SCENE_DEFAULT = 2;
    public static final int SCENE_1 = 1;

    public static final int SCENE_2 = 2;

    public static final int SCENE_3 = 3;

    public static final int SCENE_4 = 4;

    public static final int SCENE_5 = 5;

    public static final int SCENE_6 = 6;

    public static final int SCENE_7 = 7;

    public static final int SCENE_8 = 8;

    public static final String KEY_SERIALIZED_EPUB_MARK = "serialized_epub_mark";
    public static final String KEY_BOOK_PATH = "bookPath";
    public static final String KEY_BOOK_ID2 = "book_id";
    public static final String KEY_CHAPTER_ID = "chapter_id";
    public static final String KEY_CHAP_PATH = "chapPath";
    public static final String KEY_IS_OPEN_BOOK = "isOpenBook";

    public static final String KEY_RES_TYPE = "res_type";


    public OpenBookReport(com.torbedor.report.report.ReportType reportConfig, Map<String, String> map) {
        super(reportConfig, map);
        sceneReason = map.get("scene_reason");
        bookPath = map.get(KEY_BOOK_PATH);
        bookId = map.get(KEY_BOOK_ID2);

        String serStr = map.get(KEY_SERIALIZED_EPUB_MARK);

        try {
            // An empty mark, any number other than 1, or a non-numeric mark leaves the flag false;
            // only the non-numeric case is also logged.
            if (!StringUtil.isEmpty(serStr) && Integer.parseInt(serStr) == 1) {
                serializedEpub = true;
            } else {
                serializedEpub = false;
            }
        } catch (NumberFormatException e) {
            serializedEpub = false;
            LOG.e(e);
        }
    }

    /**
     * Puts book_id as a parameter first, then parses the IDs; Integer.parseInt throws on null as
     * well as on non-digits, so a missing book_id, or a missing chapter_id for a serialized book,
     * logs and returns before any file is added.
     */
    private void deleteBookFiles() {
        int intBookId = 0;
        int serializedEpubchpaterId = 0;

        putParam(KEY_BOOK_ID2, bookId);

        try {
            intBookId = Integer.parseInt(bookId);
            //序列化类型才读取章节id
            if (serializedEpub) {
                // chapter_id is read from the params map rather than a field, and is needed only
                // to build the serialized chapter paths below.
                serializedEpubchpaterId = Integer.parseInt(params
                        .get(KEY_CHAPTER_ID));
            }

        } catch (NumberFormatException e) {
            LOG.e(e);
            return;
        }
        // A serialized book can contribute up to five items: the resource folder, the chapter
        // list, the chapter file and the two DRM paths for this chapter; each is added only if
        // present.
        if (serializedEpub) {

            //序列化EPUB相关的文件若有
            // 1. book目录
            String bookresdir = PATH.getSerializedEpubBookResDir(intBookId);
            if (com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper
                    .hasResources(intBookId)) {
                addFile(new File(bookresdir), false);
            }

            // 2. 目录文件
            String catalog = PATH.getChapListPathName_New(intBookId);
            if (FILE.isExist(catalog)) {
                addFile(new File(catalog), false);
            }

            //3. 章节文件

            String newChapPath = PATH.getSerializedEpubChapPathName(intBookId,
                    serializedEpubchpaterId);
            if (FILE.isExist(newChapPath)) {
                addFile(new File(newChapPath), false);
            }

            String drmchapPath = DrmPaths.getEpubChapterPath(intBookId,
                    serializedEpubchpaterId);
            if (FILE.isExist(drmchapPath)) {
                addFile(new File(drmchapPath), false);
            }
            drmchapPath = DrmPaths.getEpubNextPath(intBookId, serializedEpubchpaterId);
            if (FILE.isExist(drmchapPath)) {
                addFile(new File(drmchapPath), false);
            }
        } else {
            // bookId was already parsed successfully above, so Integer.valueOf cannot throw here;
            // an empty cache path skips the attachment.
            String cachePath = DrmPaths.getDrmFilePath(Integer.valueOf(bookId));
            if (!StringUtil.isEmpty(cachePath))
                addFile(new File(cachePath), false);
        }

        // The book file itself is attached in both branches whenever it exists.
        if (FILE.isExist(bookPath)) {
            addFile(new File(bookPath), false);
        }
    }

    /**
     * scene_reason must be numeric: Integer.valueOf throws NumberFormatException on null or other
     * text, and nothing here catches it. Example: scene 5 without an SD card gives INFO with the
     * no-sdcard message, with a card WARNING with the append-failure message; scene 8 sets no
     * message; codes outside 1 to 8 return INFO without one.
     */
    @Override
    public com.torbedor.report.ReportLevel getReportInfo() {

        switch (Integer.valueOf(sceneReason)) {
            case SCENE_1:
            case SCENE_2:
                if (!SystemCheck.isNetworkReachable()) {
                    setShowUserMessage(APP.getString(R.string.open_book_drm_no_net));
                    return com.torbedor.report.ReportLevel.INFO;
                } else {
                    setShowUserMessage(APP.getString(R.string.open_book_no_author));
                    return com.torbedor.report.ReportLevel.WARNING;
                }
            case SCENE_3:
                setShowUserMessage(APP.getString(R.string.open_book_no_author));
                return com.torbedor.report.ReportLevel.WARNING;

            case SCENE_4:
            case SCENE_5:
                if (!SystemCheck.hasSdcard()) {
                    setShowUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    return com.torbedor.report.ReportLevel.INFO;
                } else {
                    setShowUserMessage(APP.getString(R.string.append_chap_fail));
                    return com.torbedor.report.ReportLevel.WARNING;
                }
            case SCENE_6:
            case SCENE_7:
                if (!SystemCheck.hasSdcard()) {
                    setShowUserMessage(APP.getString(R.string.open_book_no_sdcard));
                    return com.torbedor.report.ReportLevel.INFO;
                } else {
                    setShowUserMessage(APP.getString(R.string.open_book_fail));
                    return com.torbedor.report.ReportLevel.WARNING;
                }
            case SCENE_8:
                return com.torbedor.report.ReportLevel.ERROR;
        }
        return com.torbedor.report.ReportLevel.INFO;
    }

    /**
     * Scenes 1 to 3 add the monitor log folders plus the book files, 4 and 5 add only the book
     * file and the chapter file named by chapPath, 6 and 7 only the book files; any other code
     * attaches nothing. A non-numeric scene_reason throws here as in getReportInfo.
     */
    @Override
    public void collectFiles() {
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_1:
            case SCENE_2:
            case SCENE_3:
                //监测日志
                String logPath = PATH.getMonitorLogPath();
                String logHttpChannelErrPath = PATH.getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(logPath)) {
                    addFile(new File(logPath), false);
                }
                if (FILE.isDirExist(logHttpChannelErrPath)) {
                    addFile(new File(logHttpChannelErrPath), false);
                }
                deleteBookFiles();
                break;
            case SCENE_4:
            case SCENE_5:
                putParam(KEY_BOOK_ID2, bookId);
                if (FILE.isExist(bookPath)) {
                    addFile(new File(bookPath), false);
                }
                String chapPath = params.get(KEY_CHAP_PATH);
                if (FILE.isExist(chapPath)) {
                    addFile(new File(chapPath), false);
                }
                break;
            case SCENE_6:
            case SCENE_7:
                deleteBookFiles();
                break;
        }
    }
}
