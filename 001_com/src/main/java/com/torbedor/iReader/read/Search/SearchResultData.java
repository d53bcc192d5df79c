/*
 * Stores the ordered search hits shown by an adapter, plus the keyword, the displayed position and
 * flags for reaching the last or first page. Most accessors synchronize on one lock object.
 * getLock exposes that lock so callers can do several reads as one step. Each list change calls
 * notifyDataSetChanged on the adapter while the lock is held.
 */
package com.torbedor.iReader.read.Search;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** 搜索结果数据，供给Adapter显示 */
public class SearchResultData {
	/** 搜索结果数据锁，必须操作数据时别忘加锁*/
	private Object lock = new Object();
	/** 放搜索item的数据 */
	private List<SearchItem> items = new ArrayList<SearchItem>();

	/** 搜索关键字 */
	private String keywords = "";

	/** 是否搜索至最后一页 */
	private boolean searchEnd;

	/** 是否搜索至第一页 */
	private boolean searchFirst;

	/** 是否需要触发搜索结束流程 */
	private boolean needSetSearchEnd = false;
	/** 显示界面的position */
	private int position;

	/** 适配器 */
	private BaseAdapter adapter;

	public SearchResultData() {
	}

	public SearchResultData(BaseAdapter adapter) {
		this.adapter = adapter;
	}


	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
	}
	
	/** 添加搜索数据 */
	public void addItem(SearchItem item) {
		synchronized (lock) {
			items.add(item);

			if (adapter != null) {
				// Called inside the lock, so the adapter is notified before another thread can
				// change the list again.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** 获取数据总数 */
	public int getSize() {
		synchronized (lock) {
			return items.size();
		}
	}

	/** 根据position获取对应的数据item */
	public SearchItem getItem(int position) {
		synchronized (lock) {
			// Throws IndexOutOfBoundsException when position is outside 0 to getSize()-1.
			return items.get(position);
		}
	}

	/** 根据item对象获取position */
	public int getPositionByItem(Object object) {
		synchronized (lock) {
			// SearchItem does not override equals, so this matches by identity and returns -1 for
			// an item not in the list.
			return items.indexOf(object);
		}
	}

	/** 清空数据 */
	public void reset() {
		synchronized (lock) {
			// Returns every field to its initial value, so a new search starts with no hits and
			// neither boundary flag set.
			items.clear();

			keywords = "";
			position = 0;

			searchEnd = false;
			searchFirst = false;

			needSetSearchEnd = false;

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 返回数据锁
	 * 
	 * @use 在外面操作数据的时候需要同步处理,如：
	 * 
	 * synchronized (getResultData().getLock()) { //你操作resultData的代码请放在这里面...
	 * }
	 * */
	public Object getLock() {
		return lock;
	}

	/** 获取搜索关键字 */
	public String getKeywords() {
		synchronized (lock) {
			return keywords;
		}
	}

	/** 设置搜索关键字 */
	public void setKeyWords(String keywords) {
		synchronized (lock) {
			this.keywords = keywords;
		}
	}

	/** 获取界面的position */
	public int getPosition() {
		return position;
	}

	/** 设置界面的position */
	public void setPosition(int position) {
		this.position = position;
	}

	/** 是否搜索至最后一页 */
	public boolean isSearchEnd() {
		synchronized (lock) {
			return searchEnd;
		}
	}

	/** 设置是否搜索至最后一页 */
	public void setSearchEnd(boolean searchEnd) {
		synchronized (lock) {
			this.searchEnd = searchEnd;
		}
	}

	/** 是否搜索至第一页 */
	public boolean isSearchFirst() {
		synchronized (lock) {
			return searchFirst;
		}
	}

	/** 设置是否搜索至第一页 */
	public void setSearchFirst(boolean searchFirst) {
		synchronized (lock) {
			this.searchFirst = searchFirst;
		}
	}

	/** 是否需要触发搜索结束流程 */
	public boolean isNeedSetSearchEnd() {
		synchronized (lock) {
			return needSetSearchEnd;
		}
	}

	/** 设置是否需要触发搜索结束流程 */
	public void setNeedSetSearchEnd(boolean needSetSearchEnd) {
		synchronized (lock) {
			this.needSetSearchEnd = needSetSearchEnd;

		}
	}

	/**
	 * 向数据集合中插入搜索数据
	 * @param index
	 * @param item
	 */
	public void addItem(int index,SearchItem item) {
		synchronized (lock) {
			items.add(index,item);
			// Keeps position on the same item after an insert before it: with position 3,
			// inserting at 0 makes it 4.
			if(position >= index) position ++;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
