/*
 * Shows a brightness panel: a seek bar that reports positions to a ListenerBright, two
 * system-brightness toggles (the readStyleLight row and systemTv), and an eye-protection row whose
 * look follows ConfigMgr. Call init before buildView, because buildView passes the stored range,
 * progress and step to the seek bar. The click and long-click listeners must also be stored before
 * buildView, which attaches them to the eye-protection row. buildView can run on its own inside
 * another window's layout, or through build, which inflates this panel's own layout.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class WindowReadBright extends WindowBase 
{
	private Line_SeekBar        seekBar;
	/**
	 * mMaxValue and mMinValue bound the seek bar, mMuilt is the step of its arrow buttons, and
	 * mCurProgress stays -1 until init or a seek sets it.
	 */
	public int                  mMaxValue;
	public int                  mMinValue;
	public int                  mMuilt = 1;
	public int                  mCurProgress = -1;
	/**
	 * Both toggles flip this one flag and pass the new value to onSwitchSys.
	 */
	public boolean              mEnableSysBright;
	private LinearLayout        readStyleLightLl;
	private TextView            readStyleLightTv;
	private ImageView           readStyleLightIv;
	private LinearLayout        eyeProtectLl;
	private TextView            eyeProtectTv;
	private ImageView           eyeProtectIv;

	private TextView            systemTv;
	private View nightEyesLl;
	private OnClickListener 	clickListener;
	private OnLongClickListener longClickListener;
	
	/**
	 * Static accessor used by the anonymous click handlers in buildView to reach the listener.
	 */
	public static ListenerBright getBrightListener(WindowReadBright obj) {
		return obj.brightListener;
	}

	private ListenerBright brightListener;
	public WindowReadBright(Context context) {
		super(context);
	}

	public WindowReadBright(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadBright(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * adjust stores every reported position and forwards it without comparing it to the old value;
	 * onSeek is ignored.
	 */
	private ListenerSeek seekListener = new ListenerSeek()
	{
		@Override
		public void adjust(View v, int pos, int pxDelta)
		{
			WindowReadBright.this.mCurProgress = pos;
			if (brightListener != null)
				brightListener.onChangeBright(mCurProgress);
		}

		@Override
		public void onSeek(View v, int dir, int pos) {}
	};
	
	@Override
	public void build(int display_style) 
	{
		super.build(display_style);
		enableAnimation();

		ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright, null);
		buildView(group);
		addButtom(group);

		// These content descriptions must follow buildView, which is where seekBar is assigned.
		Util.setContentDesc(seekBar.getLeftView(), "reduce_lightness_button");
		Util.setContentDesc(seekBar.getRightView(), "enhance_lightness_button");
	}

	public void buildView(ViewGroup group) {
		nightEyesLl = group.findViewById(R.id.night_eyes_ll);
		
		seekBar = (Line_SeekBar) group.findViewById(R.id.read_bright_adjust_group_id);
		
		readStyleLightLl = (LinearLayout) group.findViewById(R.id.read_style_light_ll);
		readStyleLightTv = (TextView) readStyleLightLl.findViewById(R.id.read_style_light_tv);
		readStyleLightIv = (ImageView) readStyleLightLl.findViewById(R.id.read_style_light_iv);
		
		eyeProtectLl = (LinearLayout) group.findViewById(R.id.eyes_protect_ll);
		eyeProtectTv = (TextView) eyeProtectLl.findViewById(R.id.eyes_protect_tv);
		eyeProtectIv = (ImageView) eyeProtectLl.findViewById(R.id.eyes_protect_iv);
		
		// The Integer tag 5 lets the host's shared click listener identify this row.
		eyeProtectLl.setTag(5);
		eyeProtectLl.setOnClickListener(clickListener);
		eyeProtectLl.setOnLongClickListener(longClickListener);
		if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
			eyeProtectTv.setTextColor(Color.parseColor("#888bb900"));
			eyeProtectIv.setImageResource(R.drawable.menu_eyes_icon2);
		}else {
			eyeProtectTv.setTextColor(Color.parseColor("#666666"));
			eyeProtectIv.setImageResource(R.drawable.menu_eyes_icon1);
		}
		
		// The arrow aliquots step by mMuilt in opposite directions; for example, mMuilt 5 gives -5
		// on the left and +5 on the right.
		Aliquot aliquotLeft = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
		Aliquot aliquotRight = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
		aliquotLeft.mAliquotValue = -1 * mMuilt;
		aliquotRight.mAliquotValue = mMuilt;		
		seekBar.bindAliquots(mMaxValue, mMinValue, mCurProgress, aliquotLeft, aliquotRight, false);
		seekBar.setListenerSeek(seekListener);
		
		systemTv = (TextView)group.findViewById(R.id.system_tv);
		onChangeSysSwitch(mEnableSysBright);
		// Both toggle handlers call getBrightListener without a null check, so setListenerBright
		// must have been called before the user taps them. Each handler repaints only its own
		// view.
		readStyleLightLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableSysBright = !mEnableSysBright;
				getBrightListener(WindowReadBright.this).onSwitchSys(mEnableSysBright);
				onChangeSysSwitch(mEnableSysBright);
			}
		});
		
		onChangeSysSwitchPDF(mEnableSysBright);
		systemTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEnableSysBright = !mEnableSysBright;
				getBrightListener(WindowReadBright.this).onSwitchSys(mEnableSysBright);
				onChangeSysSwitchPDF(mEnableSysBright);
			}
		});
	}
	
	/**
	 * Does nothing before buildView has found the night row.
	 */
	public void goneNight() {
		if (nightEyesLl == null) {
			return;
		}
		nightEyesLl.setVisibility(View.GONE);
	}
	
	/**
	 * Only stores the values, which buildView reads; calling it after buildView does not update
	 * the seek bar.
	 */
	public void init(int valMax, int valMin, int valProgress, int valMuilt,
					 boolean sysBright) {
		this.mMaxValue = valMax;
		this.mCurProgress = valProgress;
		this.mMuilt = valMuilt;
		this.mMinValue = valMin;
		this.mEnableSysBright = sysBright;
	}	
	
	public void onChangeSysSwitch(boolean isSystem) {
		if (isSystem) {
			readStyleLightIv.setImageResource(R.drawable.menu_light_icon2);
			readStyleLightTv.setTextColor(getResources().getColor(R.color.color_common_accent));
		}else {
			readStyleLightIv.setImageResource(R.drawable.menu_light_icon1);
			readStyleLightTv.setTextColor(Color.parseColor("#666666"));
		}
	}

	/**
	 * Sets the selected state, colour and accessibility text of systemTv only; the readStyleLight
	 * row is repainted by onChangeSysSwitch.
	 */
	public void onChangeSysSwitchPDF(boolean isSystem) {
		if (isSystem) {
			systemTv.setSelected(true);
			systemTv.setTextColor(getResources().getColor(R.color.color_common_accent));
			Util.setContentDesc(systemTv,"sys_lightness/on");
		}else {
			systemTv.setSelected(false);
			systemTv.setTextColor(Color.parseColor("#999999"));
			Util.setContentDesc(systemTv,"sys_lightness/off");
		}
	}
	
	/**
	 * Re-reads the eye-protection flag from config; does nothing before buildView.
	 */
	public void refreshEyeProtectImage() {
		if (eyeProtectLl == null || eyeProtectTv == null || eyeProtectIv == null) {
			return;
		}
		if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
			eyeProtectTv.setTextColor(Color.parseColor("#888bb900"));
			eyeProtectIv.setImageResource(R.drawable.menu_eyes_icon2);
		}else {
			eyeProtectTv.setTextColor(Color.parseColor("#666666"));
			eyeProtectIv.setImageResource(R.drawable.menu_eyes_icon1);
		}
	}
	
	/**
	 * Updates the flag and systemTv only, without notifying brightListener and without repainting
	 * the readStyleLight row.
	 */
	public void setEnableSysBright(boolean isCheck) 
	{
		mEnableSysBright = isCheck;
		onChangeSysSwitchPDF(isCheck);
	}

	/**
	 * textColor goes through Color.parseColor, which throws IllegalArgumentException for a string
	 * it cannot parse.
	 */
	public void setEyeProctectBg(int resId, String textColor) {
		if (eyeProtectIv != null) {
			eyeProtectIv.setImageResource(resId);
		}
		if (eyeProtectTv != null) {
			int color = Color.parseColor(textColor);
			eyeProtectTv.setTextColor(color);
		}
	}
	
	public void setListenerBright(ListenerBright l) 
	{
		this.brightListener = l;
	}

	/**
	 * Overrides View's method so the listener is only stored and later attached to the
	 * eye-protection row by buildView, not to this window.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		this.longClickListener = listener;
	}


	/**
	 * Does nothing before buildView, since seekBar is null until then.
	 */
	public void setSeekProgress(int progress)
	{
		if (this.seekBar != null)
			seekBar.setSeekProgress(progress);
	}
	
	/**
	 * Only ever makes systemTv visible; nothing in this class hides it again.
	 */
	public void showPDFSystemLight() {
		if (systemTv != null) {
			systemTv.setVisibility(View.VISIBLE);
		}
	}

}
