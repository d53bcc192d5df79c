/*
 * Static helpers that turn URLs, names and IDs into local paths under the cache, market, font and
 * skin directories. The class also holds the global counter FileDownload uses for ordering. Every
 * mapper except getDownloadFullPathFix returns "" for null or empty input.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadConfig {
    
    /**
     * Shared by all FileDownload instances; it starts at 0, so the first task gets 1.
     */
    public final static AtomicInteger SequenceGenerator = new AtomicInteger();
    
    /**
     * 缓存路径，文件名取 url 的 hashCode：<br>
     * s[0] * 31 ^ (n - 1) + s[1] * 31 ^ (n - 2) + ... + s[n - 1] using int
     * arithmetic, <br>
     * 这里s[i]是第i个字符，n是 string的长度， ^ 代表乘方。
     */
    public static final String getDownloadFullIconByUrlPath(String url) {
        if (url == null || url.equals(""))
            return "";
        
        // The name is the decimal int hash, which can carry a minus sign.
        String path = PATH.getCacheDir()+url.hashCode();
        
        return path;
    }
    
    public static final String getDownloadFullIconPath(String url) {
        if (url == null || url.equals(""))
            return "";

        // Uses the same directory as the hashCode variants but an MD5-based name, so the two give
        // different files for one URL.
        return PATH.getCacheDir()+MD5.getMD5(url);
    }

    public static final String getDownloadFullIconPathHashCode(String url) {
        if (url == null || url.equals(""))
            return "";

        return PATH.getCacheDir()+url.hashCode();
    }
    
    public static final String getDownloadFullPath(String strPath) {
        if (strPath == null || strPath.equals(""))
            return "";
        try {
            //K12PDF的插件放在一个单独的目录
            if(strPath.equalsIgnoreCase("pluginwebdiff_k12pdf")){
                //插件文件
                FILE.createDir(PluginUtil.getPlugDir("pluginwebdiff_k12pdf"));
                // Matched case-insensitively, and the plugin directory is created first. If
                // anything throws, the code falls through to the normal market path.
                return PluginUtil.getZipPath("pluginwebdiff_k12pdf");

            }
        }catch (Exception e) {
            LOG.e(e);
        }
        // APK names get an "i" suffix unless the sanitized path already ends in "apki"; for
        // example, "a.apk" becomes the market dir plus "a.apki" if sanitizing leaves it unchanged.
        boolean isApk = FILE.isApk(strPath); // true是程序，加个特别的后缀
        String path = PATH.getMarketDir() + Util.getLegalFileName(strPath);
        if (!isApk) {
            return path;
        } else {
            if (path.endsWith("apki")) {
                return path;
            } else {
                return path + "i";
            }
        }
    }
    
    public static final String getDownloadFullPathFix(String strPath) {
        // No null check or sanitizing, so a null strPath yields the market dir followed by "null".
        return PATH.getMarketDir() + strPath;
    }
    
    public static final String getFontUnzipDstPath(String uuid) {
        if (uuid == null || uuid.equals(""))
            return "";
        
        // The uuid becomes the file name with ".ttf" appended.
        return PATH.getFontDir() + uuid + ".ttf";
    }
    
    public static final String getSkinUnzipDstPath(String uuid) {
        if (uuid == null || uuid.equals(""))
            return "";
        
        return PATH.getSkinDir() + uuid;
    }
}
