/*
 * Builds font file paths in the font directory and checks whether a font's downloaded file is on
 * disk, looking fonts up through the download manager's records.
 */
package app.support;

import android.text.TextUtils;

import download.DownloadTask;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

/**
 * 字体文件相关工具类
 * 
 *
 */
public class FontFileUtil {

	/**
	 * 获取当前字体的地址
	 * @param fontName 字体名
	 */
	public static String getFontPath(String fontName) {
		return PATH.getFontDir() + fontName;
	}

	/**
	 * 判断当前字库的文件是否存在
	 * 
	 * @param mCurrentFont 当前字库
	 */
	public static boolean isCurrentFontExist(int mCurrentFont) {
		// The font id is resolved to its download record, and no record means the font is treated
		// as absent.
		DownloadTask downloadTask = FileDownloadManager.getInstance().getCurrentFontInfo(mCurrentFont);
		if (downloadTask == null) {
			return false;
		}

		return FILE.isExist(downloadTask.fileInfo.filePath);
	}

	/**
	 * 检查字库的文件是否存在
	 * 
	 * @param downloadInfo
	 *            字库对象
	 */
	public static boolean isFontExist(DownloadTask downloadInfo) {
		// The record, its file info, URL and file path must all be present before the disk is
		// checked; any missing piece yields false.
		if (downloadInfo != null && downloadInfo.fileInfo != null && !TextUtils.isEmpty(downloadInfo.url) && !TextUtils.isEmpty(downloadInfo.fileInfo.filePath)) {
			return FILE.isExist(downloadInfo.fileInfo.filePath);
		} else
			return false;
	}
}
