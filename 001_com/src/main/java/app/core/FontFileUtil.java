/*
 * Resolves file paths for downloaded fonts and skin packages and checks whether font files are on
 * disk.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

public class FontFileUtil {
    /**
     * Checks the disk only when the item, its download info, its name and its file path are all
     * present; otherwise it returns false.
     */
    public static boolean isFontFileExist(ThemeItem themeItem) {
        return themeItem != null 
            && themeItem.downloadInfo != null
            && !TextUtils.isEmpty(themeItem.name)
            && !TextUtils.isEmpty(themeItem.downloadInfo.filePathName)
            ? FILE.isExist(themeItem.downloadInfo.filePathName) 
            : false;
    }
    
    public static boolean isCurrentFontExist(int fontType) {
        ThemeItem currentFont = FileDownloadManager.getInstance().getCurrentFontInfo(fontType);
        if (currentFont == null) {
            return false;
        } else {
            // getCurrentFontInfo's result must carry downloadInfo, since it is read without a
            // check.
            return FILE.isExist(currentFont.downloadInfo.filePathName);
        }
    }
    
    public static String getFontPath(String fontName) {
        return PATH.getFontDir() + fontName;
    }

    /** Where a downloaded file of this name lives: a skin package (NAME.skin) as the skin NAME's zy.skin, any other file in the font folder. */
    public static String getDownloadedPath(String fileName) {
        // Dropping the last 5 characters strips ".skin": "night.skin" gives the skin "night", and
        // "a.ttf" gives the font directory plus "a.ttf".
        return fileName.endsWith(".skin") ? FileDownloadConfig.getSkinUnzipDstPath(fileName.substring(0, fileName.length() - 5))
                + "/" + CONSTANT.ZY_SKIN : getFontPath(fileName);
    }
}
