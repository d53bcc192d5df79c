/*
 * Sorts timestamps into today, past-week, past-month and older bands, formats dates, and works
 * with book paths and storage volumes. getTimeBoundaries computes the three band starts from local
 * midnight, getTimeRange picks a band against them, and getRangeLabel maps the band to a string
 * resource. The path helpers derive parent or relative directories, test readability and list
 * readable storage volumes, logging failures and falling back to defaults.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.read.edu.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StorageDateUtil {
	public final static char RANGE_DAY = 1;
	public final static char RANGE_WEEK = 2;
	public final static char RANGE_MONTH = 3;
	public final static char RANGE_OLDER = 4;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * getTimeRange sets this to true on its first call.
	 */
	public static boolean initialized;

	public static char getTimeRange(long[] boundaries, long timestamp) {
		try {
			if (!initialized) {
				initialized = true;
			}
			// Boundaries must be descending, as getTimeBoundaries returns them; a timestamp three
			// days old is below today's midnight but at or above the seven-day mark, so
			// RANGE_WEEK. A null or short array reaches the catch and gives RANGE_OLDER.
			if (timestamp >= boundaries[0]) {
				return RANGE_DAY;
			} else if (timestamp >= boundaries[1]) {
				return RANGE_WEEK;
			} else if (timestamp >= boundaries[2]) {
				return RANGE_MONTH;
			} else {
				return RANGE_OLDER;
			}
		} catch (Exception e) {
			LOG.e(e);
			return RANGE_OLDER;
		}
	}

	public static String formatDate(long timestamp) {
		try {
			return DATE_FORMAT.format(timestamp);
		} catch (Exception e) {
			LOG.e(e);
			return "";
		}
	}

	public static long[] getTimeBoundaries() {
		Time time = new Time();
		time.setToNow();
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		// This is local midnight today in milliseconds; the other two boundaries subtract
		// 7×86,400,000 and 30×86,400,000 ms from it.
		long boundary1 = time.toMillis(false);
		// 7 days
		long boundary2 = boundary1 - 604800000L;
		// 30 days
		long boundary3 = boundary1 - 2592000000L;
		return new long[] { boundary1, boundary2, boundary3 };
	}

	/**
	 * Returns the part of bookPath that follows the parent directory of
	 * masterFilePath, always ending with "/".
	 */
	public static String getRelativeDir(String masterFilePath, String bookPath) {
		if (TextUtils.isEmpty(masterFilePath) || TextUtils.isEmpty(bookPath)) {
			return "";
		}
		try {
			File file = new File(masterFilePath);
			file = file.getParentFile();
			masterFilePath = file.getAbsolutePath();
			// Only the parent path's length is used to cut bookPath, and the prefix itself is not
			// compared. For master "/sdcard/books/a/m.txt" the parent "/sdcard/books/a" is 15
			// characters, so bookPath "/sdcard/books/a/sub" gives "/sub/".
			String bookParentPath = bookPath.substring(masterFilePath.length());
			if (!bookParentPath.endsWith("/")) {
				bookParentPath = bookParentPath + "/";
			}
			return bookParentPath;
		} catch (Throwable e) {
			LOG.e(e);
		}
		// Reached when slicing throws, for example when bookPath is shorter than the parent path
		// or the master path has no parent.
		return bookPath;
	}

	public static String[] getParentDirs(String[] bookPaths) {
		String[] ret = null;
		if (bookPaths == null || bookPaths.length == 0) {
			return ret;
		}
		try {
			ret = new String[bookPaths.length];
			for (int i = 0; i < bookPaths.length; i++) {
				File file = new File(bookPaths[i]);
				// A path with no parent makes this throw; the array is then returned with that
				// entry and all later ones null.
				file = file.getParentFile();
				ret[i] = file.getAbsolutePath();
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return ret;
	}

	public static String getRangeLabel(char range) {
		// Any value outside the four ranges keeps this day label.
		String label = APP.getString(R.string.between_day);
		switch (range) {
		case RANGE_DAY:
			label = APP.getString(R.string.between_day);
			break;
		case RANGE_WEEK:
			label = APP.getString(R.string.between_week);
			break;
		case RANGE_MONTH:
			label = APP.getString(R.string.between_month);
			break;
		case RANGE_OLDER:
			label = APP.getString(R.string.after_month);
			break;
		}
		return label;
	}

	public static boolean isReadableDir(String bookParentDir) {
		try {
			// Empty and root paths are never reported readable, while an exception reports true.
			if (TextUtils.isEmpty(bookParentDir) || bookParentDir.equals("/")) {
				return false;
			}
			File dir = new File(bookParentDir);
			if (dir.exists() && dir.canRead()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return true;
	}

	public static String[] getVolumePaths() {
		String[] paths = null;
		try {
			StorageManager sm = (StorageManager) APP.getAppContext().getSystemService(Context.STORAGE_SERVICE);
			// StorageManager's getVolumePaths is called by reflection, and any failure leaves
			// paths null.
			paths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
		} catch (IllegalArgumentException e) {
			LOG.e(e);
		} catch (IllegalAccessException e) {
			LOG.e(e);
		} catch (InvocationTargetException e) {
			LOG.e(e);
		} catch (NoSuchMethodException e) {
			LOG.e(e);
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			// This runs in finally, so a failure or an empty result falls back to the single
			// storage directory from SDCARD.
			if (paths == null || paths.length == 0) {
				paths = new String[1];
				paths[0] = SDCARD.getStorageDir();
			}
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < paths.length; i++) {
			LOG.E("volumeTest", "paths:" + paths[i]);
			File file = new File(paths[i]);
			if (file.canRead()) {
				list.add(paths[i]);
			}
		}
		// Null, not an empty array, is returned when no volume can be read.
		if (list.size() == 0) {
			return null;
		}
		paths = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			paths[i] = list.get(i);
		}
		return paths;
	}
}
