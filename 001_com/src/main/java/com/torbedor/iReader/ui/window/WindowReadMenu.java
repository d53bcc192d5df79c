/*
 * Builds and drives the bottom menu of the reading screen: a jump seek bar with chapter and
 * position labels, a brightness panel and a text-setting panel that swap with it, a row of menu
 * items, and round night and idea buttons. Callers set listeners, font and menus, call
 * initWindowReadProgress with the reading core, then build, then setReadJumpRemind to hand over
 * the label and reset views. Drags on the bar flow through seekListener, which formats the page or
 * percent label and asks the core for the chapter name. Taps on the row flow through
 * menuItemClickListener, which swaps panels with showLayout or forwards to IWindowMenu. Pagination
 * progress arrives through onChangeDivideStatus, which swaps the jump bar for a disabled progress
 * bar until the core reports paging finished.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.view.widget.MenuItemSelectView;
import com.torbedor.read.edu.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.core.CheckListener;
import app.core.ItemCallback;
import app.core.ListenerChangeSeek;

/**
 * The jump bar works in one of two scales chosen in initWindowReadProgress: page indexes from 0 to
 * page count minus one, or positions in hundredths of a percent from 0 to maxPercent.
 */
public class WindowReadMenu extends WindowBase {

	private TextView chapNameView;
	private ViewGroup brightGroup;
	public WindowReadBrightNew mReadBrightView;
	private Line_SeekBar jumpSeekBar;
	private TextView pageView;
	private View.OnClickListener preNextListener;
	private TextView nextChapView;
	private TextView preChapView;
	private ArrayList<MenuItem> menus;
	private MenuItemSelectView.OnItemClickListener mOnItemSelectClickListener;
	private ISettingListener settingListener;
	public View mJumpLayout;
	private ImageView resetImage;
	private SeekBar progressSeekBar;
	private View resetView;
	private View.OnClickListener buttonClickListener;
	private ViewGroup settingGroup;
	private String fontName;
	private int fontSize;
	private ListenerBright brightListener;

	/**
	 * Night state as shown on the menu; flipped by the night menu item and set by setNightCheck or
	 * startNightAnim.
	 */
	private boolean nightMode;
	/**
	 * Scale for percent mode: 10000 means 100.00%, so a progress of 2500 is a quarter of the book.
	 */
	private final int maxPercent = 10000;
	private String chapterName;

	private ListenerChangeSeek changeSeekListener;
	private ListenerSeekBtnClick seekBtnClickListener;
	private CheckListener checkListener;
	private ItemCallback styleItemListener;
	private core readCore;

	private DecimalFormat percentFormat;
	/**
	 * True when the jump bar counts pages rather than percent; fixed in initWindowReadProgress.
	 */
	private boolean pageIndexMode;
	public ImageView mIdeaEntranceView;

	public boolean mIsOnlineBook;
	public boolean mIsNotCover;

	private IWindowMenu windowMenu;

	public boolean mIsGiftSwitchOn;
	public int mBookId;

	/**
	 * Range of the jump bar, refreshed from the core in initWindowReadProgress and
	 * onChangeDivideStatus.
	 */
	public int mMaxValue, mMinValue;
	/**
	 * Step size given to the jump bar's side buttons as -mMuilt and +mMuilt.
	 */
	public int mMuilt = 1;
	/**
	 * Last known bar position; -1 until initWindowReadProgress or onSeek sets it.
	 */
	public int mCurProgress = -1;
	public ViewGroup mBottomViewGroup;

	/**
	 * Mirrors core.isDividePageFinished; while false in page mode the page label keeps the paging
	 * message.
	 */
	private boolean dividePageFinished = true;

	public WindowReadSetting mReadSettingView;

	public NightAnimateLayout mNightLayout;

	public WindowReadMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WindowReadMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadMenu(Context context) {
		super(context);
	}

	@Override
	public void addBottomBackground() {
	}

	public void setIWindowMenu(IWindowMenu windowMenu) {
		this.windowMenu = windowMenu;
	}

	public void setPreNextClickListener(View.OnClickListener listener) {
		preNextListener = listener;
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buttonClickListener = listener;
	}

	public void setCurrentFontNameSize(String fontName, int fontSize) {
		this.fontName = fontName;
		this.fontSize = fontSize;
	}

	public void setItemClickListener(MenuItemSelectView.OnItemClickListener listener) {
		mOnItemSelectClickListener = listener;
	}

	/**
	 * The item comes from the view tag set in createMenuItemView. The brightness (id 3) and
	 * setting (id 1) items toggle panels and return early without telling windowMenu; every other
	 * id reaches windowMenu.onClickItem.
	 */
	private View.OnClickListener menuItemClickListener = new View.OnClickListener() {
		@Override public void onClick(final View view) {
			final MenuItem item = (MenuItem) view.getTag();
			int id = item.mId;
			if (id == 3) {// 屏幕亮度
				// A tap on an already open brightness panel closes it: the jump layout grows back
				// and the panel shrinks away. Views are made VISIBLE before showLayout because it
				// only scales and fades visible views; anything set GONE here stays out of the
				// animation.
				boolean visible = brightGroup.getVisibility() == View.VISIBLE;
				if (visible) {
					brightGroup.setVisibility(View.VISIBLE);
					mJumpLayout.setVisibility(View.VISIBLE);
					settingGroup.setVisibility(View.GONE);
					showLayout(mJumpLayout, brightGroup, settingGroup, 200);
				} else {
					// When the setting panel is open the brightness panel replaces it with the
					// jump layout hidden; otherwise the brightness panel grows while the jump
					// layout shrinks.
					if (settingGroup.getVisibility() == View.VISIBLE) {
						brightGroup.setVisibility(View.VISIBLE);
						mJumpLayout.setVisibility(View.GONE);
						settingGroup.setVisibility(View.VISIBLE);
						showLayout(brightGroup, settingGroup, mJumpLayout, 200);
					} else {
						brightGroup.setVisibility(View.VISIBLE);
						mJumpLayout.setVisibility(View.VISIBLE);
						settingGroup.setVisibility(View.GONE);
						showLayout(brightGroup, mJumpLayout, settingGroup, 200);
					}
				}

				// 亮度设置item样式
				ImageView_TH lightnessButton = findItemImage((ViewGroup) view.getParent(), 1);
				// The brightness item sits at row slot 1; it turns accent colour when the panel is
				// being opened (visible was false) and back to normal when it closes.
				if (lightnessButton != null) {
					lightnessButton.setImageResource(R.drawable.icon_item_bright);
					Resources res = getResources();
					lightnessButton.setColorFilter(visible ? res.getColor(R.color.item_h1_text_color)
							: res.getColor(R.color.color_common_accent));
				}
				TextView lightnessText = findItemText((ViewGroup) view.getParent(), 1);
				if (lightnessText != null) {
					lightnessText.setTextColor(visible ? getResources().getColor(R.color.menu_setting_text)
							: getResources().getColor(R.color.color_common_accent));
				}

				// 字体设置 按钮样式
				ImageView_TH settingBtn = findItemImage((ViewGroup) view.getParent(), 2);
				// The setting item at row slot 2 always goes back to normal colours, since opening
				// or closing brightness leaves the setting panel closed.
				if (settingBtn != null) {
					settingBtn.setImageResource(R.drawable.icon_item_setting);
					settingBtn.setColorFilter(getResources().getColor(R.color.item_h1_text_color));
				}
				TextView settingText = findItemText((ViewGroup) view.getParent(), 2);
				if (settingText != null) {
					settingText.setTextColor(getResources().getColor(R.color.menu_setting_text));
				}
				return;

			} else if (id == 1) {// 字体设置
				// Mirror of the brightness branch: a tap on an open setting panel returns to the
				// jump layout, otherwise the setting panel replaces whatever is open, using a 300
				// ms animation instead of 200.
				boolean visible = settingGroup.getVisibility() == View.VISIBLE;
				if (visible) {
					settingGroup.setVisibility(View.VISIBLE);
					brightGroup.setVisibility(View.GONE);
					mJumpLayout.setVisibility(View.VISIBLE);
					showLayout(mJumpLayout, settingGroup, brightGroup, 200);
				} else {
					if (brightGroup.getVisibility() == View.VISIBLE) {
						settingGroup.setVisibility(View.VISIBLE);
						brightGroup.setVisibility(View.VISIBLE);
						mJumpLayout.setVisibility(View.GONE);
						showLayout(settingGroup, brightGroup, mJumpLayout, 300);
					} else {
						settingGroup.setVisibility(View.VISIBLE);
						brightGroup.setVisibility(View.GONE);
						mJumpLayout.setVisibility(View.VISIBLE);
						showLayout(settingGroup, mJumpLayout, brightGroup, 300);
					}
				}

				// 字体设置 按钮样式
				ImageView_TH settingImage = findItemImage((ViewGroup) view.getParent(), 2);
				if (settingImage != null) {
					settingImage.setImageResource(R.drawable.icon_item_setting);
					Resources res = getResources();
					settingImage.setColorFilter(visible ? res.getColor(R.color.item_h1_text_color)
							: res.getColor(R.color.color_common_accent));
				}
				TextView settingText = findItemText((ViewGroup) view.getParent(), 2);
				if (settingText != null) {
					settingText.setTextColor(visible ? getResources().getColor(R.color.menu_setting_text)
							: getResources().getColor(R.color.color_common_accent));
				}

				// 亮度设置按钮样式
				ImageView_TH lightnessImage = findItemImage((ViewGroup) view.getParent(), 1);
				if (lightnessImage != null) {
					lightnessImage.setImageResource(R.drawable.icon_item_bright);
					lightnessImage.setColorFilter(getResources().getColor(R.color.item_h1_text_color));
				}
				TextView lightnessText = findItemText((ViewGroup) view.getParent(), 1);
				if (lightnessText != null) {
					lightnessText.setTextColor(getResources().getColor(R.color.menu_setting_text));
				}
				return;

			} else if (id == 14) {// 夜间模式
				// The night item flips local state and relabels itself: child 0 gets the icon and
				// child 1 the text of the mode a next tap would switch to, then control falls
				// through to windowMenu.
				nightMode = !nightMode;

				ViewGroup viewGroup = (ViewGroup) view;
				viewGroup.getChildAt(0).setBackgroundResource(
						nightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
				((TextView) viewGroup.getChildAt(1)).setText(nightMode ? R.string.menu_setting_read_mode_day
						: R.string.menu_setting_read_mode_night);

				Util.setContentDesc(view, nightMode ? "daylight_mode_button" : "night_mode_button");

			} else {
				// Any other item closes the menu before windowMenu is told about the tap.
				close();// 关闭
			}
			if (windowMenu != null) {
				windowMenu.onClickItem(item, view);
			}
		}
	};

	private ListenerSeek seekListener = new ListenerSeek() {

		// Called as the bar moves; progress is a page index or a hundredths-of-percent value
		// depending on pageIndexMode. Negative progress or a max of zero leaves the labels
		// unchanged.
		public void adjust(View v, int progress, int maxvalue) {
			String name = null;
			if (progress >= 0 && maxvalue > 0) {
				// In page mode the page text is only updated once pagination is complete. While it
				// runs, the text shows the paging message set in onChangeDivideStatus.
				if (dividePageFinished || !pageIndexMode) {
					setPagePercent(progress, maxvalue);
					try {
						// The reset view fades in over 400 ms when progress is non-zero while it
						// is hidden; otherwise its alpha is forced to 1 so an interrupted fade
						// cannot leave it partly transparent. Any Throwable here is logged rather
						// than thrown out of the drag.
						if (progress != 0 && resetView != null && resetView.getVisibility() == View.GONE) {

							// 首次出现Reset控件 做个渐现动画
							resetView.setAlpha(0);
							resetView.setVisibility(View.VISIBLE);
							ObjectAnimator.ofFloat(resetView, "alpha", 0, 1).setDuration(400).start();
						} else {
							// 防止动画还没结束就拖动进度条导致Reset控件透明度不为1影响下次操作
							resetView.setAlpha(1);
						}
					} catch (Throwable e) {
						LOG.e(e);
					}
				}
				if (pageIndexMode) {
					name = readCore.getChapterNameByPageIndex(progress);
				} else {
					// Percent mode divides by 10000 to get a fraction, so progress 2500 asks for
					// the chapter at 0.25 of the book.
					name = readCore.getChapterNameByPercent((progress / 10000.0f));
				}
				// A null name clears the label but keeps the last chapterName field.
				if (name != null) {
					chapterName = name;
					setChapName(chapterName);
				} else {
					setChapName("");
				}
			}
		}

		public void onSeek(View v, int pro, int maxvalue) {
			// Called when a seek completes: the value is stored and passed to changeSeekListener
			// first, and the chapter name is then read from the core's current position rather
			// than from the bar value as adjust does.
			mCurProgress = pro;
			if (changeSeekListener != null) {
				changeSeekListener.onSeekChange(v, mCurProgress);
			}

			String chapterName = WindowReadMenu.this.readCore.getChapterNameCur();
			if (chapterName != null) {
				WindowReadMenu.this.chapterName = chapterName;
				setChapName(WindowReadMenu.this.chapterName);
			} else {
				setChapName("");
			}
		}
	};

	/**
	 * Converts non-empty names through core.convertStrFanJian with mode 1 when the read config's
	 * mLanguage flag is set; does nothing until setReadJumpRemind supplies the label view.
	 */
	private void setChapName(String name) {
		if (chapNameView != null) {

			if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
				name = core.convertStrFanJian(name, 1);
			}

			chapNameView.setText(name);
		}
	}

	@SuppressLint("SetTextI18n") 
	private void setPagePercent(int pagePre, int maxPage) {
		// Page mode shows a one-based page over the page count: index 4 with max 99 gives "5/100".
		// Percent mode floors to hundredths of a percent and formats with two decimals: 1234 of
		// 10000 gives 1234, then 12.34, shown as "12.34%".
		if (pageView != null) {
			if (pageIndexMode) {
				pageView.setText((pagePre + 1) + "/" + (maxPage + 1));
			} else {
				double temp = Math.floor((pagePre * 10000f) / maxPage);
				pageView.setText(percentFormat.format(temp / 100.0) + "%");
			}

		}
	}

	public void setMenus(ArrayList<MenuItem> menus) {
		this.menus = menus;
	}

	public void setListenerChangeSeek(ListenerChangeSeek l) {
		changeSeekListener = l;
	}

	public void setListenerSeekBtnClick(ListenerSeekBtnClick l) {
		seekBtnClickListener = l;
	}

	public void setListenerCheck(CheckListener c) {
		checkListener = c;
	}

	public void setListenerBright(ListenerBright b) {
		brightListener = b;
	}

	public void setListenerStyleItem(ItemCallback styleItem) {
		styleItemListener = styleItem;
	}

	public void setListenerSetting(ISettingListener s) {
		settingListener = s;
	}

	/**
	 * Must run before build, which hands mMaxValue, mMinValue and mCurProgress to the jump bar,
	 * and before anything formats labels, since it creates percentFormat and stores the core. In
	 * page mode a 300-page book gives 0 to 299; in percent mode a position of 0.4 gives 4000.
	 */
	public void initWindowReadProgress(core c, boolean hasPage, int cur_chapMin, int pageAllMuilt) {
		percentFormat = new DecimalFormat("0.00");
		readCore = c;
		pageIndexMode = hasPage;
		if (hasPage) {
			mMaxValue = readCore.getBookPageCount() - 1;
			mCurProgress = readCore.getPageIndexCur();
		} else {
			mMaxValue = maxPercent;
			mCurProgress = (int) (readCore.getPositionPercent() * maxPercent);
		}

		dividePageFinished = readCore.isDividePageFinished();

		mMuilt = pageAllMuilt;
		mMinValue = cur_chapMin;
	}

	/**
	 * Needs initWindowReadProgress and the listener, font and menu setters to have run, because
	 * their values are passed to child views here and menus must be non-null.
	 */
	@SuppressLint("RtlHardcoded") @Override public void build(int w) {
		super.build(w);
		enableAnimation();
		NightShadowLinearLayout bottomLayout = (NightShadowLinearLayout) mInflater.inflate(
				R.layout.pop_adjust_bottom, null);
		bottomLayout.setPadding(DiffShapeScreenUtil.getLeftPadding(), 0, 0, 0);
		mBottomViewGroup = bottomLayout;
		mBottomViewGroup.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));

		jumpSeekBar = (Line_SeekBar) mBottomViewGroup.findViewById(R.id.read_jump_group_id);
		jumpSeekBar.setIsJustDownThumb(true);
		mJumpLayout = (View) bottomLayout.findViewById(R.id.pop_adjust_jump3);
		brightGroup = (ViewGroup) bottomLayout.findViewById(R.id.ll_bright);
		settingGroup = (ViewGroup) bottomLayout.findViewById(R.id.ll_setting);

		buildBrightView(brightGroup);
		buildSettingView(settingGroup);

		// The left and right step buttons move the bar by -mMuilt and +mMuilt.
		Aliquot leftAliquot = new Aliquot(0, 0, 1);
		Aliquot rightAliquot = new Aliquot(0, 0, 0);

		leftAliquot.mAliquotValue = -mMuilt;
		rightAliquot.mAliquotValue = mMuilt;

		progressSeekBar = (SeekBar) mBottomViewGroup.findViewById(R.id.disable_skbProgress);

		jumpSeekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, leftAliquot, rightAliquot, false);

		// The progress bar is display-only: its thumb is transparent and it is disabled, and
		// onChangeDivideStatus shows it in place of the jump bar during pagination.
		if (progressSeekBar != null) {
			progressSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
			progressSeekBar.setEnabled(false);
		}

		jumpSeekBar.setListenerSeek(seekListener);
		jumpSeekBar.setListenerBtnSeek(seekBtnClickListener);
		nextChapView = (TextView) mBottomViewGroup.findViewById(R.id.read_next_Chap);
		preChapView = (TextView) mBottomViewGroup.findViewById(R.id.read_pre_Chap);
		nextChapView.setOnClickListener(preNextListener);
		preChapView.setOnClickListener(preNextListener);
		// The tags let the shared preNextListener tell previous, next and, once setReadJumpRemind
		// runs, reset taps apart.
		preChapView.setTag("Pre");
		nextChapView.setTag("Next");
		addButtom(mBottomViewGroup);
		int num = menus.size();
		NightShadowLinearLayout ll = new NightShadowLinearLayout(getContext());
		ll.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Util.dipToPixel2(53)));
		ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0,
				getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
				1);
		// Each item gets an equal-weight slot; its view id is its index in menus, and its tag is
		// the MenuItem that menuItemClickListener reads back.
		for (int i = 0; i < num; i++) {
			MenuItem item = menus.get(i);
			View menuItem = createMenuItemView(item);
			menuItem.setId(i);
			menuItem.setOnClickListener(menuItemClickListener);
			ll.addView(menuItem, i, param);
		}
		addButtom(ll);

		Util.setContentDesc(mButtomLayout, "window_bottom_bar");
		Util.setContentDesc(preChapView, "pre_chapter_button");
		Util.setContentDesc(nextChapView, "next_chapter_button");

		// 夜间模式按钮
		mNightLayout = new NightAnimateLayout(getContext());
		// Tags 19 and 20 tell the night and idea buttons apart for the shared buttonClickListener.
		mNightLayout.setTag(Integer.valueOf(19));
		mNightLayout.setOnClickListener(buttonClickListener);
		LinearLayout.LayoutParams night_params = new LinearLayout.LayoutParams(Util.dipToPixel2(getContext(), 53),
				Util.dipToPixel2(getContext(), 53));

		night_params.rightMargin = Util.dipToPixel(getContext(), 13);
		night_params.gravity = Gravity.RIGHT;
		// Inserted at index 0, so the idea button added later at index 0 ends up before it.
		mButtomLayout.addView(mNightLayout, 0, night_params);

		// 夜间模式
		if (!nightMode) {
			Util.setContentDesc(mNightLayout, "night_mode_button");
		} else {
			Util.setContentDesc(mNightLayout, "daylight_mode_button");
		}

		// 想法入口按钮
		if (mIsOnlineBook) {
			// The idea button exists only for online books, and stays INVISIBLE, keeping its
			// space, when mIsNotCover is false.
			mIdeaEntranceView = new ImageView(getContext());
			mIdeaEntranceView.setTag(Integer.valueOf(20));
			mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
			LinearLayout.LayoutParams idea_entrance_params = new LinearLayout.LayoutParams(
					Util.dipToPixel2(getContext(), 53), Util.dipToPixel2(getContext(), 53));
			idea_entrance_params.gravity = Gravity.RIGHT;
			idea_entrance_params.rightMargin = Util.dipToPixel(getContext(), 13);
			mIdeaEntranceView.setOnClickListener(buttonClickListener);
			mButtomLayout.addView(mIdeaEntranceView, 0, idea_entrance_params);
			Util.setContentDesc(mIdeaEntranceView, "ideas_button");
			setIdeaEntranceVisibility(mIsNotCover ? View.VISIBLE : View.INVISIBLE);
		}

		// The top padding matches the 53dp size of the round buttons, and clipToPadding false lets
		// children draw inside that padding.
		mButtomLayout.setClipToPadding(false);
		mButtomLayout.setPadding(mButtomLayout.getPaddingLeft(), Util.dipToPixel2(getContext(), 53),
				mButtomLayout.getPaddingRight(), mButtomLayout.getPaddingBottom());
	}

	/**
	 * For online books with the idea button, touches in the band from the bottom layout's top to
	 * 10dp below the button's bottom count only when the button is visible and the touch is at or
	 * right of its left edge, so the empty part of that band is not claimed by the menu.
	 */
	@Override public boolean contains(float x, float y) {
		boolean isContain = super.contains(x, y);
		if (mIsOnlineBook && isContain && mIdeaEntranceView != null && y > mButtomLayout.getTop() &&
				y < (mButtomLayout.getTop() + mIdeaEntranceView.getBottom() + Util.dipToPixel(getContext(), 10))) {
			if (mIdeaEntranceView.getVisibility() != View.VISIBLE) {
				return false;
			}
			if (x < mIdeaEntranceView.getLeft()) {
				return false;
			}
		}
		return isContain;
	}

	/**
	 * 获取想法入口图标
	 * @return Drawable
	 * */
	@VersionCode(750) public Drawable getIdeaEntranceDrawable() {
		// The icon follows the general config's mEnableNight flag, not this menu's nightMode
		// field.
		return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getResources().getDrawable(
				R.drawable.icon_idea_enter_night) : getResources().getDrawable(R.drawable.icon_idea_enter);
	}

	/**
	 * Measures with UNSPECIFIED specs to get the natural height; a null view counts as 0, so
	 * showLayout can take absent views.
	 */
	private int measureViewHeight(View v) {
		if (v == null) {
			return 0;
		}
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredHeight();
	}

	/**
	 * Builds the brightness panel on a 10 to 100 scale; the stored brightness is a fraction, so
	 * 0.45 gives a start value of 45. Night and day keep separate brightness and auto flags,
	 * picked by the read config's night state.
	 */
	private void buildBrightView(ViewGroup container) {
		mReadBrightView = new WindowReadBrightNew(getContext());
		mReadBrightView.setSummaryMap(ConfigMgr.getInstance().getThemes());
		mReadBrightView.setListenerStyleItem(styleItemListener);
		mReadBrightView.setListenerBright(brightListener);

		int max = 100;
		int min = 10;
		boolean isAuto;
		float brightness;

		if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
		} else {
			isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
		}

		int cur = (int) (brightness * max);
		mReadBrightView.init(max, min, cur, 1, isAuto, true);

		// Also syncs the general config's night flag with whether the theme name starts with a
		// fixed prefix, and outside night mode records the theme as the read style.
		boolean isTempNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
		ConfigMgr.getInstance().getGeneralConfig().changeNight(isTempNightTheme);

		if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
			ConfigMgr.getInstance().getGeneralConfig()
					.changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
		}

		mReadBrightView.buildView(container);
	}

	/**
	 * fontName and fontSize must be set through setCurrentFontNameSize before build; the item
	 * click listener is attached after buildView.
	 */
	private void buildSettingView(ViewGroup container) {
		mReadSettingView = new WindowReadSetting(getContext(), fontName);
		mReadSettingView.setListenerCheck(checkListener);
		mReadSettingView.setListener(fontSize, settingListener);
		mReadSettingView.buildView(container);
		mReadSettingView.setItemClickListener(mOnItemSelectClickListener);
	}

	public void setIdeaEntranceVisibility(int visibility) {
		if (mIdeaEntranceView != null) {
			mIdeaEntranceView.setVisibility(visibility);
		}
	}

	/**
	 * Refreshes range and position from the core, then picks which views show. Needs build and
	 * setReadJumpRemind to have run, since it uses the seek bars and page label directly. progress
	 * only feeds the paging bar, which runs 0 to 99.
	 */
	public void onChangeDivideStatus(int progress) {
		if (pageIndexMode) {
			mMaxValue = readCore.getBookPageCount() - 1;
			mCurProgress = readCore.getPageIndexCur();
		} else {
			mMaxValue = maxPercent;
			mCurProgress = (int) (readCore.getPositionPercent() * maxPercent);
		}

		dividePageFinished = readCore.isDividePageFinished();
		// While paging is unfinished in page mode the jump bar is hidden and the disabled bar
		// shows paging progress with a fixed message.
		if (!dividePageFinished && pageIndexMode) {
			jumpSeekBar.setVisibility(View.GONE);
			progressSeekBar.setVisibility(View.VISIBLE);

			pageView.setVisibility(View.VISIBLE);
			pageView.setText(APP.getString(R.string.being_paged));
			progressSeekBar.setMax(99);
			progressSeekBar.setProgress(progress);
		} else {
			jumpSeekBar.setVisibility(View.VISIBLE);
			progressSeekBar.setVisibility(View.GONE);

			boolean isTempChapterCur = readCore.isTempChapterCur();
			// For a temporary chapter the page label is hidden, a fixed chapter label is shown,
			// and the jump bar range is left as it was.
			if (isTempChapterCur) {
				pageView.setVisibility(View.GONE);
				setChapName("附章");
			} else {
				setPagePercent(mCurProgress, mMaxValue);
				jumpSeekBar.setRange(mMaxValue, mMinValue, mCurProgress);
				chapterName = readCore.getChapterNameCur();
				if (chapterName == null) {
					chapterName = "附章";
				}
				setChapName(chapterName);

				jumpSeekBar.setVisibility(View.VISIBLE);
				if (chapNameView != null) {
					chapNameView.setVisibility(View.VISIBLE);
				}

				// A book with no pages gives mMaxValue -1, which hides the page label but keeps
				// its space.
				if (mMaxValue >= 0) {
					pageView.setVisibility(View.VISIBLE);
				} else {
					pageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Does nothing until initWindowReadProgress has set the core; the chapter label is set here
	 * and again inside onChangeDivideStatus.
	 */
	public void refreshChapUI() {
		if (readCore == null) {
			return;
		}

		String chapterName = readCore.getChapterNameCur();
		if (chapterName != null) {
			this.chapterName = chapterName;
			setChapName(this.chapterName);
		} else {
			setChapName("");
		}
		onChangeDivideStatus(0);
	}

	/**
	 * For the night item (id 14) the MenuItem's name and icon are rewritten to the mode a tap
	 * would switch to, so the caller's menu entries change. Visibility comes from mVISIBLE; a null
	 * item gives a null view.
	 */
	private View createMenuItemView(final MenuItem item) {
		if (item == null) {
			return null;
		}
		LinearLayout itemLayout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
		TextView textView = (TextView) itemLayout.findViewById(R.id.menu_item_text);
		ImageView_TH imageView = (ImageView_TH) itemLayout.findViewById(R.id.menu_item_image);
		switch (item.mId) {
		case 1: {// 设置
			Util.setContentDesc(itemLayout, "settings_button");
			break;
		}
		case 5: {// 目录
			Util.setContentDesc(itemLayout, "catalogue_button");
			break;
		}
		case 14: {// 夜间模式
			if (!nightMode) {
				item.mName = APP.getString(R.string.menu_setting_read_mode_night);
				item.mImageId = R.drawable.menu_night_icon;
				Util.setContentDesc(itemLayout, "night_mode_button");
			} else {
				item.mName = APP.getString(R.string.menu_setting_read_mode_day);
				item.mImageId = R.drawable.menu_day_icon;
				Util.setContentDesc(itemLayout, "daylight_mode_button");
			}
			break;
		}
		}

		textView.setText(item.mName);
		imageView.setBackgroundResource(item.mImageId);
		itemLayout.setTag(item);
		itemLayout.setVisibility(item.mVISIBLE);
		return itemLayout;
	}

	/**
	 * Positions are slots in the row, not MenuItem ids; a null parent or an empty slot gives null.
	 */
	private ImageView_TH findItemImage(ViewGroup parent, int position) {
		if (parent == null) {
			return null;
		}
		if (parent.getChildAt(position) == null) {
			return null;
		}
		return (ImageView_TH) parent.getChildAt(position).findViewById(R.id.menu_item_image);
	}

	private TextView findItemText(ViewGroup parent, int position) {
		if (parent == null) {
			return null;
		}
		if (parent.getChildAt(position) == null) {
			return null;
		}
		return (TextView) parent.getChildAt(position).findViewById(R.id.menu_item_text);
	}

	public void setSelectIndex(int index) {
		if (mReadSettingView != null) {
			mReadSettingView.setSelectIndex(index);
		}
	}

	/**
	 * Animates only when the night button exists and the state actually changes; the field is set
	 * either way.
	 */
	public void setNightCheck(boolean flag) {
		if (mNightLayout != null && nightMode != flag) {
			startNightAnim(flag);
		}
		nightMode = flag;
	}

	public void startNightAnim(boolean flag) {
		nightMode = flag;
		mNightLayout.applyNightMode(flag);
	}

	/**
	 * The reset button is wired to preNextListener with tag "Reset", so setPreNextClickListener
	 * must come first. It ends with onChangeDivideStatus(0) to fill the new labels.
	 */
	public void setReadJumpRemind(View frameLayout, ImageView resetImage, TextView chapName, TextView pagePre) {
		this.resetView = frameLayout;
		this.resetImage = resetImage;
		this.chapNameView = chapName;
		this.pageView = pagePre;
		this.resetImage.setTag("Reset");
		this.resetImage.setOnClickListener(this.preNextListener);
		onChangeDivideStatus(0);
	}

	/**
	 * Sets height to factor times the full height and uses factor as alpha, so 0.5 of 120 px gives
	 * 60 px at half opacity; views not VISIBLE are skipped.
	 */
	private void applyViewScale(View v, float factor, int defHeight) {
		if (v != null && v.getVisibility() == (View.VISIBLE)) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = (int) (factor * defHeight);
			v.setLayoutParams(lp);
			v.setAlpha(factor);
		}
	}

	private void setViewAlpha(View v, float alpha, boolean isIn) {
		if (v != null && v.getVisibility() == (View.VISIBLE)) {
			v.setAlpha(alpha);
		}
	}

	/** True while showLayout switches panels; the menu then neither opens nor closes. */
	public boolean animing;

	/**
	 * Grows showView from 0 to its natural height while from1 and from2 shrink, alongside a fade;
	 * both animators share the duration. Heights are measured once before the animation starts. At
	 * the end showView returns to WRAP_CONTENT and the others go GONE, so a later call measures
	 * and shows them afresh. Null views are allowed.
	 */
	public void showLayout(final View showView, final View from1, final View from2, int duration) {
		final int dHeight = measureViewHeight(showView);
		final int f1Height = measureViewHeight(from1);
		final int f2Height = measureViewHeight(from2);

		ValueAnimator va = ValueAnimator.ofFloat(0, 1);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				float v = (Float) animation.getAnimatedValue();
				applyViewScale(showView, v, dHeight);
				applyViewScale(from1, 1 - v, f1Height);
				applyViewScale(from2, 1 - v, f2Height);
			}
		});
		va.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				animing = true;
			}

			// The final layout does not depend on the last animated frame: height and visibility
			// are set outright here.
			@Override public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animing = false;
				if (showView != null) {
					ViewGroup.LayoutParams lp = showView.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					showView.setLayoutParams(lp);
					showView.setVisibility(View.VISIBLE);
				}
				if (from1 != null) {
					from1.setVisibility(View.GONE);
				}
				if (from2 != null) {
					from2.setVisibility(View.GONE);
				}
			}
		});
		va.setDuration(duration);

		// The fade runs from 0.3, so outgoing views go from alpha 0.7 toward 0 and the incoming
		// view starts at 0.3.
		ValueAnimator fadeAnim = ValueAnimator.ofFloat(0.3f, 1);
		fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				float v = (Float) animation.getAnimatedValue();
				setViewAlpha(showView, v, true);
				setViewAlpha(from1, 1 - v, false);
				setViewAlpha(from2, 1 - v, false);
			}
		});
		fadeAnim.setDuration(duration);

		AnimatorSet as = new AnimatorSet();
		as.playTogether(va, fadeAnim);
		as.start();

	}
}
