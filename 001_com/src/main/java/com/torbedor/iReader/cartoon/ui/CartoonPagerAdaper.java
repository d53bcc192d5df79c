/*
 * Backs the cartoon reader's pager with a flat list of pages that two placeholder pages can frame:
 * a head with index Integer.MIN_VALUE and a tail with Integer.MAX_VALUE. release() resets the list
 * to just the two placeholders. insertData adds pages just after the head and addAll just before
 * the tail, while reset() drops the head, clearData() drops the tail and appendTail puts the tail
 * back. instantiateItem shows a chapter-loading view for a placeholder and, for a real page,
 * requests its image and binds its danmu controller. destroyItem feeds a stack of reusable views,
 * and setPrimaryItem moves the zoom lock onto the current view.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.core.CartoonChapterList;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.danmu.controller.DanmuViewController;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class CartoonPagerAdaper extends PagerAdapter implements CartoonChapterList {
	/**
	 * List order is display order; the head placeholder, when present, sits at index 0 and the
	 * tail at the last index.
	 */
	private List<CartoonChapter.Page> chapters;
	private CartoonChapter.Page headPlaceholder;
	private CartoonChapter.Page tailPlaceholder;
	private Context context;
	/**
	 * destroyItem pushes views onto the front and instantiateItem polls from the front, so the
	 * view destroyed most recently is reused first.
	 */
	private LinkedList<View> recycledViews = new LinkedList<View>();
	private Observable loadingAnimObservable;
	private CartoonPageView.OnReloadListener reloadListener;
	private CartoonBook cartoonReader;
	private CartoonPageView currentPageView;

	public CartoonPagerAdaper(Context context, CartoonBook cartoonReader, CartoonPageView.OnReloadListener reloadListener) {
		this.context = context;
		this.reloadListener = reloadListener;
		this.cartoonReader = cartoonReader;
		chapters = new ArrayList<CartoonChapter.Page>();
		// The placeholders have no chapter, so indexOf never matches them.
		headPlaceholder = new CartoonChapter.Page(null);
		headPlaceholder.index = Integer.MIN_VALUE;
		tailPlaceholder = new CartoonChapter.Page(null);
		tailPlaceholder.index = Integer.MAX_VALUE;
	}

	public void setCartoonReader(CartoonBook cartoonReader) {
		this.cartoonReader = cartoonReader;
	}

	public void setLoadingAnimObservable(Observable loadingAnimObservable) {
		this.loadingAnimObservable = loadingAnimObservable;
	}

	/**
	 * Walks the pager's children from last to first and returns the one whose id_pos tag equals
	 * the current item; each child must be a CartoonPageView with that tag set. With no match it
	 * returns the view last set in setPrimaryItem, which may be null.
	 */
	public CartoonPageView findCurrentPageView(CartoonViewPager viewPager) {
		int count = viewPager.getChildCount();
		for (int i=count-1; i >= 0; i--) {
			CartoonPageView pageView = (CartoonPageView) viewPager.getChildAt(i);
			Object pos = pageView.getTag(R.id.id_pos);
			int index = ((Integer) pos).intValue();
			if (index == viewPager.getCurrentItem()) { //返回当前视图
				return pageView;
			}
		}
		return currentPageView;
	}

	public CartoonPageView getCurrentPageView(CartoonViewPager viewPager) {
		return findCurrentPageView(viewPager);
	}

	@Override
	public void setData(List<CartoonChapter.Page> data) {
		// A null list is ignored and the current pages stay. Otherwise the given list itself is
		// kept, not copied, so later adapter edits change the caller's list.
		if (data == null) {
			return;
		}
		chapters = data;
	}

	@Override
	public void addAll(List<CartoonChapter.Page> data) {
		// Nothing is added while the current list is empty, for example after releaseAll. With
		// [head, A, tail], adding [B] gives [head, A, B, tail].
		if (data != null && chapters!=null && chapters.size()>0) {
			CartoonChapter.Page tailHolder = chapters.get(chapters.size()-1);
			if (tailHolder.index == Integer.MAX_VALUE) { //最后一个是MAX值，将数据插入到MAX之前
			 	chapters.addAll(chapters.size()-1, data);
			} else { //否则追加到最后面
				chapters.addAll(data);
			}
		}
	}

	@Override
	public void insertData(List<CartoonChapter.Page> data) {
		// The same empty-list rule as addAll applies. With [head, A, tail], inserting [B] gives
		// [head, B, A, tail].
		if (data != null && chapters!=null && chapters.size()>0) {
			CartoonChapter.Page headHolder = chapters.get(0);
			if (headHolder.index == Integer.MIN_VALUE) { //第一个是MIN值，将数据插入到MIN之后
				chapters.addAll(1, data);
			} else { //否则插入到最前面
				chapters.addAll(0, data);
			}
		}
	}

	@Override
	public void clearData() {
		if (chapters == null || chapters.size() <= 0) {
			return;
		}
    	CartoonChapter.Page tailHolder = chapters.get(chapters.size()-1);
    	if (tailHolder.index == Integer.MAX_VALUE) { //最后一个是MAX值，删除
    		chapters.remove(chapters.size()-1);
    	}
	}

	@Override
	public void appendTail() {
		// Puts back the tail placeholder that clearData dropped.
		if (chapters != null && chapters.size() > 0 && chapters.get(chapters.size() - 1).index != Integer.MAX_VALUE) {
			chapters.add(tailPlaceholder);
		}
	}

	@Override
	public void release() {
		if (chapters == null) {
			chapters = new ArrayList<CartoonChapter.Page>();
		}
		chapters.clear();
		chapters.add(headPlaceholder);
		chapters.add(tailPlaceholder);
	}

	@Override
	public void reset() {
		if (chapters == null || chapters.size() <= 0) {
			return;
		}
    	CartoonChapter.Page headHolder = chapters.get(0);
    	if (headHolder.index == Integer.MIN_VALUE) { //第一个是MIN值，删除
    		chapters.remove(0);
    	}
	}

	@Override
	public int indexOf(int chapterId, int page) {
		if (chapters != null && chapters.size() > 0) {
			// A linear search that returns the first page with both the page index and the chapter
			// id; placeholders never match, and -1 means no match.
			for (int i=0,size=chapters.size(); i<size; i++) {
				CartoonChapter.Page chapterPage = chapters.get(i);
				if (chapterPage.index == page && chapterPage.chapter != null
						&& chapterPage.chapter.chapterId == chapterId) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public List<CartoonChapter.Page> getData() {
		return chapters;
	}
	
	@Override
	public int getSize() {
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public int getCount() {
		return chapters == null ? 0 : chapters.size();        
	}

	@Override
	public boolean isViewFromObject(View v, Object key) {
		return v == key;
	}  

	public int getItemPosition(int pos, Object item) {
		// Returns unchanged for any position inside the list and none for anything outside it.
		return pos >= 0 && pos < getCount() ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;      
	}

	/**
	 * 哨兵页时重新加载当前位置的漫画页
	 * @return true：当前是尾部哨兵页
	 */
	public boolean preloadAndCheckLast(int pos, Object object) {
		boolean isLastErrorPage = false;
		if (object == null) {
			return isLastErrorPage;
		}
		View view = (View) object;
		CartoonPageView pageView = (CartoonPageView) view;
		//用Tag标志View对应的item,通过该Tag知道需要加载的第几页漫画
		Object objTag = view.getTag(R.id.tag_key);
		CartoonChapter.Page item = (CartoonChapter.Page) objTag;
		if (CartoonUtil.isSentinelPage(item)) { //哨兵图片
			int count = getCount();
			//不是最后一页时，加载当前位置的漫画页
			if (pos >= 0 && pos < (count - 1)) {
				CartoonChapter.Page pageItem = chapters.get(pos);
				if (pageItem != null && pageItem.chapter != null) {
					pageView.showPage(pageItem, false);
					pageView.setTag(R.id.tag_key, pageItem);
					cartoonReader.requestPaint(pageItem, 11);
				}
			}
			//尾部哨兵图片
			if (item != null && item.index == Integer.MAX_VALUE) {
				isLastErrorPage = true;
			}
		}
		return isLastErrorPage;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		// Only new views get the reload listener and the loading-animation observer, so views
		// created before setLoadingAnimObservable never observe it. Recycled views keep what they
		// had.
		CartoonPageView pageView = (CartoonPageView) recycledViews.poll();
		if (pageView == null) {
			pageView = new CartoonPageView(context);
			pageView.setReloadListener(reloadListener);
			if (loadingAnimObservable != null) {
				loadingAnimObservable.addObserver(pageView);
			}
		}
        CartoonChapter.Page item = chapters.get(pos);
        pageView.setTag(R.id.tag_key, item); //用Tag标志View对应的item,通过该Tag知道需要加载的第几页漫画
        // id_pos holds the position at creation; findCurrentPageView compares it with the pager's
        // current item.
        pageView.setTag(R.id.id_pos, pos); 
        // For [head, A(chapter 5), tail], the head shows loading for chapter 4 and the tail for
        // chapter 6. Placeholder views get no paint request and no danmu binding.
        if (item.index == Integer.MIN_VALUE) { //第一页
        	int chapterId = getFirstChapterId();
        	pageView.showChapterLoading(chapterId - 1);
        	container.addView(pageView);
        	return pageView;
        }
        if (item.index == Integer.MAX_VALUE) { //最后一页
        	int chapterId = getLastChapterId();
        	pageView.showChapterLoading(chapterId + 1);
        	container.addView(pageView);
        	return pageView;
        }
        pageView.showPage(item, false);
        container.addView(pageView);
        cartoonReader.requestPaint(item, 11); //加载视图
        // Zoom lock starts off; setPrimaryItem turns it on for the current view.
        pageView.setZoomLocked(false);
        bindDanmuController(item,pageView);
        return pageView;
    }

	/** The page the pager was moved to gets its danmu controller, as a page made by instantiateItem. */
	public void bindCurrentPage(CartoonChapter.Page item, CartoonPageView pageView) {
		bindDanmuController(item, pageView);
	}

	public void bindDanmuController(CartoonChapter.Page item,CartoonPageView pageView) {
		if (item == null || pageView ==null){
			return;
		}
		// Each call resets the controller's play state to 0 and attaches it to the image view.
		// Danmu opens only when the reading config enables it and the stored switch, which
		// defaults to false, is also on.
		ZoomImageView imageView= pageView.getCartoonImageView();
		DanmuViewController danmuController = item.getDanmuController();
		danmuController.setPlayState(0);
		imageView.setDanmuController(danmuController);
		//设置当前闲章弹幕打开状态
		boolean open =ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()&&
				SPHelper.getInstance().getBoolean("key_danmu_switch",false);
		item.obtainController(open);
	}

	@Override
	public void destroyItem(ViewGroup container, int pos, Object object) {
		View view = (View) object;
    	// The controller is released for the page now at pos in the list, and only when pos is
    	// within the count. The view is cleared, removed and kept for reuse in every case.
    	if(getCount() > pos && chapters.get(pos)!=null) {
    		chapters.get(pos).releaseController(); //释放弹幕
    	}
		if (view instanceof CartoonPageView) {
			((CartoonPageView)view).clearImage();
		}
		container.removeView(view);
		recycledViews.push(view);
	}

	@Override
	public CartoonChapter.Page get(int pos) {
		if (pos >= 0 && pos < getSize()) {
			return chapters.get(pos);
		}
		return null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		CartoonPageView view = null;
    	if (object instanceof CartoonPageView) {
	    	view = (CartoonPageView)object;
    	}
    	// Nothing changes unless the primary view differs. The zoom lock moves from the old view
    	// to the new one only while the container is shown, but currentPageView is updated either
    	// way.
    	if (view != currentPageView) {
    		if (currentPageView != null && container.isShown()) {
    			currentPageView.setZoomLocked(false); //原来的视图取消缩放锁定状态
    		}
    		if (view != null && container.isShown()) {
    			view.setZoomLocked(true); //当前视图设置缩放锁定状态
    		}
    		currentPageView = view;
    	}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getFirstChapterId() {
		if (chapters != null && chapters.size() > 0) {
			CartoonChapter.Page startHolder = chapters.get(0);
			// A leading head placeholder is stepped over. -1 comes back for an empty list, for a
			// page that is still a placeholder or for a page with no chapter, so [head, tail]
			// gives -1.
			if (startHolder.index == Integer.MIN_VALUE && chapters.size() > 1) {
				startHolder = chapters.get(1);
			}
			if (startHolder.index == Integer.MIN_VALUE || startHolder.index == Integer.MAX_VALUE) {
				return -1;
			}
			return startHolder.chapter!=null ? startHolder.chapter.chapterId : -1;
		}
		return -1;
	}

	@Override
	public int getLastChapterId() {
		if (chapters != null && chapters.size() > 0) {
			CartoonChapter.Page endHolder = chapters.get(chapters.size()-1);
			// Mirrors getFirstChapterId from the end: a trailing tail is stepped over, so [head,
			// A(chapter 5), tail] gives 5.
			if (endHolder.index == Integer.MAX_VALUE && chapters.size() > 1) {
				endHolder = chapters.get(chapters.size()-2);
			}
			if (endHolder.index == Integer.MIN_VALUE || endHolder.index == Integer.MAX_VALUE) {
				return -1;
			}
			return endHolder.chapter!=null ? endHolder.chapter.chapterId : -1;
		}
		return -1;
	}

	public void clear() {
		releaseAll();
	}

	@Override
	public void releaseAll() {
		// Every page, placeholders included, releases its controller and clears its pages, and
		// then the list is emptied. addAll and insertData do nothing until release() or setData
		// fills it again.
		if (chapters != null && chapters.size() > 0) {
			for (CartoonChapter.Page mCartoonPage : chapters) {
				mCartoonPage.releaseController();
				mCartoonPage.clearPages();
			}
			chapters.clear();
		}
	}
}
