/*
 * Supplies file locations for comic content under a per-account base path. Every legacy and
 * book-info lookup returns null. The live paths are string-built on getBasePath, whose value
 * changes with the signed-in account: book files, cps catalog files, token files and the chapter
 * id scan. Chapter files are delegated to PATH.getPaintPath instead.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonPathProvider implements PathProvider {
    @Override
    public String getBookDirById(String paramString) {
        return null;
    }

    @Override
    public String getBookDirPath(String paramString) {
        return null;
    }

    @Override
    public List<String> getBookInfoPathList() {
        return null;
    }

    @Override
    public String getLegacyBookDirPath(int sort) {
        return null;
    }

    @Override
    public String getLegacyChapterPath(int order) {
        return null;
    }

    public String getLegacyFilePath(String path, int order) {
        return null;
    }

    @Override
    public String getChapterPath(String path, int order) {
        return null;
    }

    @Override
    public String getResourcePath(String srcPath, int order) {
        return null;
    }

    @Override
    public String getLegacyDownloadListPath() {
        return null;
    }

    @Override
    public List<String> getLegacyBookInfoPathList() {
        return null;
    }

    @Override
    public String getBookFilePath(String path, int order) {
        String basePath = getBasePath();
        StringBuilder builder = new StringBuilder();
        // Example: path "42", order 3 gives base + "42/42_3.epub", the same naming getBookIdList
        // parses back.
        builder.append(basePath).append(path).append("/").append(path).append("_").append(order).append(".epub");
        return builder.toString();
    }

    /** A comic chapter's file is where its download lands (PaintDownloadTask): the comic download folder. */
    @Override
    public String getChapterFilePath(String bookId, int chapterId) {
        return com.torbedor.iReader.app.PATH.getPaintPath(bookId, String.valueOf(chapterId));
    }

    @Override
    public String getLegacyBookPath(int sort) {
        return null;
    }

    /**
     * Catalog files sit in the ".zycl" folder under the base, e.g. base + ".zycl/7.cps" for "7".
     */
    public String getCpsPath(String paramString) {
        return getBasePath() + ".zycl/" + paramString + ".cps";
    }

    /** The album's catalog is its cps file. */
    @Override
    public String getChapterListPath(String albumId) {
        return getCpsPath(albumId);
    }

    /** Same layout as the other providers: files/&lt;album&gt;/&lt;chapter&gt;.token under the base path. */
    @Override
    public String getTokenPath(String albumId, int chapterId) {
        // Example: album "7", chapter 12 gives base + "files/7/12.token".
        return getBasePath() + "files/" + albumId + "/" + chapterId + ".token";
    }

    @Override
    public String getFilesPath() {
        return getBasePath();
    }

    /**
     * Scans base + paramString for ".epub" files and collects the number after the first
     * underscore: "42_3.epub" becomes "42_3", then ["42","3"], then 3. Names without an underscore
     * are skipped, and "a_5_x.epub" yields 5 because only the second segment is read. Order
     * follows listFiles. The result is empty, not null, when the folder does not exist.
     */
    @Override
    public List<Integer> getBookIdList(String paramString) {
        List<Integer> list = new ArrayList<>();
        File filex = new File(getBasePath() + paramString + "/");
        if (filex.isDirectory()) {
            for (File file : filex.listFiles()) {
                if (file.getName().endsWith(".epub")) {
                    String str = file.getName().substring(0, file.getName().lastIndexOf("."));
                    if (!StringUtil.isEmpty(str)) {
                        String[] arrayOfString = str.split("_");
                        if (arrayOfString.length > 1) {
                            str = arrayOfString[1];
                            if (!StringUtil.isEmpty(str))
                                list.add(Integer.valueOf(Integer.parseInt(str)));
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public String getBasePath() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(SDCARD.getCacheSDCardDir());
        stringBuilder.append("iReaderEdu");
        stringBuilder.append("/");
        stringBuilder.append("cartoon");
        stringBuilder.append("/");
        // Without a user name there is no user segment, so signed-out content sits directly in the
        // cartoon folder; with one, each account gets its own subfolder.
        if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
            stringBuilder.append("");
        } else {
            stringBuilder.append(Account.getInstance().getUserName()).append("/");
        }
        return stringBuilder.toString();
    }
}
