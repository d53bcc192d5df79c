package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.PathProvider;

/**
 * 下载持久层文件路径：负责构造和枚举各类目录与文件的路径。
 * 
 * <p>DownloadStoragePaths 统一管理默认下载类型的文件存储路径，包括：</p>
 * <ul>
 *   <li>专辑信息文件与章节信息文件（info 目录）</li>
 *   <li>章节文件与临时章节文件（files 目录）</li>
 *   <li>章节令牌文件与在线标记文件</li>
 *   <li>兼容旧版数据结构的路径</li>
 * </ul>
 * 
 * <p>所有路径都依赖 {@link Account#getUserName()} 以支持多账号隔离，
 * 并以 {@link #getBasePath()} 为根目录。</p>
 * 
 * @see PathProvider
 */
class DownloadStoragePaths implements PathProvider {

    /**
     * 获取专辑播放任务信息文件路径。<p>
     * 返回 info 目录下指定专辑的播放任务信息文件路径。
     * </p>
     *
     * @param id 专辑ID
     * @return 播放任务信息文件路径，格式为"dir + id + "_playtasker.i""
     */
    @Override
    public String getBookDirPath(String id) {
        // The album play-task file lives in info/, not files/. A user "u1" and album "12" give
        // …/iReaderEdu/def/u1/info/12_playtasker.i.
        return getBasePath() + "info/" + id + "_playtasker.i";
    }

    /**
     * 获取旧版播放任务信息文件路径。<p>
     * 返回旧版数据结构下的播放任务信息文件路径。
     * </p>
     *
     * @param id 专辑ID
     * @return 遗留路径，格式为"dir + id + "_playtasker.info""
     * @see #getBookDirPath(String)
     */
    @Override
    public String getLegacyBookDirPath(int id) {
        // This takes an int ID and uses the ".info" suffix, unlike the ".i" file from
        // getBookDirPath.
        return getBasePath() + "info/" + id + "_playtasker.info";
    }

    /**
     * 获取章节文件路径。<p>
     * 返回指定专辑下音频章节文件的本地路径。
     * </p>
     *
     * @param id 专辑ID
     * @param audioId 章节ID
     * @return 章节音频文件路径，格式为"dir + id + "/" + audioId + ".abk""
     */
    @Override
    public String getBookFilePath(String id, int audioId) {
        return getBasePath() + "files/" + id + "/" + audioId + ".abk";
    }

    /**
     * 获取专辑ID列表。<p>
     * 扫描指定专辑目录，返回所有已下载章节文件的ID列表。
     * </p>
     *
     * @param bid 专辑ID
     * @return 专辑章节ID List
     * @see #getBookFilePath(String, int)
     */
    @Override
    public List<Integer> getBookIdList(String bid){
        // Returns an empty list when the album directory does not exist. The order follows
        // File.listFiles, which has no fixed order.
        List<Integer> bookIdList = new ArrayList<Integer>();
        String path = getBasePath() + "files/" + bid;
        File file = new File(path);
        if(!file.isDirectory())
            return bookIdList;
        File[] in = file.listFiles();
        for ( File f : in) {
            if(f.getName().endsWith(".abk"))
                bookIdList.add(Integer.parseInt(f.getName().substring(0, f.getName().lastIndexOf("."))));
        }
        return bookIdList;
    }

    /**
     * 获取临时章节文件路径。<p>
     * 返回指定专辑下章节文件的临时路径。
     * </p>
     *
     * @param bookId 专辑ID
     * @param asstsId 章节ID
     * @return 临时章节路径，格式为"dir + id + "/" + asstsId + ".abk.tmp""
     */
    @Override
    public String getChapterPath(String bookId, int asstsId) {
        // The temporary file sits beside the final ".abk" file and differs only in the ".tmp"
        // suffix.
        return getBasePath() + "files/" + bookId + "/" + asstsId + ".abk.tmp";
    }

    /**
     * 获取专辑信息文件路径。<p>
     * 返回指定专辑数据文件的本地路径。
     * </p>
     *
     * @param id 专辑ID
     * @return 专辑数据文件路径，格式为"dir + id + "_bk.a""
     */
    @Override
    public String getBookDirById(String id) {
        return getBasePath() + "info/" + id + "_bk.a";
    }

    /**
     * 获取在线章节资源文件路径。<p>
     * 返回指定专辑文件资源标记的本地路径。
     * </p>
     *
     * @param id 专辑ID
     * @param asstsId 章节ID
     * @return 章节资源标记文件路径，格式为"dir + id + "/" + asstsId + ".online""
     */
    @Override
    public String getResourcePath(String id, int asstsId) {
        // The marker shares the files/{id}/ directory with the chapter and token files, so
        // deleting that directory removes all of them.
        return getBasePath() + "files/" + id + "/" + asstsId + ".online";
    }

    // ================== 兼容性路径（遗留结构保留） ==================
    /**
     * 获取旧版专辑文件路径。<p>
     * 返回旧版数据结构下的专辑信息文件路径。
     * </p>
     *
     * @param id 专辑ID
     * @return 旧版路径，格式为"dir + id + "_book.info""
     */
    @Deprecated
    @Override
    public String getLegacyBookPath(int id) {
        return getBasePath() + "info/" + id + "_book.info";
    }

    /**
     * 获取根目录路径。<p>
     * 根据当前登录用户构造下载数据的主目录路径。
     * </p>
     * <p>
     * 路径结构：{cacheDir}iReaderEdu/def/{userName}/
     * </p>
     *
     * @return 目录路径；用户名为空时不包含用户名这一级目录
     * @see Account#getUserName()
     */
    @Override
    public String getBasePath() {
        // Every path in this class is built on this prefix. It always ends with "/", so callers
        // append "info/" or "files/" directly. An empty user name drops that level, so all
        // sessions without a user name share def/.
        return SDCARD.getCacheSDCardDir() + "iReaderEdu"
                + "/def/"
                + (TextUtils.isEmpty(Account.getInstance().getUserName()) ? ""
                        : Account.getInstance().getUserName() + "/");
    }

    /**
     * 获取专辑信息文件列表。<p>
     * 扫描专辑信息目录，返回所有专辑数据文件的本地路径列表。
     * </p>
     *
     * @return List<String> 专辑数据文件列表
     * @see #getBookDirById(String)
     */
    @Override
    public List<String> getBookInfoPathList() {
        List<String> bookInfoList = new ArrayList<String>();
        String path = getBasePath() + "info/";
        File file = new File(path);
        if(!file.isDirectory())
            return bookInfoList;
        File[] in = file.listFiles();
        for ( File f : in) {
            // info/ also holds "_cp.a", "_playtasker.i" and legacy files. Only the "_bk.a" suffix
            // marks an album data file here.
            if(f.getName().endsWith("_bk.a"))
                bookInfoList.add(f.getPath());
        }
        return bookInfoList;
    }

    /**
     * 获取章节文件根目录路径。<p>
     * 返回存放各专辑章节文件的 files 目录路径。
     * </p>
     *
     * @return files 目录路径
     * @see #getResourcePath(String, int)
     */
    @Override
    public String getFilesPath() {
        return getBasePath() + "files/";
    }

    /**
     * 获取旧版专辑信息文件列表。<p>
     * 扫描旧版专辑信息目录，返回所有专辑数据文件的本地路径列表。
     * </p>
     *
     * @return List<String> 专辑数据文件列表
     * @see #getLegacyBookPath(int)
     */
    @Deprecated
    @Override
    public List<String> getLegacyBookInfoPathList() {
        List<String> bookInfoList = new ArrayList<String>();
        String path = getBasePath() + "info/";
        File file = new File(path);
        if(!file.isDirectory())
            return bookInfoList;
        File[] in = file.listFiles();
        for ( File f : in) {
            // This scans the same info/ directory as getBookInfoPathList and differs only in the
            // "_book.info" suffix.
            if(f.getName().endsWith("_book.info"))
                bookInfoList.add(f.getPath());
        }
        return bookInfoList;
    }

    /**
     * 获取旧版下载列表文件路径。<p>
     * 返回旧版数据结构下的下载列表文件路径。
     * </p>
     *
     * @return 旧版下载列表文件路径，格式为"dir + "downlist.info""
     */
    @Deprecated
    @Override
    public String getLegacyDownloadListPath() {
        return getBasePath() + "downlist.info";
    }

    /**
     * 获取旧版章节信息文件路径。<p>
     * 返回旧版数据结构下的章节信息文件路径。
     * </p>
     *
     * @param id 专辑ID
     * @return 旧版路径，格式为"dir + id + "_chapters.info""
     */
    @Deprecated
    @Override
    public String getLegacyChapterPath(int id) {
        return getBasePath() + "info/" + id + "_chapters.info";
    }

    /**
     * 获取章节信息文件路径。<p>
     * 返回指定专辑的章节信息文件路径。
     * </p>
     *
     * @param bookId 专辑ID
     * @return 章节信息文件路径，格式为"dir + bookId + "_cp.a""
     */
    @Override
    public String getChapterListPath(String bookId) {
        return getBasePath() + "info/" + bookId + "_cp.a";
    }

    /**
     * 获取章节令牌文件路径。<p>
     * 返回指定专辑下章节的令牌文件路径。
     * </p>
     *
     * @param bookID 专辑ID
     * @param assetsID 章节ID
     * @return 令牌文件路径，格式为"dir + bookID + "/" + assetsID + ".token""
     */
    @Override
    public String getTokenPath(String bookID, int assetsID) {
        return getBasePath() + "files/" + bookID + "/" + assetsID + ".token";
    }
}
