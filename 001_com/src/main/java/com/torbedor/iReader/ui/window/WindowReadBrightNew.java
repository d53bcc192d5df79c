/*
 * Shows a reading-settings popup with a brightness seek bar, a system-brightness switch, an
 * eye-protection switch and a row of theme thumbnails built from summaryMap. Call init,
 * setSummaryMap and the listener setters before build. build inflates the layout, and buildView
 * binds the seek bar with the stored values, sets both switches and fills the theme row. Moving
 * the seek bar to a new position reports it and turns the system switch off. Tapping a theme marks
 * it selected, notifies the ItemCallback, keeps the auto-brightness flag as it was, and asks the
 * hosting ActivityBase to reapply brightness. setTheme recolours the views from
 * ColorUtils.themeColor when theming is enabled.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.read.edu.R;

import java.util.Map;

import app.core.ColorUtils;
import app.core.CheckListener;
import app.core.CustomStyle;
import app.core.ItemCallback;
import app.core.StringUtil;
import app.core.ThemeSettings;

public class WindowReadBrightNew extends WindowBase {
	private Line_SwitchCompat protectEyeSwitch;
	private Line_SwitchCompat sysLightSwitch;
	private Line_SeekBar seekBar;
	public int mMaxValue;
	public int mMinValue;
	public int mMuilt = 1;
	public int mCurProgress = -1;
	private boolean sysBright;
	private ListenerBright brightListener;
	private ViewGroup contentView;
	private ViewGroup themeContainer;// 主题容器
	private View lineFirst;//设置分割线
	private View lineSecond;//主题分割线
	/**
	 * Keys are never read; the map's iteration order decides the order of the thumbnails.
	 */
	private Map<String, CustomStyle> summaryMap;
	private boolean themeEnabled;
	private ItemCallback styleItemListener;

	/**
	 * These static accessors let the anonymous listeners below read and write the window's private
	 * state.
	 */
	public static ItemCallback getStyleItemListener(WindowReadBrightNew obj) {
		return obj.styleItemListener;
	}

	public static Line_SwitchCompat getSysLightSwitch(WindowReadBrightNew obj) {
		return obj.sysLightSwitch;
	}

	public static boolean isSysBright(WindowReadBrightNew obj) {
		return obj.sysBright;
	}

	/**
	 * Returns the value it just assigned.
	 */
	public static boolean setSysBright(WindowReadBrightNew obj, boolean t) {
		return obj.sysBright = t;
	}

	public static ListenerBright getBrightListener(WindowReadBrightNew obj) {
		return obj.brightListener;
	}

	public static Line_SwitchCompat getProtectEyeSwitch(
			WindowReadBrightNew obj) {
		return obj.protectEyeSwitch;
	}

	public WindowReadBrightNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadBrightNew(Context context) {
		super(context);
	}

	public WindowReadBrightNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each tapped view's tag is the CustomStyle that setThemeLayout attached to it.
	 */
	private View.OnClickListener themeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomStyle style = (CustomStyle) v.getTag();
			changeThemeSelected(style);
			// The auto-brightness flag is read before the style callback and written back after
			// it, so the callback cannot leave that setting changed. The cast that follows
			// requires the window's context to be an ActivityBase.
			boolean goAutoBrighiness1 = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			if (getStyleItemListener(WindowReadBrightNew.this) != null)
				getStyleItemListener(WindowReadBrightNew.this).onItemSelected(style, 1);
			ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(goAutoBrighiness1);
			((ActivityBase)getContext()).setBrightnessToConfig();
		}
	};

	private CheckListener checkListener = new CheckListener() {

		@Override
		public void onCheck(View v, boolean checked) {
			// Switching system brightness stores the flag and forwards it without a null check, so
			// a ListenerBright must already be set.
			if (v == sysLightSwitch) {
				sysBright = checked;
				getBrightListener(WindowReadBrightNew.this).onSwitchSys(sysBright);
			} else if (v == protectEyeSwitch) {
				// The config flag is compared before and after Util.changeProtectEyesMIUILocal
				// runs. If it was off and is still off, the switch is forced back to unchecked;
				// for example, turning the switch on while the config stays false flips it back
				// off.
				boolean isProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
				Util.changeProtectEyesMIUILocal(checked);
				boolean isProtectEyesNow = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
				if (!isProtectEyes && !isProtectEyesNow) {
					getProtectEyeSwitch(WindowReadBrightNew.this).setChecked(
							isProtectEyes);
				}
			}

		}
	};

	private ListenerSeek seekListener = new ListenerSeek() {
		@Override
		public void onSeek(View v, int dir, int pos) {
		}

		@Override
		public void adjust(View v, int pos, int pxDelta) {
			// Repeated reports of the same position are ignored. A real change is forwarded and
			// unchecks the system switch, so choosing a manual level leaves system mode.
			if (mCurProgress != pos) {
				mCurProgress = pos;
				if (brightListener != null)
					brightListener.onChangeBright(mCurProgress);
				if (getSysLightSwitch(WindowReadBrightNew.this).isChecked3()) {
					getSysLightSwitch(WindowReadBrightNew.this)
							.setChecked(false);
				}
			}
		}
	};

	/**
	 * Only stores the values; buildView reads them when it binds the seek bar and switches, and
	 * themeEnabled is read by setTheme.
	 */
	public void init(int maxSeekVal, int minSeekVal, int curSeekVal,
			int seekMuiltVal, boolean sysBright, boolean themeEnabled) {
		this.mMaxValue = maxSeekVal;
		this.mCurProgress = curSeekVal;
		this.mMuilt = seekMuiltVal;
		this.mMinValue = minSeekVal;
		this.sysBright = sysBright;
		this.themeEnabled = themeEnabled;
	}

	/**
	 * 设置主题选中状态
	 */
	public void changeThemeSelected(CustomStyle curTheme) {
		// A null theme does nothing. Otherwise each child is cast to ImageStyleView with a
		// CustomStyle tag, as setThemeLayout creates them, and exactly the child whose name equals
		// the given name is marked selected.
		if (curTheme == null) {
			return;
		}
		// A missing container gives a count of zero, so the loop is skipped.
		int count = themeContainer == null ? 0 : themeContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View transView = themeContainer.getChildAt(i);
			CustomStyle transStyle = (CustomStyle) transView.getTag();
			ImageStyleView item = (ImageStyleView) transView;
			item.setIsSelect(curTheme.name.equals(transStyle.name));
			item.postInvalidate();
		}
	}

	@Override
	public void build(int display_style) {
		super.build(display_style);
		enableAnimation();
		contentView = (ViewGroup) mInflater
				.inflate(R.layout.pop_adjust_bright_new, null);
		buildView(contentView);
		addButtom(contentView);
		// These descriptions must follow buildView, which assigns seekBar.
		Util.setContentDesc(seekBar.getLeftView(), "reduce_lightness_button");
		Util.setContentDesc(seekBar.getRightView(), "enhance_lightness_button");
	}

	// 添加背景颜色、图片
	private void setThemeLayout(Context context) {
		// Does nothing unless setSummaryMap was called before build, because this runs once from
		// buildView.
		if (summaryMap != null) {
			int index = 0;
			for (Map.Entry<String, CustomStyle> summaryEntry : summaryMap
					.entrySet()) {
				CustomStyle summary = summaryEntry.getValue();
				LOG.I("LOG", "summary:" + summary.displayName + " " + summary.name);
				// An entry is preselected when its name equals the theme name stored in the read
				// config.
				boolean isSelect = summary.name != null && summary.name
						.equals(ConfigMgr.getInstance().getReadConfig()
								.mUseTheme);
				// Entries with an empty name are skipped and do not advance index.
				if (!TextUtils.isEmpty(summary.name)) {
					ImageStyleView imageStyleView = new ImageStyleView(context);
					ThemeSettings setting = ThemeSettings
							.load(summary.name);
					Bitmap icon = null;
					// The thumbnail is used when it is present and cached. Only when no thumbnail
					// bitmap was found and the theme uses a background image does the view fall
					// back to setting.imgPath. The background colour is set in every case.
					if (StringUtil.isEmpty(summary.thumb)) {
						icon = null;
					} else {
						icon = VolleyLoader.getInstance().get(
								APP.getAppContext(), summary.thumb);
						if (icon != null) {
							imageStyleView.setBitmap(icon, true);
						}
					}
					if (icon == null && setting.useBgImg) {
						Bitmap bitmap = VolleyLoader.getInstance().get(
								APP.getAppContext(), setting.imgPath);
						if (bitmap != null) {
							imageStyleView.setBitmap(bitmap, true);
						}
					}
					imageStyleView.setType(1);
					imageStyleView.setColor(setting.bgColor);
					imageStyleView.setIsSelect(isSelect);
					// Each thumbnail is a square sized menu_setting_item_height on both sides.
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
							APP.getResources().getDimensionPixelSize(
									R.dimen.menu_setting_item_height),
							APP.getResources().getDimensionPixelSize(
									R.dimen.menu_setting_item_height));
					imageStyleView.setTag(summary);
					imageStyleView.setOnClickListener(themeClickListener);
					themeContainer.addView(imageStyleView, index, layout);
					// index is incremented before the description is set, so the first kept entry
					// is inserted at position 0 but described as bgcolor_1.
					index++;
					Util.setContentDesc(imageStyleView, "bgcolor_"	+index);
				}
			}
		}
	}

	public void buildView(ViewGroup group) {
		seekBar = (Line_SeekBar) group
				.findViewById(R.id.read_bright_adjust_group_id);
		themeContainer = (ViewGroup) group.findViewById(R.id.read_Theme);
		lineFirst = group.findViewById(R.id.linefirst);
		lineSecond = group.findViewById(R.id.linesecond);

		sysLightSwitch = (Line_SwitchCompat) group
				.findViewById(R.id.read_bright_syslight);
		protectEyeSwitch = (Line_SwitchCompat) group
				.findViewById(R.id.read_bright_proeye);
		Aliquot aliquotLeft = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
		Aliquot aliquotRight = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
		// The arrows step by mMuilt in opposite directions; for example, a step of 2 gives -2 on
		// the left and +2 on the right.
		aliquotLeft.mAliquotValue = -1 * mMuilt;
		aliquotRight.mAliquotValue = mMuilt;
		seekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, aliquotLeft,aliquotRight, false);
		seekBar.setListenerSeek(seekListener);
		sysLightSwitch.setSubject(APP.getString(R.string.setting_read_bright));
		protectEyeSwitch.setSubject(APP.getString(R.string.setting_protect_eyes_model_text));
		// Both checked states are applied before setListenerCheck attaches checkListener.
		sysLightSwitch.setChecked(sysBright);
		protectEyeSwitch
				.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
		sysLightSwitch.setListenerCheck(checkListener);
		protectEyeSwitch.setListenerCheck(checkListener);
		setThemeLayout(getContext());
	}

	public void setListenerBright(ListenerBright l) {
		this.brightListener = l;
	}

	public void setListenerStyleItem(ItemCallback l) {//主题颜色，图片监听
		this.styleItemListener = l;
	}

	public void setSeekProgress(int progress) {
		if (this.seekBar != null)
			seekBar.setSeekProgress(progress);
	}

	@Override
	public void addBottomBackground() {
		//隐藏setting popwindow 黑色背景
	}

	public void setSummaryMap(Map<String, CustomStyle> summaryMap) {
		this.summaryMap = summaryMap;
	}

	public void setTheme() {//设置界面换肤方案
		// Needs build to have run, since it touches the bound views. Theme colours apply only when
		// ColorUtils.themeColor is non-zero and init enabled theming. Otherwise the defaults are
		// restored, with the divider lines set to white at alpha 0x26, about 15 percent.
		if (ColorUtils.themeColor != 0 && themeEnabled) {
			ColorUtils.setBackground(contentView);
			ColorUtils.setAlpha(lineFirst,0.1f);
			ColorUtils.setAlpha(lineSecond,0.1f);
			ColorUtils.tint(seekBar.getLeftView().getBackground());
			ColorUtils.tint(seekBar.getRightView().getBackground());
			sysLightSwitch.setSubjectColor(ColorUtils.themeColor);
			protectEyeSwitch.setSubjectColor(ColorUtils.themeColor);
		}else{
			contentView.setBackgroundColor(getResources().getColor(R.color.read_menu_bg));
			seekBar.getLeftView().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_small));
			seekBar.getRightView().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_large));
			lineFirst.setBackgroundColor(0x26FFFFFF);
			lineSecond.setBackgroundColor(0x26FFFFFF);
			sysLightSwitch.setSubjectColor(getResources().getColor(R.color.menu_setting_text));
			protectEyeSwitch.setSubjectColor(getResources().getColor(R.color.menu_setting_text));
		}
	}

}
