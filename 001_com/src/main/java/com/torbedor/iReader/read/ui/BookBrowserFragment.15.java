package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.collection.ArrayMap;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.IWatched;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.read.edu.R;
import java.util.ArrayList;
import app.core.IdeaItem;
import app.core.ViewMeasureUtil;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, IWatched {
	public BookView bookView;
	public Book book;

	private String bookKey;

	private BookHighLight highLight;
	public LayoutCore layoutCore;
	private int viewHeight = -1;

	private WindowWebView webWindow;
	public boolean hasIdeaPanel = false;

	private IdeaManager ideaManager;
	private IdeaEditDialog ideaDialog;
	private Relation relation;

	private int pageIndex;
	private int currentPageIndex = 1;
	private boolean isCatalogLoading;

	private boolean ideaBottomMode;
	private int bottomViewOffset;

	private AbsWindow currentWindow;
	private boolean dialogShown;
	private boolean isLocked, isNightMode, needRefresh;

	private float lastScrollOffset;

	// Builds the idea list popup and shows it above or below the given source rect.
	private final void showIdeaPopup(final Rect source, final boolean isHighLight, final int ideaType, final int chapterid, final int paragraphid) {
		currentPageIndex = 1;
		int count = 0;
		ArrayList<IdeaItem> list = null;
		if (isHighLight) {
			if (paragraphid == 1) {
				BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(ideaType);
				// With no stored highlight, -1 is passed as the group.
				double groupType = highLight == null ? -1 : highLight.getGroupId();
				count = ideaManager.getParagraphCount(chapterid, groupType, highLight);
				list = ideaManager.getParagraphIdeas(chapterid, groupType, highLight);
			} else if (paragraphid == -3) {
				// When hasIdeas returns true, count stays 0 and the method returns without a
				// popup. Any paragraphid other than 1 or -3 also leaves count at 0.
				if (!ideaManager.hasIdeas(chapterid, ideaType)) {
					double groupType = ideaType;
					count = ideaManager.getParagraphCount(chapterid, groupType, null);
					list = ideaManager.getParagraphIdeas(chapterid, groupType, null);
				}
			}
		} else if (ideaManager != null) {
			// Layout chapter indices are shifted by one before they are passed to ideaManager.
			final int start = layoutCore.getPageMinChapterIndex() + 1;
			final int end = layoutCore.getPageMaxChapterIndex() + 1;
			float min = layoutCore.getPageMinPercentInChapter();
			float max = layoutCore.getPageMaxPercentInChapter();
			// When the page crosses into another chapter, the range is widened to the end of the
			// start chapter, since only the start chapter is queried.
			if (end != start)
				max = 1.0f;
			// Hiding the bottom info bar suppresses this popup for books that are not fine books.
			// The list is still fetched, but count 0 returns below.
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar &&
					!book.isFineBook())
				count = 0;
			else
				count = ideaManager.getPercentCount(start, min, max);
			list = ideaManager.getPercentIdeas(start, min, max);
		}
		// The popup is gated on count, not on the list size. With count above zero and an empty
		// list, the popup still opens at title height and shows the loading tip.
		if (count == 0) {
			return;
		}

		final int iSize = list == null ? 0 : list.size();

		final int contentHeight = bookView.getMeasuredHeight();
		final int transverseMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DiffShapeScreenUtil.getPaddingArray()[0];
		final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		final int currentPageContentWidth = bookView.getMeasuredWidth() - transverseMargin * 2;
		final int titleHeight = Util.dipToPixel(getActivity(), 54);
		final int footHeight = Util.dipToPixel(getActivity(), 50);
		final int containHeight = Util.dipToPixel(getActivity(), 24);
		boolean isNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		final IdeaListView listView = new IdeaListView(getActivity());
		final View emptyView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
		listView.setId(R.id.idea_dialog_listView);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(0));
		listView.setVerticalScrollBarEnabled(false);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The footer is added before setAdapter because ListView on older platform versions
		// rejects footers added after an adapter is set.
		listView.addFooterView(emptyView);
		final IdeaListAdapter adapter = new IdeaListAdapter(list, isNightMode, isHighLight);
		listView.setAdapter(adapter);
		// The footer loading state is shown only when there are initial items.
		if(iSize > 0) {
			showFooterLoading(listView, emptyView);
		}
		Bitmap bitmap0 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);
		Bitmap bitmap1 = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);
		// Integer math on the arrow bitmap height: a 46 px bitmap gives 46 * 10 / 23 = 20 px.
		// barOffset below gives 46 * 3 / 23 = 6 px.
		final int triangleOffset = bitmap0.getHeight() * 10 / 23;

		// Joins the unique ids of the reader's own non-private ideas, for example "a,b". The
		// trailing comma is dropped. The string is empty when no item qualifies. It is passed on
		// every load call.
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < iSize; i++) {
			IdeaItem item = list.get(i);
			if (!item.isOrthersIdea() && !item.isPrivate()) {
				builder.append(item.getUnique());
				builder.append(",");
			}
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		
		boolean isExist = iSize > 0;
		// Without ideas, the content area is sized to the title height instead of measuring the
		// list.
		int contentDisplay = !isExist ? titleHeight : ViewMeasureUtil.measureListHeight(listView, adapter, 3, currentPageContentWidth);

		int barHeight = bitmap1.getHeight();
		int barOffset = bitmap0.getHeight() * 3 / 23;

		// Only the branch that opens above the source uses this total as its height cap.
		int curMaxHeight = contentDisplay + verticalMargin + barHeight + barOffset + footHeight;
		int curPageWidth = bitmap1.getWidth();

		final TextView containText = new TextView(getActivity());
		containText.setGravity(Gravity.CENTER);
		containText.setTextSize(13.5f);
		int color = isNightMode ? APP.getResources().getColor(R.color.color_dark_text_primary) : APP.getResources().getColor(R.color.color_common_text_primary);
		containText.setTextColor(color);

		RelativeLayout container = new RelativeLayout(getActivity());
		final RelativeLayout contentLayout = new RelativeLayout(getActivity());
		contentLayout.setId(R.id.idea_dialog_bg_context_view);
		final ImageView imageView = new ImageView(getActivity());
		imageView.setId(R.id.idea_dialog_arrow_icon);
		RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
		View topLineView = new View(getActivity());
		topLineView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
		bottomClickLayout.addView(topLineView, new RelativeLayout.LayoutParams(-1, 1));

		final TextView textTip = new TextView(getActivity());
		textTip.setTextSize(14.0f);
		textTip.setSingleLine();
		textTip.setGravity(Gravity.CENTER_VERTICAL);

		String str = getResources().getString(R.string.idea_list_bottom_tip);
		textTip.setText(str);
		int txtColor = isNightMode ? R.color.bookshelf_idea_night_click_color : R.color.color_common_text_tertiary;
		textTip.setTextColor(APP.getResources().getColor(txtColor));
		RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(-1, footHeight);
		tipLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		tipLayoutParams.leftMargin = Util.dipToPixel(getActivity(),12);
		tipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		//处理图标
		int wh = Util.dipToPixel(getContext(), 20);
		Drawable drawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
		drawable.setBounds(0, 0, wh, wh);
		textTip.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
		textTip.setCompoundDrawables(drawable,null,null,null);

		bottomClickLayout.addView(textTip, tipLayoutParams);
		final ArrayList<IdeaItem> ideaList = list;
		textTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSearchResults(BookBrowserFragment.this, ideaList, isHighLight, str, ideaType, paragraphid);
			}
		});

		// Free space above and below the source, each reduced by verticalMargin.
		Rect curSource = source;
		int top = curSource.top;
		int contentSpace = top - verticalMargin;
		int bottom = contentHeight - curSource.bottom;
		bottom = bottom - verticalMargin;
		RelativeLayout.LayoutParams layoutParams;
		int rightSpace = contentSpace;
		int maxSpace = bottom;
		boolean oneState;
		int showHeight;  //处理widow show Y的位置
		int windowHeight;
		int contentHeightNew; //处理contentlayout height
		int listviewLayoutHeight;  //处理listview所处的layout的height
		float pivotY = 0;
		// Strict comparison, so equal space above and below puts the popup above the source.
		if (contentSpace < bottom) {
			int postRealSpace = contentDisplay + verticalMargin + bitmap0.getHeight() + triangleOffset + footHeight;
			curPageWidth = bitmap0.getWidth();
			oneState = true;
			showHeight = source.bottom + 0;
			int realSpace = maxSpace;
			// Caps the wanted height to the space below, so the window never runs past the bottom
			// of bookView.
			if (realSpace <= postRealSpace) {
				postRealSpace = realSpace;
			}
			windowHeight = postRealSpace;

			//处理index
			imageView.setImageResource(isNightMode ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on);

			layoutParams = new RelativeLayout.LayoutParams(bitmap0.getWidth(), bitmap0.getHeight());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int offset = source.left + (source.right - source.left)/2;
			int minMarginLeft = Util.dipToPixel(getActivity(), 4);
			// Centers the arrow on the source, taking off transverseMargin because the window
			// starts at that x. The result is clamped between 4 dp and the content width minus the
			// arrow width minus 4 dp. For example, center 300, arrow 40 and margin 45 give 300 -
			// 20 - 45 = 235.
			layoutParams.leftMargin = Math.min(Math.max(minMarginLeft, offset - curPageWidth/2 - transverseMargin), currentPageContentWidth - curPageWidth - Util.dipToPixel(getActivity(), 4));
			layoutParams.topMargin = 0;
			contentLayout.addView(imageView, layoutParams);

			//处理中间内容
			contentHeightNew = postRealSpace - verticalMargin;
			listviewLayoutHeight = contentHeightNew - footHeight;
			int contentTxtHeight = listviewLayoutHeight;
			// The list sits under the top arrow, so its height loses the arrow height and
			// triangleOffset.
			RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(-1, contentTxtHeight - triangleOffset - bitmap0.getHeight());
			listViewLayoutParams.setMargins(0, bitmap0.getHeight() + 0 + 0, 0, 0);
			contentLayout.addView(listView, listViewLayoutParams);

			RelativeLayout bottomClickLayout1 = new RelativeLayout(getActivity());
			bottomClickLayout1.setId(R.id.idea_dialog_bottom_click_layout_up);
			RelativeLayout.LayoutParams bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight);
			bottomClickParams.leftMargin = Util.dipToPixel(getActivity(), 3);
			bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3);
			bottomClickParams.bottomMargin = triangleOffset + 0;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			bottomClickLayout1.addView(bottomClickLayout, bottomClickParams);

			//处理bottomClick
			int increaseHeight = this.getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight + increaseHeight + 0);
			int bottomOffset = postRealSpace - footHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - verticalMargin;
			bottomOffset -= 0;
			bottomClickParams.topMargin = bottomOffset;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addView(bottomClickLayout1, bottomClickParams);

			//添加阴影
			View checkView = new View(getActivity());
			checkView.setBackgroundResource(isNightMode ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
			int topMargin = bitmap0.getHeight() + 0 + 0;
			topLayoutParams.topMargin = topMargin;
			topLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			contentLayout.addView(checkView, topLayoutParams);

			RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, containHeight);
			// Centers the tip text in the list area, shifted down by half the arrow height and up
			// by half its own height.
			int offsetCenter = (listviewLayoutHeight - 0)/2;
			int changeoffsetCenter = bitmap0.getHeight()/2 + offsetCenter;
			changeoffsetCenter = changeoffsetCenter - txtLayoutParams.height/2;
			txtLayoutParams.topMargin = changeoffsetCenter;
			txtLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			contentLayout.addView(containText, txtLayoutParams);


			contentLayout.setBackgroundResource(isNightMode ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);

			int originHeight = contentHeightNew;
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, originHeight + 0);
			contentParams.bottomMargin = verticalMargin;
			container.addView(contentLayout, contentParams);
			if (!isExist) {
				bottomClickLayout.setBackgroundResource(isNightMode ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
			}
		} else {
			// Height is the smaller of the space above and curMaxHeight. showHeight then places
			// the window's bottom edge on the source top.
			rightSpace = curMaxHeight;
			int realSpace = 0;
			oneState = false;
			if (contentSpace <= rightSpace) {
				realSpace = contentSpace;
			} else {
				realSpace = rightSpace;
			}

			rightSpace = realSpace;
			int offset = rightSpace;
			showHeight = curSource.top - offset;
			windowHeight = rightSpace;

			RelativeLayout listViewLayout = new RelativeLayout(getActivity());
			listViewLayout.setId(R.id.idea_dialog_out_list_control);
			contentHeightNew = rightSpace - verticalMargin;
			listviewLayoutHeight = contentHeightNew - footHeight;
			int contentTxtHeight = listviewLayoutHeight;
			// Here the arrow is at the bottom, so the list loses the height of the down arrow
			// instead.
			RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(-1, contentTxtHeight - bitmap1.getHeight() + 0);
			listViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int listviewTop = listViewLayoutParams.topMargin = barOffset + 0;
			listViewLayout.addView(listView, listViewLayoutParams);
			contentLayout.addView(listViewLayout, new RelativeLayout.LayoutParams(-1, contentTxtHeight - bitmap1.getHeight()));

			//添加最下面部分
			RelativeLayout bottomClickLayout1 = new RelativeLayout(getActivity());

			bottomClickLayout1.setId(R.id.idea_dialog_bottom_click_layout_down);
			RelativeLayout.LayoutParams bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight);
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomClickParams.bottomMargin = bitmap1.getHeight() - 0;
			bottomClickParams.leftMargin = Util.dipToPixel(getActivity(), 3);
			if (isNightMode) {
				bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3) - 0;
			} else {
				bottomClickParams.rightMargin = Util.dipToPixel(getActivity(), 3);
			}

			bottomClickLayout1.addView(bottomClickLayout, bottomClickParams);
			imageView.setImageResource(isNightMode ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down);
			layoutParams = new RelativeLayout.LayoutParams(bitmap1.getWidth(), bitmap1.getHeight());
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			int offset1 = curSource.left + (curSource.right - curSource.left)/2;
			int minMarginLeft = Util.dipToPixel(getActivity(), 4);

			layoutParams.leftMargin = Math.min(Math.max(minMarginLeft, offset1 - curPageWidth/2 - transverseMargin), currentPageContentWidth - curPageWidth - Util.dipToPixel(getActivity(), 4));
			bottomClickLayout1.addView(imageView, layoutParams);

			int increaseHeight = getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			bottomClickParams = new RelativeLayout.LayoutParams(-1, footHeight + increaseHeight + bitmap1.getHeight() + 0);
			// Pushes the footer block down to the bottom of the window, less verticalMargin.
			bottomClickParams.topMargin = rightSpace - bottomClickParams.height - verticalMargin;
			bottomClickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addView(bottomClickLayout1, bottomClickParams);

			//添加阴影
			View checkView = new View(getActivity());
			checkView.setBackgroundResource(isNightMode ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
			topLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
			topLayoutParams.topMargin = listviewTop;
			topLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			contentLayout.addView(checkView, topLayoutParams);

			RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, containHeight);

			int offsetCenter = (contentTxtHeight - bitmap1.getHeight())/2;
			int changeoffsetCenter = offsetCenter - txtLayoutParams.height/2;
			txtLayoutParams.topMargin = changeoffsetCenter + 0;
			txtLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			contentLayout.addView(containText, txtLayoutParams);

			contentLayout.setBackgroundResource(isNightMode ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
			final int originHeight = contentHeightNew;
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, originHeight);
			contentParams.topMargin = verticalMargin;
			container.addView(contentLayout, contentParams);
			// Pivot 1 grows the window from its bottom edge, next to the source. The other branch
			// keeps 0 and grows from the top.
			pivotY = 1;
		}

		// Final copies so the listeners below can capture them.
		final TextView finalContainText = containText;
		final IdeaListView finalListView = listView;
		final boolean finelShow = oneState;

		finalContainText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap restarts loading from page 1. The text is disabled until loading resets
				// it, so repeated taps do not stack loads.
				updatePageIndex(BookBrowserFragment.this, 1);

				finalContainText.setEnabled(false);
				if (finalListView.getAdapter().getCount() > 0) {
					finalContainText.setText("");
				} else {
					finalContainText.setText(getResources().getString(R.string.idea_loading_tip));
				}

				setupIdeaListView(finalListView, finalContainText, isHighLight, ideaType, chapterid
						, paragraphid, builder.toString(), finelShow, emptyView);
			}
		});
		// Starts disabled, because the first load is started right below.
		finalContainText.setEnabled(false);
		if (iSize == 0) {
			containText.setText(getResources().getString(R.string.idea_loading_tip));
		}

		setupIdeaListView(finalListView, finalContainText, isHighLight, ideaType, chapterid
				, paragraphid, builder.toString(), oneState, emptyView);

		WindowIdea windowIdea;
		//处理没有内容的情况


		if (!isExist) {
			// With no ideas, the window is built through the constructor that takes an extra false
			// argument.
			windowIdea = new WindowIdea(getActivity().getApplicationContext(), transverseMargin, showHeight, currentPageContentWidth, windowHeight, false);
		} else {
			windowIdea = new WindowIdea(getActivity().getApplicationContext(), transverseMargin, showHeight, currentPageContentWidth, windowHeight);
		}
		currentWindow = windowIdea;
		// True for percent (bottom) mode, false when opened from a highlight.
		ideaBottomMode = !isHighLight;
		windowIdea.noPaddingTop = true;
		// The x pivot is the arrow center as a fraction of the width. For example, (235 + 20) /
		// 990 ≈ 0.26.
		windowIdea.setWindowPivotY(pivotY, (layoutParams.leftMargin + curPageWidth / 2) * 1.0f / currentPageContentWidth);
		windowIdea.setBodyView(container);
		windowIdea.setListenerWindowStatus(new ListenerWindowStatus() {

			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				scheduleRefreshPage();
				if (getIdeaManager(BookBrowserFragment.this) != null) {
					getIdeaManager(BookBrowserFragment.this).setPercentVisible(!isHighLight);
				}
				setCurrentWindow(BookBrowserFragment.this, null);
				setDialogShown(BookBrowserFragment.this, false);
			}
		});
		mControl.show(900000002, windowIdea);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// No paging while a download is in progress.
				if (isDownloading(BookBrowserFragment.this))
					return;
				// Counts as the bottom when within 3 rows of the end. For example, first 10 plus 5
				// visible gives 15, which is >= 18 - 3.
				final boolean atBottom = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 3);
				if (atBottom && finalListView.getFooterViewsCount() > 0) {
					View rootView = emptyView.findViewById(R.id.root_view);
					int visibility = rootView.getVisibility();
					// More rows load only while the footer's root view is visible.
					if (visibility == View.VISIBLE) {
						setupIdeaListView(finalListView, finalContainText, isHighLight, ideaType, chapterid
								, paragraphid, builder.toString(), finelShow, emptyView);
					}
				}
			}
		});
		// Both click events are the same except for note_type: "number" from a highlight, "bottom"
		// otherwise.
		if (isHighLight) {
			ArrayMap<String, String> eventMap = new ArrayMap<>();
			eventMap.put("page_type", "reading");
			eventMap.put("page_name", "书籍阅读页");
			eventMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
			eventMap.put("cli_res_type", "entre_note");
			eventMap.put("cli_res_name", "想法入口");
			eventMap.put("note_type", "number");
			BEvent.clickEvent(eventMap, true, null);
		} else {
			ArrayMap<String, String> eventMap = new ArrayMap<>();
			eventMap.put("page_type", "reading");
			eventMap.put("page_name", "书籍阅读页");
			eventMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
			eventMap.put("cli_res_type", "entre_note");
			eventMap.put("cli_res_name", "想法入口");
			eventMap.put("note_type", "bottom");
			BEvent.clickEvent(eventMap, true, null);
		}
	}


	private final void logVisibility(final boolean show) {
		LOG.E("LOG", "setVisibility:" + show);
	}


	/**
	 * Returns the dialogShown flag, which onClosed sets back to false.
	 */
	public static boolean isScrolling(BookBrowserFragment fragment) {
		return fragment.dialogShown;
	}

	public static void reloadIdeas(BookBrowserFragment fragment) {
		fragment.updateFullscreenBg();
	}

	public static WindowWebView getWebWindow(BookBrowserFragment fragment) {
		return fragment.webWindow;
	}

	public static void applyOpenFail(BookBrowserFragment fragment, int type) {
		fragment.setOpenFail(type);
	}

	public static WindowControl getWindowControl(BookBrowserFragment fragment) {
		return fragment.mControl;
	}
}
