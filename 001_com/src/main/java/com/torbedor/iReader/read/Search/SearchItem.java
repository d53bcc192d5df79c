/*
 * Holds one search hit: its start and end position strings plus a summary text.
 */
package com.torbedor.iReader.read.Search;

import java.io.Serializable;

/** 搜索结果的item显示 */
public class SearchItem implements Serializable {
	private static final long SERIAL_ID = -637504826341472455L;
	public String mSearchPositionS;
	public String mSearchPositionE;
	public String mSearchSummary;

}
