/*
 * Report categories used by ReportManager. Each has a numeric code, a name that keys its daily
 * counter, a display text, and the ReportPacker class built for it.
 */
package com.torbedor.report.report;

import app.core.ErrorReport;
import app.core.OpenBookReport;
import app.core.ReportPacker;

public enum ReportType {

	DOWNLOAD_BOOK(0x01, "download_book", "下载书籍", ErrorReport.class),
	OPEN_BOOK(0X02, "openBook", "打开图书", OpenBookReport.class),
	SHARE(0X04, "share", "分享", ErrorReport.class);

	private final int code;

	private final String name;
	private final String value;
	/**
	 * Must declare a public (ReportType, Map) constructor, since ReportManager creates it by
	 * reflection.
	 */
	private final Class<? extends ReportPacker> collectorClass;

	ReportType(final int code, final String name, final String value, final Class<? extends ReportPacker> collectorClass) {
		this.code = code;
		this.name = name;
		this.value = value;
		this.collectorClass = collectorClass;
	}

	public int getCode() {
		return this.code;
	}

	public Class<? extends ReportPacker> getCollector(){
		return this.collectorClass;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

}
