/*
 * Settings row that pairs a label, a seek bar and a value text, and maps the bar's zero-based
 * progress onto a caller's min-to-max range. init inflates the layout and finds the child views.
 * After that, one of the setupWith methods sets the label, range, starting value and listener.
 * From then on the listener receives every progress change shifted by min, plus an adjust call
 * carrying max whenever the user drags.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

public class Setting_Seekbar extends ABSPluginView
{
	private TextView detailText;
	private TextView showText;
	private Setting_Seekbar.SeekListener seekListener;
	private SeekBar seekBar;
	/**
	 * Range bounds are kept so progress can be translated both ways; the bar itself only holds max
	 * - min.
	 */
	private int max = 0;
	private int min = 0;

	public interface SeekListener
	{
		public abstract void onProgress(View seekBar, int progress);

		public abstract void onStartTouch(View seekBar);

		public abstract void adjust(View seekBar, int progress, int max);
	}

	public Setting_Seekbar(Context context)
	{
		this(context, null);
	}

	public Setting_Seekbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static int getMax(Setting_Seekbar seekBar)
	{
		return seekBar.max;
	}

	/**
	 * Worked example: max 10, min 2 and value 5 give a bar maximum of 8, a progress of 3, and an
	 * initial onProgress of 5. The listener argument must be non-null, because it is called
	 * directly at the end.
	 */
	private void setupSeekBar(int max, int min, int value, SeekListener seekListener)
	{
		this.max = max;
		this.min = min;
		setonZYSeekListener(seekListener);
		seekBar.setMax(max - min);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					// Only user drags trigger adjust; programmatic changes, such as those from
					// setProgress, reach onProgress alone.
					getSeekListener(Setting_Seekbar.this).adjust(Setting_Seekbar.this, progress + getMin(Setting_Seekbar.this), getMax(Setting_Seekbar.this));
				}
				getSeekListener(Setting_Seekbar.this).onProgress(Setting_Seekbar.this, progress + getMin(Setting_Seekbar.this));
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0)
			{
				// Fires when a drag begins, before any user progress change is reported.
				getSeekListener(Setting_Seekbar.this).onStartTouch(Setting_Seekbar.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		seekBar.setProgress(value - this.min);
		seekListener.onProgress(this, value);
	}

	public static int getMin(Setting_Seekbar seekBar)
	{
		return seekBar.min;
	}

	public static SeekListener getSeekListener(Setting_Seekbar seekBar)
	{
		return seekBar.seekListener;
	}

	private void applyBackground()
	{
		if (mBackgroundId != 0)
		{
			setBackgroundResource(mBackgroundId);
		}
	}

	public void setupWithTextId(int stringId, int max, int min, int value,
			SeekListener seekListener)
	{
		// Applies the base class background resource when one is set; a value of 0 leaves the
		// current background untouched.
		applyBackground();
		detailText.setText(stringId);
		this.setupSeekBar(max, min, value, seekListener);
	}

	public void setupWithText(String string, int max, int min, int value,
			SeekListener seekListener)
	{
		applyBackground();
		detailText.setText(string);
		this.setupSeekBar(max, min, value, seekListener);
	}

	public void setShowText(String str)
	{
		showText.setText(str);
	}

	@Override
	public void init(Context context, AttributeSet attr, int defaultStyle)
	{
		// Inflation must come before the findViewById calls below, because the child views come
		// from this layout.
		LayoutInflater.from(getContext()).inflate(R.layout.setting_seekbar_layout, this, true);
		super.init(context, attr, defaultStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attr,
				com.vellelor.iReaderFree.R.styleable.o2);
		detailText = (TextView) findViewById(R.id.setting_seekbar_detail);
		seekBar = (SeekBar) findViewById(R.id.setting_seekbar_seek);
		showText = (TextView) findViewById(R.id.setting_seekbar_show);
		if (mSubjectColor != 0)
		{
			detailText.setTextColor(mSubjectColor);
		}
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		typedArray.recycle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0)
	{
		// Any touch that passes through this row turns off the app-wide scroll-to-right flag; this
		// class only ever sets it to false.
		APP.setEnableScrollToRight(false);
		return super.onInterceptTouchEvent(arg0);
	}

	/**
	 * Takes a value in the min-to-max range and converts it to bar progress. Before setup, min is
	 * 0 and the value is used as given.
	 */
	public void setProgress(int progress)
	{
		seekBar.setProgress(progress - min);
	}

	@Override
	public void setSubjectColor(int color)
	{
		super.setSubjectColor(color);
		if (mSubjectColor != 0)
		{
			detailText.setTextColor(mSubjectColor);
		}
	}

	public void setText(String text)
	{
		detailText.setText(text);
	}

	public void setTextId(int resourceId)
	{
		detailText.setText(resourceId);
	}

	/**
	 * Replaces the listener that the seek bar callbacks look up each time they fire.
	 */
	public void setonZYSeekListener(SeekListener seekListener)
	{
		this.seekListener = seekListener;
	}
}
