/*
 * Shows a side drawer that lists a book's notes and chapters as swipeable pages, with a tab strip,
 * a title and a bottom action bar. Callers set the colours, tabs, book name and page views, then
 * call build. build inflates the layout, links the ViewPager and tab view to each other, and sizes
 * the drawer to a fraction of the screen width. Each page change updates the static gTabIndex and
 * the bottom bar, and may report a notes show event. For some book types the window listens to
 * chapter-pack download progress, rewrites the bottom bar text as a percentage and passes the
 * value on to an InvalidateChapCacheProgress listener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.View.box.ZYTabView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.ChapPackDownloadTask;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.DisplayItem;
import app.core.LevelCallback;
import app.core.PackDownloadProgressListener;
import app.core.StringUtil;

public class WindowUIChapList extends AbsGestureWindow {

	public int mBGColor, mFontColor;
	public String mBGPath; 

	/**
	 * Page positions in mPagers and mTabs are expected to follow these indexes: 0 is the notes
	 * page and 1 is the chapter page.
	 */
	public static final int NOTE_INDEX = 0;
	public static final int CHAPTER_INDEX = 1;

	/**
	 * Static, so every instance shares it. A newly built window opens on whichever tab was last
	 * selected in any instance.
	 */
	public static int gTabIndex = CHAPTER_INDEX;

	private int[] mTabs;
	private ZYTabView mTabView;
	public LinearLayout mBottomLayout;
	private LevelCallback mBottomClickListener;
	private InvalidateChapCacheProgress mCacheProgressListener;
	private IreaderViewPager mViewPager;
	private List<View> mPagers;
	private int mCurrentTab = 0;
	private PagerAdapter mPagerAdapter;
	private TextView mTitleView;
	private ViewGroup mChapListGroup;
	private AbstractBook mBookSearch;
	private String mBookName;
	private int mWidth;
	private int mHeight;
	/**
	 * Share of the screen width the drawer takes. The landscape ratio is used when the width is
	 * greater than the height.
	 */
	private static final float PORTRAIT_WIDTH_RATIO = 0.8875f;
	private static final float LANDSCAPE_WIDTH_RATIO = 0.618f;

	public static int gNotesLastIndex; // note last read indexs
	public static int gNotesLastOffset;

	public static int gMarkLastIndex; // mark last read indexs
	public static int gMarkLastOffset;

	public WindowUIChapList(Context context, AbstractBook bookSearch, int width, int height) {
		super(context);
		mBookSearch = bookSearch;
		mWidth = width;
		mHeight = height;
	}

	public WindowUIChapList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowUIChapList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the tab indicator in step with the drag, so it sits between tabs while a swipe
            // is in progress.
            mTabView.updateSelectDive(position, positionOffset);
        }

        public void onPageSelected(int position) {
            gTabIndex = position;
            mTabView.setIndexSelected(position);
            mCurrentTab = position;
            updateBottomLayout();
            //笔记tab显示时上报
            reportNotesShowEvent();
        }

        public void onPageScrollStateChanged(int state) {

        }
    };

	private void reportNotesShowEvent() {
		//目录切换为笔记的时候也需要上报
		View v = mPagers.get(mCurrentTab);
		// The notes page is recognised by its view id, not its position, so the report follows
		// that page wherever it sits in mPagers.
		if (v != null && v.getId() == R.id.pop_read_chap_notes_layout) {
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("page_type", "read_note");
			params.put("page_name", "阅读页目录想法");
			params.put("page_key", String.valueOf(mBookSearch.getBookItem().mBookID));
			params.put("cli_res_type", "show");
			BEvent.showEvent(params, true, null);
		}
	}

	@Override
    public boolean contains(float x, float y) {
        // Every point counts as inside this window, whatever its coordinates.
        return true;
    }

	private void applyBackgroundColor() {
		try {
			mChapListGroup.setBackgroundColor(mBGColor);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	private void updateBottomLayout() {
		if (mBottomLayout == null)
			return;
		TextView mBottomLayoutTv = (TextView)mBottomLayout.getChildAt(1);
		View mBottomLayoutDiv = mBottomLayout.getChildAt(0);
		// Keeps the font colour's RGB and scales its alpha to 10%. For example, 0xFF333333 gives
		// 255*0.1 = 25 (0x19), so the result is 0x19333333. Adding instead of OR-ing gives the
		// same value because the low 24 bits are masked.
		mBottomLayoutDiv.setBackgroundColor((((int)((mFontColor >>> 24) * 0.1f)) << 24) + (mFontColor & 0xffffff));
		mBottomLayoutTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
		final BookItem item = mBookSearch == null ? null : mBookSearch.getBookItem();
		switch (mCurrentTab) {
		case NOTE_INDEX:
			// The tag is what the click handler in setOnBottomClickListener passes to onLevel: 2
			// on the notes tab, 1 on the chapter tab.
			mBottomLayout.setTag(Integer.valueOf(2));
			if (mBookSearch != null) {
				// item is non-null here only because mBookSearch was checked. For types 3 and 4
				// the export action is hidden but still laid out.
				if (item.mType == 3 || item.mType == 4) {
					mBottomLayout.setVisibility(View.INVISIBLE);
				} else {
					mBottomLayout.setVisibility(View.VISIBLE);
				}
			} else {
				mBottomLayout.setVisibility(View.VISIBLE);
			}
			mBottomLayoutTv.setText(R.string.cloud_my_notebook_edit_daochu);
			Drawable drawable1 = getContext().getResources().getDrawable(R.drawable.icon_read_export);
			int themeColor2 = getResources().getColor(R.color.theme_color_font);  // 兼容夜间模式
			int nightColor2 = Util.getNightColor(themeColor2);
			drawable1.setColorFilter(nightColor2, PorterDuff.Mode.SRC_ATOP);
			mBottomLayoutTv.setTextColor(nightColor2);
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
			mBottomLayoutTv.setCompoundDrawables(drawable1, null, null, null);
			break;
		case CHAPTER_INDEX:
			// Hidden by default. It is shown only for book types 9, 10 and 24 once chapters are
			// available, and for those types the progress listener is bound again.
			mBottomLayout.setVisibility(View.INVISIBLE);
			mBottomLayout.setTag(Integer.valueOf(1));
			if (mBookSearch != null) {
				if ((item.mType == 9 || item.mType == 10 ||
					item.mType == 24)
					&& mBookSearch.getChapters(true) != null) {
					mBottomLayout.setVisibility(View.VISIBLE);
					mBottomLayoutTv.setText(R.string.chap_download_ordered);
					Drawable drawable = getContext().getResources().getDrawable(R.drawable.chap_download_ordered);
					int themeColor = getResources().getColor(R.color.theme_color_font);  // 兼容夜间模式
					int nightColor = Util.getNightColor(themeColor);
					drawable.setColorFilter(nightColor, PorterDuff.Mode.SRC_ATOP);
					mBottomLayoutTv.setTextColor(nightColor);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					mBottomLayoutTv.setCompoundDrawables(drawable, null, null, null);
					invalidateChapDownloadProgress();
				}

			}
			break;
		default:
			mBottomLayout.setVisibility(View.GONE);
			break;
		}
	}


	@Override
	public void build(int animationStyle) {
		super.build(animationStyle);
		// Order matters: mTabView must be assigned before mPageChangeListener is attached at the
		// end, because the listener calls into it.
		disableFocus();
		enableAnimation();
		ViewGroup vg = (ViewGroup) mInflater.inflate(R.layout.pop_read_chap_list2, null);
		// The left padding comes from DiffShapeScreenUtil's screen-shape padding; top padding for
		// the title is added separately below.
		vg.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, 0, 0);
		mChapListGroup = (ViewGroup) vg.findViewById(R.id.chap_list_group);
		mTitleView = (TextView) vg.findViewById(R.id.chap_list_title);
		if (DiffShapeScreenUtil.isNeedTopPadding()) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mTitleView.getLayoutParams();
			lp.topMargin = lp.topMargin + DiffShapeScreenUtil.mDefaultPadding;
		}

		if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
			// When the read config's language flag is set, the title is passed through
			// core.convertStrFanJian with mode 1 before display.
			mBookName = core.convertStrFanJian(mBookName, 1);
		}
		mTitleView.setText(mBookName);
        mTitleView.setTextColor(mFontColor);
		mViewPager = (IreaderViewPager) vg.findViewById(R.id.chapViewPager);
		mBottomLayout = (LinearLayout) vg.findViewById(R.id.exportNotes);
		mPagerAdapter = new CPPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		// The page is selected before the change listener is attached, so the listener is not
		// triggered here; mCurrentTab is read back from the pager instead.
		mViewPager.setCurrentItem(gTabIndex);
		mCurrentTab = mViewPager.getCurrentItem();
		mTabView = (ZYTabView) vg.findViewById(R.id.aliquot_ex);
		mTabView.setTabTextSize(16);
		mTabView.setUnSelectedTabColor(mFontColor);
		mTabView.buildTab(mTabs);
        int resColor = (((int)((mFontColor >>> 24) * 0.1f)) << 24) + (mFontColor & 0xffffff);
		mTabView.setDivColor(resColor);
		View v = vg.findViewById(R.id.chap_list_div);
		v.setBackgroundColor(resColor);
		mTabView.setIndexSelected(gTabIndex);

		mTabView.setOnTabClickedListener(new ZYTabView.OnHeadTabClickedListener() {

			public void onTabClicked(int index, View view) {
				mViewPager.setCurrentItem(index);
			}
		});

		applyBackgroundColor();

		mViewPager.setOnPageChangeListener(mPageChangeListener);

		// Example: a 1080x1920 screen is portrait, so the drawer is 1080*0.8875 = 958 px wide; at
		// 1920x1080 it is 1920*0.618 = 1186 px. A width or height of zero or less falls back to
		// the display metrics.
		float ratio = PORTRAIT_WIDTH_RATIO;
		int width = mWidth;
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int height = mHeight;
		if (height <= 0) {
			height = getResources().getDisplayMetrics().heightPixels;
		}
		if (width > height) {//横屏
			ratio = LANDSCAPE_WIDTH_RATIO;
		}
		addRoot(vg, new LinearLayout.LayoutParams((int) (width * ratio), LinearLayout.LayoutParams.MATCH_PARENT));

		// Binds the download listener and then sets the initial bottom bar state for the current
		// tab.
		invalidateChapDownloadProgress();
		updateBottomLayout();
	}

	public void initShowInfor(int BGColor, int fontColor, String BGPath) {
		this.mBGColor = BGColor;
		this.mFontColor = fontColor;
		this.mBGPath = BGPath;
	}

	/**
	 * Must be called before build, because buildTab receives mTabs there.
	 */
	public void intTab(int[] tabs) {
		mTabs = tabs;
	}

	public void invalidateChapDownloadProgress() {
		// Only book types 9, 10 and 24 register a progress listener; every other type gets none.
		if (mBookSearch != null) {
			final BookItem item = mBookSearch.getBookItem();
			switch(item.mType) {
			case 9:
			case 10:
				PackDownloadManager.getInstance().setEBK3DownloadProgressListener(new PackDownloadProgressListener() {

					public void onEventProgress(DisplayItem item, boolean done) {
						// The DisplayItem fields fill the downloaded, startIndex and fourth
						// parameters of updateChapDownloadProgress, in that order.
						updateChapDownloadProgress(done, item.marginLeft, item.viewType, item.marginBottom);
					}
				});
				break;
			case 24:
				ReadOrderDispatcher.getInstance().bindDownloadListener("" + item.mBookID, new ChapPackDownloadTask.ProgressListener() {
					@Override
					public void onEventProgress(ChapPackDownloadTask.ProgressInfo progressInfo, boolean done) {
						// Chapters up to nextChapterId - 1 are done, out of startIndex..endIndex.
						// Types 9 and 10 pass marginLeft, viewType and marginBottom in the same
						// three positions.
						updateChapDownloadProgress(done,  progressInfo.nextChapterId - 1, progressInfo.startIndex, progressInfo.endIndex);
					}
				});
				break;
			}
		}
	}

	/**
	 * Because getItemPosition keeps PagerAdapter's default (unchanged), pages are not
	 * re-instantiated; the bottom bar is refreshed directly.
	 */
	public void notifyDataSetChanged() {
		if (mPagerAdapter != null)
			mPagerAdapter.notifyDataSetChanged();
		updateBottomLayout();
	}

	public void setBookName(String name) {
		mBookName = name;
	}

	/**
	 * mBottomLayout is assigned in build, so this must be called after build.
	 */
	public void setOnBottomClickListener(LevelCallback listener, InvalidateChapCacheProgress progressListener) {
		this.mBottomClickListener = listener;
		this.mCacheProgressListener = progressListener;
		mBottomLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mBottomClickListener != null) {
					// The tag is set by updateBottomLayout as a boxed Integer, 1 or 2, depending
					// on the tab.
					int tag = (Integer) v.getTag();
					mBottomClickListener.onLevel(tag);
				}
			}
		});
	}

	/**
	 * The views are owned by the caller and reused by CPPagerAdapter; their index must match the
	 * NOTE_INDEX and CHAPTER_INDEX positions.
	 */
	public void setPagers(List<View> pagers) {
		this.mPagers = pagers;
	}

	/**
	 * Serves the caller's pre-built views as pages instead of creating them. Each page's key
	 * object is the view itself.
	 */
	public class CPPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the container but stays in mPagers, so it can be added
			// again later.
			container.removeView(mPagers.get(position));
		}

		@Override
		public int getCount() {
			if (mPagers == null)
				return 0;
			return mPagers.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mPagers.get(position);
			if (view == null) {
				return null;
			} else {
				// A View can have only one parent, so a reused page is detached from its previous
				// container before being added again.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				container.addView(view);
				return view;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Posted through IreaderApplication, so the view updates run there and not on the thread
	 * reporting progress. Nothing happens unless the chapter tab is showing.
	 */
	public void updateChapDownloadProgress(final boolean done, final int downloaded, final int startIndex, final int nextChapterId) {
		IreaderApplication.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (mCurrentTab == CHAPTER_INDEX) {
					if (done) {
						// On completion, updateBottomLayout restores the normal download label in
						// place of the percentage text.
						APP.showToast(R.string.chap_download_success);
						updateBottomLayout();
					} else {
						mBottomLayout.setVisibility(View.VISIBLE);
						TextView tv = (TextView) mBottomLayout.getChildAt(1);
						tv.setText(String.format(APP.getString(R.string.chap_download_progress),
												 formatDownloadPercent(downloaded, startIndex, nextChapterId)));
					}

					if (mCacheProgressListener != null) {
						// The listener receives the fourth argument; for type 24 this is the
						// task's endIndex.
						mCacheProgressListener.onProgress(nextChapterId);
					}
				}
			}
		});
	}

	private String formatDownloadPercent(int downloaded, int startIndex, int nextChapterId) {
		// Example: downloaded 14, startIndex 10 and nextChapterId 20 pass 4 and 10 to
		// StringUtil.getPercent, and a percent sign is appended to its result.
		return StringUtil.getPercent((downloaded - startIndex), (nextChapterId - startIndex)) + "%";
	}

	public interface InvalidateChapCacheProgress {
		void onProgress(int index);
	}

}
