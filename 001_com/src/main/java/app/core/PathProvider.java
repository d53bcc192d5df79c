package app.core;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

/**
 * Resolves storage paths for books, chapters, resources and pages. Deprecated members keep older
 * path lookups available.
 */
public interface PathProvider {

    String getFilesPath();

    String getBasePath();

    String getBookDirPath(String bookUrl);

    String getBookFilePath(String bookId, int offset);

    /** A downloaded chapter's file; the book file unless the kind keeps its chapters elsewhere. */
    default String getChapterFilePath(String bookId, int chapterId) {
        return getBookFilePath(bookId, chapterId);
    }

    String getChapterPath(String bookId, int chapterIndex);

    String getResourcePath(String bookId, int chapterIndex);

    /** The chapter-list (catalog) file of an album. */
    String getChapterListPath(String albumId);

    /** The chapter info file (ID_cp.a): the chapter-list file. */
    default String getChapterInfoPath(String albumId) {
        return getChapterListPath(albumId);
    }

    /** The chapter info file (ID_cp.a): the chapter-list file. */
    default String getCpInfoPath(String albumId) {
        return getChapterListPath(albumId);
    }

    /** The token file of one chapter of an album. */
    String getTokenPath(String albumId, int chapterId);

    String getBookDirById(String bookId);

    /** An album's info file: the file getBookDirById names ("专辑信息文件"), which the download writes. */
    default String getAlbumInfoPath(String albumId) {
        return getBookDirById(albumId);
    }

    /**
     * Book ids come back as integers, although the other members take bookId as a string.
     */
    List<Integer> getBookIdList(String rootPath);

    /** The ids of an album's downloaded chapters: the list getBookIdList gives. */
    default List<Integer> getDownloadedChapterIds(String albumId) {
        return getBookIdList(albumId);
    }

    /** The play record (play-task) file of an album: the file getBookDirPath names. */
    default String getPlayRecordPath(String albumId) {
        return getBookDirPath(albumId);
    }

    List<String> getBookInfoPathList();

    @Deprecated
    List<String> getLegacyBookInfoPathList();

    @Deprecated
    String getLegacyBookPath(int bookType);

    @Deprecated
    String getLegacyBookDirPath(int dirPathId);

    /** The old play-task file of an album: the file getLegacyBookDirPath names. */
    @Deprecated
    default String getOldPlayTaskPath(int albumId) {
        return getLegacyBookDirPath(albumId);
    }

    @Deprecated
    String getLegacyChapterPath(int bookType);

    @Deprecated
    @VersionCode(710)
    String getLegacyDownloadListPath();

}
