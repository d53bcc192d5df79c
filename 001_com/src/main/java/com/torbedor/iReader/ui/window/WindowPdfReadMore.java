/*
 * Builds the PDF reader's "more" menu panel: build inflates the menu layout, binds a
 * WindowReadBright's brightness controls into one of its groups, and wires the option rows to one
 * shared click listener. Each row gets a string tag so that listener can tell rows apart. The
 * listeners must be set before build, because build hands out whatever the fields hold at that
 * moment. After build, the host reflects state through setReadModeByPage, switchAdjustScreenStatus
 * and switchProtectEyesStatus, and controls side padding through setNeedRefresh plus
 * refreshLayout.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class WindowPdfReadMore extends WindowBase {

	/**
	 * Shared by all five option rows in build; setOnMenuOnClickListener only stores it, so calling
	 * that after build leaves the rows with the old value.
	 */
	private View.OnClickListener menuClickListener;
	/**
	 * Only the eye-protection row receives this long-click listener.
	 */
	private View.OnLongClickListener menuLongClickListener;
	private View protectEyesLl;
	private View turnLeftRightLl;
	private View turnUpDownLl;
	private View adjustScreenLl;
	private TextView adjustScreenTv;
	public ViewGroup menuView;

	/**
	 * When true, build and refreshLayout pad the menu left and right by
	 * DiffShapeScreenUtil.mDefaultPadding; when false, the padding is zero.
	 */
	private boolean needRefresh = false;
	private ImageView pdfEyeProtectIv;
	private ImageView adjustScreenIv;
	private WindowReadBright windowReadBright;
	private ImageView turnUpDownIv;
	private ImageView turnLeftRightIv;
	private TextView turnUpDownTv;
	private TextView turnLeftRightTv;

	public WindowPdfReadMore(Context context) {
		this(context, null);
	}

	public WindowPdfReadMore(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WindowPdfReadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The brightness window is created eagerly, but this class only calls its buildView
		// (inside build), never its own build.
		windowReadBright = new WindowReadBright(context);
	}

	@Override
	public void build(int display_style) {
		super.build(display_style);
		enableAnimation();

		menuView = (ViewGroup) mInflater.inflate(R.layout.menu_pdf_more, null);

		// The brightness controls are bound into this group of the menu layout, so the brightness
		// window's view fields point at views owned by this menu.
		LinearLayout group = (LinearLayout) menuView.findViewById(R.id.adjust_bright_ll);
		windowReadBright.buildView(group);

		protectEyesLl = menuView.findViewById(R.id.protect_eyes_ll);
		// String tags let the single menuClickListener identify the tapped row through
		// View.getTag.
		protectEyesLl.setTag("PROTECT_EYES");
		turnLeftRightLl = menuView.findViewById(R.id.turn_left_right_ll);
		turnLeftRightLl.setTag("LEFT_RIGHT");
		turnUpDownLl = menuView.findViewById(R.id.turn_up_down_ll);
		turnUpDownLl.setTag("UP_DOWN");
		adjustScreenLl = menuView.findViewById(R.id.adjust_screen_ll);
		adjustScreenLl.setTag("ADJUST_SCREEN_LL");
		View settingLl = menuView.findViewById(R.id.menu_setting_more_tv);
		settingLl.setTag("SETTING");
		Util.setContentDesc(settingLl,"more_settings_button");

		protectEyesLl.setOnClickListener(menuClickListener);
		turnLeftRightLl.setOnClickListener(menuClickListener);
		turnUpDownLl.setOnClickListener(menuClickListener);
		adjustScreenLl.setOnClickListener(menuClickListener);
		settingLl.setOnClickListener(menuClickListener);

		protectEyesLl.setOnLongClickListener(menuLongClickListener);

		adjustScreenIv = (ImageView) menuView.findViewById(R.id.adjust_screen_iv);
		adjustScreenTv = (TextView) menuView.findViewById(R.id.adjust_screen_tv);
		pdfEyeProtectIv = (ImageView) menuView.findViewById(R.id.pdf_eyes_protect_iv);

		turnLeftRightIv = (ImageView) menuView.findViewById(R.id.turn_left_right_iv);
		turnUpDownIv = (ImageView) menuView.findViewById(R.id.turn_up_down_iv);

		turnLeftRightTv = (TextView) menuView.findViewById(R.id.turn_left_right_tv);
		turnUpDownTv = (TextView) menuView.findViewById(R.id.turn_up_down_tv);
		// The initial eye icon and description come from config; later changes go through
		// switchProtectEyesStatus, which uses the same icons and descriptions.
		if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
			pdfEyeProtectIv.setImageResource(R.drawable.menu_eyes_icon2);
			Util.setContentDesc(protectEyesLl,"eye_protect/on");
		} else {
			pdfEyeProtectIv.setImageResource(R.drawable.menu_eyes_icon1);
			Util.setContentDesc(protectEyesLl,"eye_protect/off");
		}

        // refreshLayout repeats this rule; call it after setNeedRefresh so a change reaches a menu
        // that is already built.
        int mDefaultPadding = 0;
		if (needRefresh) {
            mDefaultPadding = DiffShapeScreenUtil.mDefaultPadding;
        }
        menuView.setPadding(mDefaultPadding, 0, mDefaultPadding, 0);

		addButtom(menuView);
	}

	public WindowReadBright getWindowReadBright() {
		return windowReadBright;
	}

	/**
	 * Does nothing before build, because menuView is still null then.
	 */
	public void refreshLayout() {
		if (menuView != null) {
			int mDefaultPadding = 0;
			if (needRefresh) {
				mDefaultPadding = DiffShapeScreenUtil.mDefaultPadding;
			}
			menuView.setPadding(mDefaultPadding, 0, mDefaultPadding, 0);
		}
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}

	public void setOnMenuLongClickListener(OnLongClickListener listener) {
		this.menuLongClickListener = listener;
	}

	public void setOnMenuOnClickListener(OnClickListener listener) {
		this.menuClickListener = listener;
	}

	/**
	 * Needs build to have run, since the views are null before it. The active mode's icon is
	 * enabled and selected. The other icon, its parent row and its label are enabled only when
	 * canRollMode is true. For example, (true, false) selects left-right and greys out up-down.
	 */
	public void setReadModeByPage(boolean isTurnLeftRight, boolean canRollMode) {
		if (isTurnLeftRight) {
			turnLeftRightIv.setEnabled(true);
			turnLeftRightIv.setSelected(true);

			turnUpDownIv.setSelected(false);
			turnUpDownIv.setEnabled(canRollMode);
			((View) turnUpDownIv.getParent()).setEnabled(canRollMode);
			turnUpDownTv.setEnabled(canRollMode);
		} else {
			turnUpDownIv.setEnabled(true);
			turnUpDownIv.setSelected(true);

			turnLeftRightIv.setSelected(false);
			turnLeftRightIv.setEnabled(canRollMode);
			((View) turnLeftRightIv.getParent()).setEnabled(canRollMode);
			turnLeftRightTv.setEnabled(canRollMode);

		}
		// The content descriptions mirror the selection: the active mode reads "/on" and the other
		// reads "/off".
		if (isTurnLeftRight) {
			Util.setContentDesc(turnLeftRightLl,"left_right_paging/on");
		} else {
			Util.setContentDesc(turnLeftRightLl,"left_right_paging/off");
		}
		if (isTurnLeftRight) {
			Util.setContentDesc(turnUpDownLl,"up_down_paging/off");
		} else {
			Util.setContentDesc(turnUpDownLl,"up_down_paging/on");
		}
	}

	/**
	 * Both branches set the same icon; only the label and description differ. Landscape (isPort
	 * false) offers the vertical-screen label, and portrait offers the horizontal one.
	 */
	public void switchAdjustScreenStatus(boolean isPort) {
		if (adjustScreenIv == null || adjustScreenTv == null) {
			return;
		}
		if (!isPort) {
			adjustScreenIv.setImageResource(R.drawable.menu_screen_icon_h);
			adjustScreenTv.setText(R.string.dialog_menu_read_screen_V);
			Util.setContentDesc(adjustScreenLl,"vertical_screen_button");
		} else {
			adjustScreenIv.setImageResource(R.drawable.menu_screen_icon_h);
			adjustScreenTv.setText(R.string.dialog_menu_read_screen_H);
			Util.setContentDesc(adjustScreenLl,"horizontal_screen_button");
		}
	}

	/**
	 * Needs build to have run; it sets the same icons and descriptions that build picks from
	 * config.
	 */
	public void switchProtectEyesStatus(boolean isProtectEyes) {
		if (isProtectEyes) {
			pdfEyeProtectIv.setImageResource(R.drawable.menu_eyes_icon2);
			Util.setContentDesc(protectEyesLl,"eye_protect/on");
		} else {
			pdfEyeProtectIv.setImageResource(R.drawable.menu_eyes_icon1);
			Util.setContentDesc(protectEyesLl,"eye_protect/off");
		}
	}
}
