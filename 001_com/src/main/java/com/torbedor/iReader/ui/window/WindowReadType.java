/*
 * Builds the reading-mode menu: auto paging, screen orientation, full-screen flip, a settings
 * button and four page-turn effect options. The click, long-click and page-effect listeners are
 * only copied into fields by their setters and attached inside buildView, so they must be set
 * before build. The setPageItemSelector pair keeps one effect option selected, with its accent
 * colour and "on" description. Icon setters such as setFullScreenNextPage and setEyeProctectBg use
 * views found in buildView, so they need build first.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class WindowReadType extends WindowBase {

	private View adjustScreenView;
	private View settingView;
	private TextView adjustScreenText;
	private ImageView adjustScreenIcon;
	private ImageView eyeProtectIcon;
	private ImageView fullScreenFlipIcon;
	/**
	 * setOnClickListener stores the listener here and does not attach it to the window itself.
	 * buildView later shares it among the auto, screen, full-screen and settings views.
	 */
	private View.OnClickListener clickListener;
	private View.OnClickListener readTypeClickListener;
	private View.OnLongClickListener longClickListener;

	private TextView pageEffectRealView;
	private TextView pageEffectFullView;
	private TextView pageEffectScrollView;
	private TextView pageEffectNullView;

	/**
	 * Starts true and only changes through setAdjustScreenStatus, which also picks the screen
	 * button's description.
	 */
	private boolean horizontalScreen = true;
	private ConfigChanger configChanger;

	public WindowReadType(Context context) {
		super(context);
	}

	public WindowReadType(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadType(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void build(int layoutId) {
		super.build(layoutId);
		enableAnimation();
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.pop_read_type, null);
		buildView((ViewGroup) v);
		addButtom(v);
	}

	/**
	 * 初始化菜单中的各个控件
	 */
	public void buildView(ViewGroup v) {
		View auto = v.findViewById(R.id.auto_read_ll);
		// String tags let the one shared clickListener tell the auto, screen, full-screen flip and
		// settings views apart.
		auto.setTag("AUTO");

		adjustScreenView = v.findViewById(R.id.adjust_screen_ll);
		adjustScreenView.setTag("SCREEN");

		View fullScreenFlip = v.findViewById(R.id.full_screen_flip_ll);
		fullScreenFlip.setTag("FULL_SCREEN_FLIP");

		settingView = v.findViewById(R.id.menu_setting_tv);
		settingView.setTag("SETTING");

		adjustScreenIcon = (ImageView) v.findViewById(R.id.adjust_screen_iv);
		adjustScreenText = (TextView) v.findViewById(R.id.adjust_screen_tv);
		eyeProtectIcon = (ImageView) v.findViewById(R.id.eyes_protect_iv);
		fullScreenFlipIcon = (ImageView) v.findViewById(R.id.full_screen_flip_iv);

		// The initial flip icon and its on/off description come from the saved read config, not
		// from any setter.
		if (ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage) {
			fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip_y);
			Util.setContentDesc(fullScreenFlip, "full_screen_paging/on");
		} else {
			fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip);
			Util.setContentDesc(fullScreenFlip, "full_screen_paging/off");
		}

		Util.setContentDesc(auto, "auto_paging");
		Util.setContentDesc(settingView, "more_settings_button");

		auto.setOnClickListener(clickListener);
		adjustScreenView.setOnClickListener(clickListener);
		fullScreenFlip.setOnClickListener(clickListener);
		// Like clickListener, longClickListener must be set before build.
		if (longClickListener != null) {
			auto.setOnLongClickListener(longClickListener);
			adjustScreenView.setOnLongClickListener(longClickListener);
			fullScreenFlip.setOnLongClickListener(longClickListener);
			settingView.setOnLongClickListener(longClickListener);
		}
		// The settings view gets its own wrapper, which turns off clicking for 300 ms before it
		// calls the shared listener, so a second tap inside that time is dropped.
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingView.setClickable(false);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						settingView.setClickable(true);
					}
				}, 300);
				clickListener.onClick(v);
			}
		});

		pageEffectRealView = (TextView) v.findViewById(R.id.pageturn_effect_page_id);
		pageEffectFullView = (TextView) v.findViewById(R.id.pageturn_effect_full_id);
		pageEffectScrollView = (TextView) v.findViewById(R.id.pageturn_effect_scroll_id);
		pageEffectNullView = (TextView) v.findViewById(R.id.pageturn_effect_null_id);

		// Each effect view is tagged with the integer parsed from its string resource, so
		// readTypeClickListener can read the chosen effect from the tag. A resource that is not an
		// integer makes parseInt throw.
		pageEffectRealView
		.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
		pageEffectFullView
		.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
		pageEffectScrollView
		.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
		pageEffectNullView
		.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

		pageEffectRealView.setOnClickListener(readTypeClickListener);
		pageEffectFullView.setOnClickListener(readTypeClickListener);
		pageEffectScrollView.setOnClickListener(readTypeClickListener);
		pageEffectNullView.setOnClickListener(readTypeClickListener);
	}

	/**
	 * Only the four effect views get an "on" description, and any other view is left unchanged.
	 */
	private void setClickItemContentDesc(View view) {
		if(view == pageEffectRealView) {
			//仿真滑动on
			Util.setContentDesc(view, "paging_effect_real/on");
		} else if(view ==  pageEffectFullView) {
			// 覆盖滑动on
			Util.setContentDesc(view, "paging_effect_override/on");
		} else if(view == pageEffectScrollView) {
			// 左右滑动on
			Util.setContentDesc(view, "paging_effect_slide/on");
		} else if(view == pageEffectNullView) {
			// 无动画on
			Util.setContentDesc(view, "paging_effect_none/on");
		}
	}

	/**
	 * The index is compared with the four resource values in order. With no match nothing is
	 * cleared or selected, and the previous choice stays.
	 */
	public void setPageItemSelector(int index) {
		if (index == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
			setPageItemSelector(pageEffectRealView);
		} else if (index == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
			setPageItemSelector(pageEffectFullView);
		} else if (index == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
			setPageItemSelector(pageEffectScrollView);
		} else if (index == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
			setPageItemSelector(pageEffectNullView);
		}
	}

	/**
	 * 清除所有翻页效果的选中状态，再选中指定项
	 * @param selectItem
	 */
	public void setPageItemSelector(View selectItem) {
		// All four options are reset to unselected grey with "off" descriptions before the chosen
		// one is marked.
		pageEffectRealView.setSelected(false);
		pageEffectRealView.setTextColor(Color.parseColor("#666666"));
		Util.setContentDesc(pageEffectRealView, "paging_effect_real/off");

		pageEffectFullView.setSelected(false);
		pageEffectFullView.setTextColor(Color.parseColor("#666666"));
		Util.setContentDesc(pageEffectFullView, "paging_effect_override/off");

		pageEffectScrollView.setSelected(false);
		pageEffectScrollView.setTextColor(Color.parseColor("#666666"));
		Util.setContentDesc(pageEffectScrollView, "paging_effect_slide/off");

		pageEffectNullView.setSelected(false);
		pageEffectNullView.setTextColor(Color.parseColor("#666666"));
		Util.setContentDesc(pageEffectNullView, "paging_effect_none/off");

		// A null or non-TextView argument leaves all four options cleared.
		if (selectItem == null || !(selectItem instanceof TextView)) {
			return;
		}
		TextView item = (TextView) selectItem;
		item.setSelected(true);
		item.setTextColor(getResources().getColor(R.color.color_common_accent));
		setClickItemContentDesc(selectItem);
	}

	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setOnViewLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	/**
	 * The flag is always stored, but the icon, text and description change only once build has
	 * created the views.
	 */
	public void setAdjustScreenStatus(boolean orientation, int iconId, String str) {
		horizontalScreen = orientation;
		if (adjustScreenIcon != null && adjustScreenText != null) {
			adjustScreenIcon.setImageResource(iconId);
			adjustScreenText.setText(str);
			Util.setContentDesc(adjustScreenView,
					horizontalScreen ? "horizontal_screen_button" : "vertical_screen_button");
		}
	}

	public void setFullScreenNextPage(int res){
		fullScreenFlipIcon.setImageResource(res);
	}

	public void setEyeProctectBg(int id) {
		eyeProtectIcon.setImageResource(id);
	}

	public void setOnReadTypeClickListener(View.OnClickListener readTypeClickListener){
		this.readTypeClickListener = readTypeClickListener;
	}
}
