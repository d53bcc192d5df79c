/*
 * Builds every storage path for voice downloads from one per-account base folder, and lists the
 * files found there. Chapter audio, partial downloads, tokens and resource files live under
 * files/<bookId>/. Album, chapter-list and task records live under info/, next to the legacy info
 * names. getBasePath is recomputed on each call, so every path follows whichever account is signed
 * in at that moment.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.PathProvider;

class PathManager implements PathProvider {
    public PathManager() {
        super();
    }

    @Override
    public String getBookDirPath(String audioId) {
        // The active task record uses the .i suffix; the legacy one below uses .info.
        return this.getBasePath() + "info/" + audioId + "_playtasker.i";
    }

    @Override
    public String getLegacyBookDirPath(int albumId) {
        return this.getBasePath() + "info/" + albumId + "_playtasker.info";
    }

    @Override
    public String getBookFilePath(String bookId, int chapterId) {
        // Example: cache dir /x/, account u1, book 12 and chapter 3 give
        // /x/iReaderEdu/ting/u1/files/12/3.abk.
        return this.getBasePath() + "files/" + bookId + "/" + chapterId + ".abk";
    }

    @Override
    public List<Integer> getBookIdList(String bookId) {
        String baseDir = this.getBasePath();
        File parentDir = new File(baseDir + "files/" + bookId);
        List chapterIds = new ArrayList<Integer>();
        if (!parentDir.isDirectory()) {
            return chapterIds;
        }

        File[] children = parentDir.listFiles();
        int count = children.length;
        int i = 0;
        for (; i < count; ++i) {
            File f = children[i];
            if (f.getName().endsWith(".abk")) {
                String name = f.getName();
                String value = name.substring(0, name.lastIndexOf("."));
                chapterIds.add(Integer.parseInt(value));
            }
        }
        return chapterIds;
    }

    @Override
    public String getChapterPath(String bookId, int chapterId) {
        // Partial download path; markChapterFailed builds the same name by appending .tmp to
        // getBookFilePath, so the two must stay in step.
        return this.getBasePath() + "files/" + bookId + "/" + chapterId + ".abk.tmp";
    }

    @Override
    public String getBookDirById(String resourcePath) {
        return this.getBasePath() + "info/" + resourcePath + "_bk.a";
    }

    @Override
    public String getResourcePath(String bookId, int chapterId) {
        return this.getBasePath() + "files/" + bookId + "/" + chapterId + ".online2";
    }

    @Override
    @Deprecated
    public String getLegacyBookPath(int bookId) {
        return this.getBasePath() + "info/" + bookId + "_book.info";
    }

    @Override
    @Deprecated
    public String getLegacyDownloadListPath() {
        StringBuilder out = new StringBuilder();
        out.append(this.getBasePath());
        out.append("downlist.info");
        return out.toString();
    }

    @Override
    @Deprecated
    public String getLegacyChapterPath(int audioId) {
        return this.getBasePath() + "info/" + audioId + "_chapters.info";
    }

    @Override
    public String getChapterListPath(String albumId) {
        return this.getBasePath() + "info/" + albumId + "_cp.a";
    }

    @Override
    public String getBasePath() {
        String str = SDCARD.getCacheSDCardDir();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append("iReaderEdu");
        stringBuilder.append("/ting/");
        // An empty user name adds no segment, so that account's files sit directly under ting/.
        str = TextUtils.isEmpty(Account.getInstance().getUserName()) ? "" : Account.getInstance().getUserName() + "/";
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    @Override
    public List<String> getBookInfoPathList() {
        String dir = this.getBasePath();
        File dirFile = new File(dir + "info/");
        List result = new ArrayList<String>();
        if (!dirFile.isDirectory()) {
            return result;
        }

        File[] files = dirFile.listFiles();
        int len = files.length;
        int i = 0;
        while (i < len) {
            File fileObj = files[i];
            if (fileObj.getName().endsWith("_bk.a")) {
                result.add(fileObj.getPath());
            }

            ++i;
        }
        return result;
    }

    @Override
    public String getTokenPath(String uniqueId, int segmentIndex) {
        return this.getBasePath() + "files/" + uniqueId + "/" + segmentIndex + ".token";
    }

    @Override
    public String getFilesPath() {
        return this.getBasePath() + "files/";
    }

    @Override
    @Deprecated
    public List<String> getLegacyBookInfoPathList() {
        String dir = this.getBasePath();
        File dirFile = new File(dir + "info/");
        List result = new ArrayList<String>();
        if (!dirFile.isDirectory()) {
            return result;
        }

        File[] files = dirFile.listFiles();
        int len = files.length;
        int i = 0;
        while (i < len) {
            File fileObj = files[i];
            if (fileObj.getName().endsWith("_book.info")) {
                result.add(fileObj.getPath());
            }

            ++i;
        }
        return result;
    }
}
