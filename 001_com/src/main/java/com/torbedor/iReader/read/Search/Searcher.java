/*
 * Runs text searches in the native core and turns its callbacks into result-list updates and page
 * jumps. search and searchMore start a core search. SearchCallback gets the start, hit and end
 * events and forwards them as Messages to handler, which runs on the thread that created the
 * Searcher. handler appends hits to resultData for forward searches and prepends them for backward
 * ones, sets the end or first flag and notifies the OnSearchListener. gotoNextPage and
 * gotoPrevPage jump to the next hit off the current page; if none is left, they start a search and
 * set searchPending so the jump is retried when it finishes.
 */
package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.Random;

/**
 * 搜索器：底层搜索结果通过回调返回，再经Handler抛回主线程处理
 */
public class Searcher implements ISearcher {

	public interface OnSearchListener {
		/** 搜索开始 */
		void onSearchStart();

		/** 搜索完成,searchEnd为true表示正常结束、false表示被取消,found表示是否找到 */
		void onSearchComplete(boolean searchEnd, boolean found);

		/** 搜索结果有变化，搜索结果的List长度等会变化 */
		void onSearchChange();
	}

	/** 向前搜索 */
	public static final int SEARCH_FORWARD = 1;
	/** 向后搜索 */
	public static final int SEARCH_BACK = 2;

	/** 是否找到的标识量 */
	private static final int FOUND_FLAG = 1111111;
	/** 搜索结果数据 */
	private SearchResultData resultData = new SearchResultData();

	/** 搜索关键字 */
	private String keywords;

	private SearchCallback callback = new SearchCallback();

	/** 搜索方向&&搜索完成后的状态判断 */
	private int searchFlag = SEARCH_FORWARD;

	/** 翻页时触发了新的搜索，搜索结束后需继续翻页 */
	private boolean searchPending;

	private static final int STATE_IDLE = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_DONE = 3;

	private core core;

	private static final int SEARCH_START = 501;
	private static final int SEARCH_END = 502;
	private static final int SEARCH_FOUND = 503;
	private static final int SEARCH_CANCELLED = 504;

	private OnSearchListener listener;

	public Searcher(core core) {
		this.core = core;
		// The callback must be registered before any search, or the core's events would not reach
		// handler.
		core.setSearchCallback(callback);
	}

	/**
	 * 退出搜索
	 * 
	 */
	@Override
	public void exit() {
		core.exitSearch();
	}

	/**
	 * 返回当前搜索方向标识
	 * 
	 * @return 返回向前, 1 ,向后:2
	 */
	@Override
	public int getSearchFlag() {
		return searchFlag;
	}

	/**
	 * 获取搜索关键字
	 * 
	 */
	public String getSearchKeywords() {
		return keywords;
	}

	/**
	 * 返回搜索结果数据
	 * 
	 * @return
	 */
	@Override
	public SearchResultData getSearchResultData() {
		return resultData;
	}

	@Override
	public boolean gotoNextPage() {
		String positionSE = "";
		synchronized (resultData.getLock()) {
			// Scans from the displayed position; positionSE ends as the end position of the last
			// hit scanned, so a follow-up search starts after it.
			for (int i = resultData.getPosition(); i < resultData.getSize(); i++) {
				SearchItem item = resultData.getItem(i);
				if (item != null && !TextUtils.isEmpty(item.mSearchPositionS)) {
					if (!core.isPositionInCurPage(item.mSearchPositionS)) {
						resultData.setPosition(i);
						core.onGotoPosition(item.mSearchPositionS);
						return true;
					}
				}
				if (item != null) {
					positionSE = item.mSearchPositionE;
				}
			}
		}

		// No hit off the current page remains, so more are searched for unless the last page was
		// already reached.
		if (!resultData.isSearchEnd()) {
			search(keywords, positionSE, true);
			searchPending = true;
		} else {
			APP.showToast(R.string.search_already_last);
		}
		return false;
	}

	@Override
	public boolean gotoPrevPage() {
		String positionSE = "";
		synchronized (resultData.getLock()) {
			// Clamps the start to the last index: position 5 with 3 items starts at 2, and an
			// empty list gives -1, which skips the loop.
			for (int i = Math.min(resultData.getPosition(), resultData.getSize() - 1); i >= 0; i--) {
				SearchItem item = resultData.getItem(i);
				if (item != null && !TextUtils.isEmpty(item.mSearchPositionS)) {
					if (!core.isPositionInCurPage(item.mSearchPositionS)) {
						resultData.setPosition(i);
						core.onGotoPosition(item.mSearchPositionS);
						return true;
					}
				}
				if (item != null) {
					// Keeps the start of the earliest hit scanned, so a backward search starts
					// before it.
					positionSE = item.mSearchPositionS;
				}
			}
		}
		if (!resultData.isSearchFirst()) {
			search(keywords, positionSE, false);
			searchPending = true;
		} else {
			APP.showToast(R.string.search_already_first);
		}
		return false;
	}

	@Override
	public boolean isSearching() {
		return callback.isSearching();
	}

	/**
	 * 重置搜索，清空搜索结果列表
	 * 
	 */
	@Override
	public void reset() {
		callback.stopSearch();
		resultData.reset();
		keywords = "";
	}

	/**
	 * 从当前Position开始搜索
	 * 
	 */
	@Override
	public void searchFromCurrentPosition(String text, boolean isForward) {
		search(text, core.getPosition(), isForward);
	}

	/**
	 * 继续搜索
	 * 
	 * @param text
	 * @param isForward
	 */
	@Override
	public void searchMore(String text, boolean isForward) {
		searchPending = false;
		searchFlag = isForward ? SEARCH_FORWARD : SEARCH_BACK;
		// Unlike search, this keeps the stored keywords and the found flag; its text argument is
		// passed to the core as the start position.
		core.searchText(keywords, text, isForward ? 0 : 1);
	}

	public void search(String text, String position, boolean isForward) {
		searchPending = false;
		searchFlag = isForward ? SEARCH_FORWARD : SEARCH_BACK;
		keywords = text;
		resultData.setKeyWords(text);
		// Cleared so the end message reports only the hits of this search.
		callback.setFindItem(false);
		core.searchText(text, position, isForward ? 2 : 1);
	}

	@Override
	public void setListener(OnSearchListener listener) {
		this.listener = listener;
	}

	@Override
	public void setSelectPosition(int position) {
		resultData.setPosition(position);
	}

	public class SearchCallback implements JNISearchCallback {

		private int findCount = 0;

		private boolean found;

		private int targetCount = 0;

		private boolean searching;

		private Random random;

		@Override
		public synchronized void onFind(String start, String end,
				String summary) {
			findCount += 1;
			SearchItem item = new SearchItem();
			item.mSearchPositionS = start;
			item.mSearchPositionE = end;
			item.mSearchSummary = summary;
			Message msg = Message.obtain();
			msg.what = SEARCH_FOUND;
			msg.obj = item;
			found = true;
			// Once stopSearch has run, hits are no longer posted and queued hit messages are
			// dropped.
			if (searching) {
				handler.sendMessage(msg);
			} else {
				handler.removeMessages(SEARCH_FOUND);
			}
			// Exits the core search after targetCount hits, so one run adds at most that many
			// items.
			if (findCount >= targetCount) {
				Searcher.this.exit();
			}

		}

		@Override
		public synchronized void onSearchEnd(boolean canceled) {
			searching = false;
			Message msg = handler.obtainMessage();
			msg.arg1 = found ? FOUND_FLAG : 0;
			if (!canceled) {
				msg.what = SEARCH_END;
			} else {
				msg.what = SEARCH_CANCELLED;
			}
			handler.sendMessage(msg);
		}

		@Override
		public synchronized void onSearchStart() {
			findCount = 0;
			searching = true;
			if (random == null) {
				random = new Random();
			}
			// nextInt(49) gives 0 to 48, so the cap lies from 50 to 98.
			targetCount = random.nextInt(49) + 50;
			targetCount = Math.abs(targetCount);
			handler.sendEmptyMessage(SEARCH_START);
		}

		public synchronized boolean isSearching() {
			return searching;
		}

		public synchronized void stopSearch() {
			searching = false;
			// Removes queued hit and end messages so a list that was just reset is not refilled or
			// flagged by the old search.
			handler.removeMessages(SEARCH_FOUND);
			handler.removeMessages(SEARCH_END);
			handler.removeMessages(SEARCH_CANCELLED);
		}

		public synchronized void setFindItem(boolean found){
			this.found = found;
		}
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_START:
				if (listener != null) {
					listener.onSearchStart();
				}
				break;
			case SEARCH_END:
				// A finished search means that boundary was reached in the direction searched.
				switch (searchFlag) {
				case SEARCH_FORWARD:
					resultData.setSearchEnd(true);
					break;
				case SEARCH_BACK:
					resultData.setSearchFirst(true);
					break;
				}
				// The hit messages were queued earlier, so the list already holds the new hits
				// when the page jump is retried.
				if (searchPending) {
					gotoByFlagState(true);
				}
				if (listener != null) {
					listener.onSearchComplete(true,
							msg.arg1 == FOUND_FLAG ? true : false);
				}
				break;
			case SEARCH_FOUND:
				switch (searchFlag) {
				case SEARCH_FORWARD:
					resultData.addItem((SearchItem) msg.obj);
					break;
				case SEARCH_BACK:
					// The insert shifts resultData's position, so the displayed item stays the
					// same.
					resultData.addItem( 0,(SearchItem) msg.obj);
					break;
				}
				if(listener != null) {
					listener.onSearchChange();
				}
				break;
			case SEARCH_CANCELLED:
				// A search cut off at targetCount also ends here, so the pending jump is retried
				// with the hits found so far.
				if (searchPending) {
					gotoByFlagState(false);
				}
				if (listener != null) {
					listener.onSearchComplete(false, msg.arg1 == FOUND_FLAG);
				}
				break;
			}
			return true;
		}
	});

	private void gotoByFlagState(boolean searchEnd) {
		// Cleared before the retry, which sets it again only if it has to start yet another
		// search.
		searchPending = false;
		switch (searchFlag) {
		case SEARCH_FORWARD:
			gotoNextPage();
			break;
		case SEARCH_BACK:
			gotoPrevPage();
			break;
		}
	}
}
