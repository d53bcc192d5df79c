/*
 * Keeps per-book recommendation data in versioned directories, reports each recommended position
 * to a listener and starts background downloads of newer data. checkUpdate first loads either a
 * downloaded temporary zip or the highest existing version directory. Then, unless a download for
 * the same book file is already marked, it queues a book or magazine download task. A static list
 * of book file paths, shared by all instances, marks downloads in flight. checkUpdate marks a
 * path, and the task's result callback or an exception in the runnable clears it. When a version
 * loads successfully, the lower version directories are removed.
 */
package book.recommend;

import android.text.TextUtils;

import app.backup.BackupTask;
import app.backup.BookBackupTask;
import app.backup.MagazineBackupTask;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import model.RecommendFile;

import executor.TaskExecutor;

public class RecommendCacheManager {

	public RecommendListener listener;
	/**
	 * Returned by readVersion on any failure, and passed to the download whenever nothing could be
	 * loaded.
	 */
	public static final int INVALID_VERSION = -1;
	public int updateDelay = 1;// 时间延迟,1天检查一次更新
	/**
	 * Shared by every instance and guarded by the static synchronized methods below; holds the
	 * book file paths that have a download in flight.
	 */
	public static List<String> processingPaths = new ArrayList<>();

	public interface RecommendListener {

		void onRecommendItem(String path, int position, int res);
	}

	public RecommendCacheManager() {
		// Read once per instance; it is the number of days the book download waits after the
		// update marker was last written.
		updateDelay = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 1);
	}

	public static synchronized void addProcessing(String key) {
		if (!TextUtils.isEmpty(key)) {
			processingPaths.add(key);
		}
	}

	public static synchronized void removeProcessing(String key) {
		if (!TextUtils.isEmpty(key)) {
			processingPaths.remove(key);
		}
	}

	public static synchronized boolean isProcessing(String key) {
		// An empty key is reported as processing, so checkUpdate never starts a download for an
		// item without a file path.
		return TextUtils.isEmpty(key) || processingPaths.contains(key);
	}

	/**
	 * Checks and marks in one synchronized call so two callers cannot both see a path as free.
	 * Returns true when the path was already taken and false when this call marked it.
	 */
	private static synchronized boolean beginProcessing(String key) {
		if (isProcessing(key)) {
			return true;
		}
		addProcessing(key);
		return false;
	}

	/**
	 * 删除低于最大版本的版本目录
	 *
	 * @param path 版本目录
	 */
	private void deleteOldVersions(String path) {
		List<String> list = FILE.getVersionDirBelowMax(path);
		for (String dir : list) {
			if (!TextUtils.isEmpty(dir)) {
				if (FILE.isDirExist(dir)) {
					FILE.deleteDirectory(new File(dir));
				}
			}
		}
	}

	/**
	 * 解析 json 文件，读取每个文件的 html 路径及其位置列表，并添加到 list 中
	 */
	private List<RecommendFile> parseRecommendFiles(String path, String jsonFile) {

		List<RecommendFile> recommendFileList = new ArrayList<RecommendFile>();
		String recommend = Util.readJson(jsonFile);
		// On malformed JSON null is returned. The
		// html name is appended directly to path, so path must end with a separator.
		try {
			JSONObject jsonObject = new JSONObject(recommend);
			JSONArray files = jsonObject.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				RecommendFile recommendFile_temp = new RecommendFile();
				JSONObject fileObject = (JSONObject) files.get(i);
				String html = path + fileObject.getString("html");
				recommendFile_temp.path = html;
				JSONArray position = fileObject.getJSONArray("position");
				recommendFile_temp.positions = new int[position.length()];

				for (int j = 0; j < position.length(); j++) {
					recommendFile_temp.positions[j] = position.getInt(j);
				}
				recommendFileList.add(recommendFile_temp);
			}
		} catch (Exception e) {
			return null;
		}

		return recommendFileList;
	}

	/**
	 * 加载版本目录中的推荐信息，并逐个位置回调监听
	 */
	private boolean loadRecommendInfo(int version, String path) {
		String recommendPath = PATH.getBookRecomendInfoFile(path);
		if (!FILE.isExist(recommendPath)) {
			FILE.deleteDirectory(new File(path));// 若 json 文件不存在 删除目录
			return false;
		}

		int realPostion = 0;
		// A parse failure drops the whole version directory, so a later check uses the next
		// highest version, if any.
		List<RecommendFile> recommendFileList = parseRecommendFiles(path, recommendPath);// 解析 json 返回
		if (recommendFileList == null) {
			FILE.deleteDirectory(new File(path));
			return false;
		}
		for (RecommendFile recommendFile : recommendFileList) {

			if (recommendFile != null) {

				for (int pos : recommendFile.positions) {
					if (listener != null) {// 会回调方法
						// The third argument numbers every position, across all files, after the
						// version. With version 3 and files listing positions [5, 9] and [12], the
						// calls receive 3000, 3001 and 3002. The counter advances only while a
						// listener is set.
						listener.onRecommendItem(recommendFile.path, pos, version * 1000 + realPostion++);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 读取某个缓存版本的版本号
	 */
	private int readVersion(String zipPath) {
		if (!FILE.isExist(zipPath)) {
			return INVALID_VERSION;
		}
		Zip zip = new Zip();
		// Only the info file is extracted, as a string, so the version is known before the whole
		// zip is unpacked.
		String templates = zip.unzipFileToStr(zipPath, PATH.getBookRecomendInfoFileName());
		if (TextUtils.isEmpty(templates)) {
			return INVALID_VERSION;
		}

		try {
			JSONObject jsonObject = new JSONObject(templates);
			return jsonObject.getInt("version");
		} catch (Exception e) {
			return INVALID_VERSION;
		}
	}

	private void downloadBookRecommend(final BookItem item, final ArrayList<String> params, final int chapterCount, final String dir, final String tmpPath, final int version) {
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String Path = PATH.getBookRecomendUpdateFile(dir);
					long last = FILE.getLastModified(Path);
					// updateDelay is in days. With the default of 1 the limit is 86,400,000 ms,
					// and a marker file younger than that ends the task and frees the path.
					if (System.currentTimeMillis() - last < updateDelay * 24 * 60 * 60 * 1000) {
						unmarkProcessing(item.mFile);
						return;
					}
					FILE.createDir(dir);

					byte[] b = new byte[2];
					b[0] = 0;
					b[1] = 0;
					// Writing the two-byte marker refreshes its modification time, which the next
					// book check compares against the delay.
					FILE.writeFile(b, Path);
					// The key marked by checkUpdate is cleared by downloadCallback when the task
					// finishes, or below if starting it throws.
					BookBackupTask task = new BookBackupTask(URL.URL_CPS_BOOK_RECOMEND);
					task.setResultListener(getDownloadCallback(RecommendCacheManager.this));
					task.setChapterCount(chapterCount);
					task.setFeatures(params);
					task.execute(item, tmpPath, version);
				} catch (Exception e) {
					e.printStackTrace();
					unmarkProcessing(item.mFile);
				}
			}
		});
	}

	private void downloadMagazineRecommend(final BookItem item, final String dir, final String tmpPath, final int version) {

		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Unlike the book download, this one has no delay check, so every call that
					// reaches here queues a magazine download.
					String Path = PATH.getBookRecomendUpdateFile(dir);
					FILE.createDir(dir);

					byte[] b = new byte[2];
					b[0] = 0;
					b[1] = 0;
					FILE.writeFile(b, Path);
					MagazineBackupTask task = new MagazineBackupTask(URL.URL_MAGAZINE_BOOK_RECOMEND);
					task.setResultListener(getDownloadCallback(RecommendCacheManager.this));
					task.execute(item, tmpPath, version);
				} catch (Exception e) {
					e.printStackTrace();
					unmarkProcessing(item.mFile);
				}
			}
		});
	}

	public void checkUpdate(BookItem item, ArrayList<String> features, int chapterCount) {
		if (item == null) {
			return;
		}
		// 是否正在执行下载更新操作
		boolean processing = beginProcessing(item.mFile);
		String dir = PATH.getBookRecomendPath(item.mFile);
		String tmpPath = PATH.getBookRecomendTmpFile(item.mFile);

		if (FILE.isExist(PATH.getBookRecomendDelSignalFile(item.mFile))) {
			// 存在删除信号文件时删除目录
			FILE.deleteDirectory(new File(dir));
		}
		boolean loadStatus = false;
		// dir 最大的version
		int version = FILE.getMaxVersion(dir);
		String path = FILE.getMaxVersionDir(dir);// 返回一个最大版本目录
		// The temporary zip is used only when no other call holds the path. For example, a zip
		// reporting version 7 is unpacked into dir plus "7/" and loaded in place of the current
		// maximum.
		if (FILE.isExist(tmpPath) && !processing) {// 临时 zip 存在,并且没有下载在执行
			int zipVersion = readVersion(tmpPath);
			if (zipVersion != INVALID_VERSION) {
				String nextPath = dir + zipVersion + "/";
				FILE.createDir(nextPath);
				new Zip().unzip(tmpPath, nextPath, true);
				version = zipVersion;
				loadStatus = loadRecommendInfo(zipVersion, nextPath);// 加载解压后的版本,成功则回调方法
			}
			// Deleted whether or not its version could be read, so an unreadable zip is not tried
			// again.
			FILE.delete(tmpPath);
		} else {
			if (!TextUtils.isEmpty(path)) {
				loadStatus = loadRecommendInfo(version, path);
			}
		}
		if (!loadStatus) {
			// Whenever nothing loaded, the download task receives -1 instead of the local version.
			version = INVALID_VERSION;
		}
		if (loadStatus) {// 解析成功
			// 删除旧版本
			deleteOldVersions(dir);
		}
		// A call that found the path already taken still loads local data, but it leaves the
		// download and the mark to the call that owns them.
		if (processing) {
			return;
		}
		if (item.isMagazine()) {// 下载杂志
			downloadMagazineRecommend(item, dir, tmpPath, version);
		} else {
			downloadBookRecommend(item, features, chapterCount, dir, tmpPath, version);
		}
	}

	public static void markProcessing(String filePath) {
		addProcessing(filePath);
	}

	public static void unmarkProcessing(String filePath) {
		removeProcessing(filePath);
	}

	public static int updateDelay(RecommendCacheManager manager) {
		return manager.updateDelay;
	}

	/**
	 * Both outcomes clear the mark for the path the task reports, so the next checkUpdate can
	 * start another download.
	 */
	public BackupTask.ResultListener downloadCallback = new BackupTask.ResultListener() {

		@Override
		public void onError(String bookPath) {
			unmarkProcessing(bookPath);
		}

		@Override
		public void onSuccess(String bookPath) {
			unmarkProcessing(bookPath);
		}
	};

	public static BackupTask.ResultListener getDownloadCallback(RecommendCacheManager dialog) {
		return dialog.downloadCallback;
	}

	public void setListener(RecommendListener listener) {
		this.listener = listener;
	}

}
