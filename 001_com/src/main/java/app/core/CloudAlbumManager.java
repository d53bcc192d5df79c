/*
 * Manages the signed-in user's locally stored cloud album list by delegating reads and writes to
 * the CloudAlbumDb singleton, and adds keyword search, paging, counting and a shelf-exclusion
 * filter. initAlbumDb is meant to run first: it makes sure the database file holds the current
 * user's table, swapping per-user copies in and out of the backup directory, then rebuilds
 * searchSql for that user's table. Most list getters return null rather than an empty list when
 * nothing matches, and the caller closes any Cursor it receives.
 */
package app.core;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudAlbumManager {
	private static CloudAlbumManager instance;
	/**
	 * Template with five %s slots filled by String.format; each doubled %% becomes a literal LIKE
	 * wildcard. The table name is fixed when the instance is built, so searches run before
	 * initAlbumDb use the table name from that moment and have no ordering.
	 */
	private String searchSql = "select * from " + CloudAlbumDb.getCloudTableName()
			+ " where "
			+ "flagDel <> 1 and ("
			+ "author like '%%%s%%' or "
			+ "name like '%%%s%%' or "
			+ "pinyin like '%%%s%%' or ("
			+ "pinyinall like '%%%s%%' and "
			+ "pinyin like '%%%s%%'))";

	private CloudAlbumManager() {
	}

	public static CloudAlbumManager getInstance() {
		if (instance == null) {
			synchronized (CloudAlbumManager.class) {
				if (instance == null) {
					instance = new CloudAlbumManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Copies the current user's saved database over dbFile. If the copy succeeds but the user's
	 * table is still absent, the database and the backup are both deleted, so the next open starts
	 * empty.
	 */
	private void restoreFromBackup(File dbFile) {
		String userName = Account.getInstance().getUserName();
		File backFile = new File(PATH.getBackupDir() + CloudAlbumDb.getDbNameForUser(userName));
		if (backFile.exists()) {
			boolean copy = new FileOps().copyRecursively(backFile, dbFile);
			if (copy) {
				String cloudTableName = CloudAlbumDb.getCloudTableName();
				boolean tableExists = CloudAlbumDb.getInstance().tableExists(cloudTableName);
				if (!tableExists) {
					CloudAlbumDb.getInstance().close();
					APP.getAppContext().deleteDatabase("cloudalbum.db");
					backFile.delete();
				}
			}
		}
	}

	private void backupDatabase(File dbFile) {
		// The backup is named after the user whose table is actually in the file, which may differ
		// from the signed-in user.
		String userNameOfDB = CloudAlbumDb.getInstance().getUserNameOfDB();
		File file = new File(PATH.getBackupDir() + CloudAlbumDb.getDbNameForUser(userNameOfDB));
		// Closed before copying, and the live database is deleted afterwards, so restoreFromBackup
		// can copy into an unused path.
		CloudAlbumDb.getInstance().close();
		new FileOps().copyRecursively(dbFile, file);
		APP.getAppContext().deleteDatabase("cloudalbum.db");
	}

	/**
	 * 删除网络购书
	 *
	 * @param id
	 * @return
	 */
	public boolean markDeleted(String id) {
		return CloudAlbumDb.getInstance().markDeleted(id);
	}

	/**
	 * 保存网络购书列表到本地数据库
	 *
	 * @param list
	 */
	public void saveAlbums(List<CloudAlbum> list) {
		CloudAlbumDb.getInstance().saveAlbums(list);
	}

	/**
	 * 搜索网络购书 注意：最好放在子线程调用 list为null则代表无结果或操作失败
	 *
	 * @param keyword
	 * @return
	 */
	public List<CloudAlbum> searchAlbums(String keyword) {
		Cursor cursor = null;
		List<CloudAlbum> result = null;
		try {
			if (keyword == null || "".equals(keyword)) {
				return result;
			}
			// 转义单引号，避免关键字破坏sql语句
			String escapedKeyword = keyword.replace("'", "''");
			String firstLetter = String.valueOf(keyword.charAt(0)).replace("'", "''");

			String query = String.format(searchSql, escapedKeyword,
					escapedKeyword,
					escapedKeyword,
					escapedKeyword,
					firstLetter);
			cursor = CloudAlbumDb.getInstance().execRawQuery(query);
			List<CloudAlbum> albums = CloudAlbumDb.readAlbums(cursor);
			if (albums != null && albums.size() > 0) {
				result = albums;
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return result;
	}

	public void release() {
		CloudAlbumDb.getInstance().close();
		// Clearing the singleton makes the next getInstance build a new manager whose searchSql
		// reads the table name again.
		instance = null;
	}

	/**
	 * 根据隐藏标证获取购书列表 注意：最好放在子线程调用 list为null则代表无数据
	 *
	 * @param isHideList是否隐藏列表
	 * @return
	 */
	public List<CloudAlbum> getAlbumsByFlag(boolean isHideList) {
		Cursor cursor = CloudAlbumDb.getInstance().getCursorByFlag(isHideList);
		int count = cursor != null ? cursor.getCount() : 0;
		// Null when there are no rows, so the loop never reaches result.add on a null list.
		List<CloudAlbum> result = count > 0 ? new ArrayList<CloudAlbum>(cursor.getCount()) : null;
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			CloudAlbum albumInfo = CloudAlbumDb.readAlbum(cursor);
			result.add(albumInfo);
		}
		Util.close(cursor);
		return result;
	}

	/**
	 * 获取本地的网络购书列表 注意：最好放在子线程调用 list为null则代表无数据
	 *
	 * @return
	 */
	public List<CloudAlbum> getDownloadedAlbums() {
		Cursor cursor = CloudAlbumDb.getInstance().getAlbumCursor();
		if (cursor != null && cursor.getCount() > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM");
			Date date = new Date();
			List<CloudAlbum> result = new ArrayList<CloudAlbum>(cursor.getCount());
			while (cursor.moveToNext()) {
				CloudAlbum item4 = CloudAlbumDb.readAlbum(cursor);
				date.setTime(item4.downloadTime);
				result.add(item4);
			}
			Util.close(cursor);
			return result;
		}
		Util.close(cursor);
		return null;
	}

	/***
	 * 未上架的专辑列表
	 * @return
	 */
	public List<CloudAlbum> getUnshelvedAlbums() {
		List<CloudAlbum> result = null;
		Cursor cursor = null;
		try {
			// May be null. The method then returns null even when the shelf has books.
			result = CloudAlbumManager.getInstance().getDownloadedAlbums();
			String sql = "select bookid from " + DBAdapter.tablenameBooklist();
			cursor = DBAdapter.getInstance().execRawQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				List<CloudAlbum> shelveList = new ArrayList<>();
				while (cursor.moveToNext()) {
					// Probe objects carry only the bookid from the shelf table. Whether removeAll
					// drops a downloaded album depends on how CloudAlbum equality compares it to
					// these probes.
					CloudAlbum albumInfo = new CloudAlbum();
					albumInfo.id = cursor.getInt(cursor.getColumnIndex("bookid"));
					shelveList.add(albumInfo);
				}
				if (result != null) {
					result.removeAll(shelveList);
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return result;
	}

	/**
	 * 获取网络购书可见列表 注意：最好放在子线程调用
	 *
	 * @return
	 */
	public List<CloudAlbum> getVisibleAlbums() {
		return CloudAlbumDb.getInstance().getVisibleAlbums();
	}

	/**
	 *
	 * 获取网络购书总数
	 * @return
	 */
	public int getCloudAlbumTotalCount() {
		Cursor cur = null;
		int count = 0;
		try {
			StringBuilder sql = new StringBuilder("select count(*) from ");
			sql.append(CloudAlbumDb.getCloudTableName());
			sql.append(" where ");
			sql.append("flagDel");
			// In SQL, a row whose flagDel is NULL also fails this test, so only rows with a
			// non-null flagDel other than 1 are counted.
			sql.append(" <> 1");
			cur = CloudAlbumDb.getInstance().execRawQuery(sql.toString());
			if (cur != null && cur.moveToFirst()) {
				count = cur.getInt(0);
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cur);
		}
		return count;
	}

	/**
	 * 获取本地网络购书的Cursor，使用后需调用Util.close关闭
	 *
	 * @return
	 */
	public Cursor getAlbumCursor() {
		return CloudAlbumDb.getInstance().getAlbumCursor();
	}

	/**
	 * 分页获取网络购书
	 *
	 * @param offset
	 * @param countPerPage
	 * @return
	 */
	public List<CloudAlbum> getAlbumsPage(int offset, int countPerPage) {
		return CloudAlbumDb.getInstance().getAlbumsPage(offset, countPerPage);
	}

	public void initAlbumDb() {
		File dbFile = new File(PATH.getDataBaseDir() + "cloudalbum.db");
		if (dbFile.exists()) {
			String cloudTableName = CloudAlbumDb.getCloudTableName();
			boolean isTableExsit = CloudAlbumDb.getInstance().tableExists(cloudTableName);
			//数据库已存在,但当前用户的表不存在
			if (!isTableExsit) {
				backupDatabase(dbFile);
				restoreFromBackup(dbFile);
			}
		} else {
			restoreFromBackup(dbFile);
		}
		// Runs on every init, including when no backup was found.
		CloudAlbumDb.getInstance().pruneStaleAlbums();
		// 初始化sql语句
		searchSql = "select * from "
				+ CloudAlbumDb.getCloudTableName()
				+ " where "
				+ "flagDel <> 1 and ("
				+ "author like '%%%s%%' or "
				+ "name like '%%%s%%' or "
				+ "pinyin like '%%%s%%' or ("
				+ "pinyinall like '%%%s%%' and "
				+ "pinyin like '%%%s%%')) order by "
				+ "downloadTime desc";

	}
}
