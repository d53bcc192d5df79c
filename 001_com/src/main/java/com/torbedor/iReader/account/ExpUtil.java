/*
 * Shared constants for reading-experience records: file paths, SPHelperTemp keys for sync state,
 * and JSON field names for the upload request and the server response. deleteLocal empties the
 * local record file.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.FILE;

public final class ExpUtil {

	// 本地文件路径
	public static String FILE_EXP_LOCAL;
	/**
	 * Both paths are non-final and start as null, so they must be assigned before any record is
	 * written or read.
	 */
	public static String FILE_EXP_SERVER;
	// 同步日期
	public static final String EXP_SYNCH_DATE_UPLOAD = "Exp_Syn_Date";
	// 同步订单Id
	public static final String EXP_SYNCH_DATE_ORDERID = "Exp_Syn_Date_OrderId";
	// 同步间隔
	public static final String EXP_SYNCH_INTERVALSECOND = "Exp_Syn_Date_Length";

	public static final int EXP_ERROR_CODE_USER = 1;

	public static final int EXP_ERROR_CODE_NET = 2;

	public static final int EXP_ERROR_CODE_UPLOAD_RESULT = 2;

	// 请求字段
	public static final String J_REQ_ORDERID = "orderId";
	/**
	 * Top-level keys of the request that AccountExperienceReq.tryLoadCache builds, next to the
	 * literal "userName".
	 */
	public static final String J_REQ_UPLOAD_ITEMS = "uploadItems";

	// item
	public static final String J_REQ_BOOKNAME = "bookName";
	public static final String J_REQ_BOOKTYPE = "fileType";
	public static final String J_REQ_BOOKID = "bookId";
	public static final String J_REQ_BOOKOPEN = "openDate";
	public static final String J_REQ_BOOKCLOSE = "closeDate";
	public static final String J_REQ_BOOKENDFLAG = "endFlag";
	public static final String J_REQ_READACTIONS = "readActions";

	// 响应字段
	public static final String J_RESP_COUNT = "count";

	public static final String J_RESP_USERNAME = "userName";
	public static final String J_RESP_DAYNUM = "dayNum";
	public static final String J_RESP_BEATRATE = "beatRate";
	public static final String J_RESP_READNUM = "readNum";
	public static final String J_RESP_READCOMPLETENUM = "readCompleteNum";
	public static final String J_RESP_BOOKTYPESAT = "bookTypeStat";
	public static final String J_RESP_BOOKTYPENAME = "typeName";
	public static final String J_RESP_HOURS = "hours";
	public static final String J_RESP_SECONDNUM = "secondNum";
	public static final String J_RESP_TIMELINE = "timeline";
	public static final String J_RESP_FIRSTREADTIME = "firstReadTime";

	/**
	 * Deleting and then recreating the file leaves it present but empty. Later appends still find
	 * the file, and tryLoadCache returns an empty string until new records arrive.
	 */
	public static final void deleteLocal() {
		FILE.delete(FILE_EXP_LOCAL);
		FILE.createEmptyFile(FILE_EXP_LOCAL);
	}

}
