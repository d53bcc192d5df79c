/*
 * Builds every album storage path under one root: the SD card cache directory, then
 * iReaderEdu/album/, then a directory named after the account user name when one is set. Album
 * info files sit in info/ and are told apart by suffix. Audio data sits in
 * files/<albumId>/<audioId> with .abk, .abk.tmp, .token and .online extensions. The base path is
 * recomputed on every call, so all paths follow the current account.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.PathProvider;

class DefaultPathProvider implements PathProvider {
    @Override
    public String getBasePath() {
        String phoneNumber = "";
        // With user name u1 the base ends in iReaderEdu/album/u1/. With no user name it ends in
        // iReaderEdu/album/.
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            phoneNumber = Account.getInstance().getUserName() + "/";
        }
        return SDCARD.getCacheSDCardDir() + "iReaderEdu" + "/album/" + phoneNumber;
    }

    @Override
    public String getBookDirPath(String albumId) {
        return getBasePath() + "info/" + albumId + "_playtasker.i";
    }

    @Override
    public String getLegacyBookDirPath(int oldAlbumId) {
        return getBasePath() + "info/" + oldAlbumId + "_playtasker.info";
    }

    @Override
    public String getBookFilePath(String albumId, int audioId) {
        return getBasePath() + "files/" + albumId + "/" + audioId + ".abk";
    }

    @Override
    public String getChapterPath(String albumId, int audioId) {
        // The download temp file, the same name markChapterFailed deletes.
        return getBookFilePath(albumId, audioId) + ".tmp";
    }

    @Deprecated
    @Override
    public String getLegacyBookPath(int oldAlbumId) {
        return getBasePath() + "info/" + oldAlbumId + "_book.info";
    }

    @Override
    public String getBookDirById(String id) {
        return getBasePath() + "info/" + id + "_bk.a";
    }

    @Override
    public List<String> getBookInfoPathList() {
        // Returns paths of current-format album info files in info/. A missing directory gives an
        // empty list.
        List<String> list = new ArrayList<>();
        String infoDirPath = getBasePath() + "info/";
        File file = new File(infoDirPath);
        if (!file.isDirectory()) {
            return list;
        }
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.getName().endsWith("_bk.a")) {
                list.add(f.getPath());
            }
        }
        return list;
    }

    @Override
    public String getFilesPath() {
        return getBasePath() + "files/";
    }

    @Deprecated
    @Override
    public List<String> getLegacyBookInfoPathList() {
        // The same scan as getBookInfoPathList, but it matches legacy _book.info files.
        List<String> list = new ArrayList<>();
        String infoDirPath = getBasePath() + "info/";
        File file = new File(infoDirPath);
        if (!file.isDirectory()) {
            return list;
        }
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.getName().endsWith("_book.info")) {
                list.add(f.getPath());
            }
        }
        return list;
    }

    @Deprecated
    @Override
    public String getLegacyDownloadListPath() {
        return getBasePath() + "downlist.info";
    }

    @Deprecated
    @Override
    public String getLegacyChapterPath(int oldAlbumId) {
        return getBasePath() + "info/" + oldAlbumId + "_chapters.info";
    }

    @Override
    public String getChapterListPath(String albumId) {
        return getBasePath() + "info/" + albumId + "_cp.a";
    }

    @Override
    public String getTokenPath(String albumId, int audioId) {
        // The token and resource files sit beside the .abk file, so deleting files/<albumId>
        // removes all of them.
        return this.getBasePath() + "files/" + albumId + "/" + audioId + ".token";
    }

    @Override
    public String getResourcePath(String albumId, int audioId) {
        return this.getBasePath() + "files/" + albumId + "/" + audioId + ".online";
    }

    @Override
    public List<Integer> getBookIdList(String id) {
        // For files/5 holding 3.abk and 7.abk.tmp, the result is [3], because 7.abk.tmp does not
        // end with .abk. Order follows listFiles, and a non-numeric name throws
        // NumberFormatException.
        List<Integer> list = new ArrayList<>();
        String path = getBasePath() + "files/" + id;
        File bookFile = new File(path);
        if (!bookFile.isDirectory()) {
            return list;
        }
        File[] files = bookFile.listFiles();
        for (File f : files) {
            if (f.getName().endsWith(".abk")) {
                list.add(Integer.parseInt(f.getName().substring(0, f.getName().lastIndexOf("."))));
            }
        }
        return list;
    }
}
