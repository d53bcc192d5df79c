/*
 * Shows a labeled seek bar row with a step button on each side and a value label. The bar works in
 * offset space: its progress is the outside value minus progressOffset, and its max is maxValue
 * minus progressOffset. bindAliquots or setRange sets the range and progress once init has found
 * the child views, and bindAliquots also wires the buttons. Every progress change rewrites the
 * value label and calls the seek listener's adjust. The final value reaches onSeek only through a
 * handler message sent 100 ms later, so a burst of changes produces one report. While the thumb is
 * dragged, pager and side scrolling are switched off.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.text.NumberFormat;

import app.core.ColorUtils;

public class Line_SeekBar extends ABSPluginView {

	private TextView subjectView, valueView;
	private TextView leftView, rightView;
	private IreaderSeekBar seekBar;
	private String subjectText;
	/**
	 * Text last put in the value label: a percent of the bar's own range, or the offset-corrected
	 * value as a number.
	 */
	public String valueText;
	// 最大值
	public int maxValue;
	// 当前进度最小值
	public int progressOffset;
	/**
	 * Value given to bindAliquots; later changes to the bar are not written back here.
	 */
	public int progressValue;
	private ListenerSeekBtnClick btnListener;
	private ListenerSeek seekListener;

	/**
	 * Chooses percent text over plain numbers in refreshValueText; set only by bindAliquots.
	 */
	private boolean usePercent;
	/**
	 * When true, a held step button keeps stepping; init turns it on.
	 */
	private boolean repeat;
	/**
	 * Kept so init can hand it to the seek bar even if it was set before the bar existed.
	 */
	private boolean justDownThumb = false;

	private SeekBar.OnSeekBarChangeListener skProgressOnSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			refreshValueText();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the pager and app side scrolling from taking the horizontal drag;
			// onStopTrackingTouch turns them back on.
			IreaderViewPager.setIsEnable(false);
			APP.setEnableScrollToLeft(false);
			APP.setEnableScrollToRight(false);
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			IreaderViewPager.setIsEnable(true);
			APP.setEnableScrollToLeft(true);
			APP.setEnableScrollToRight(true);
			// Sends the final value through the delayed handler message instead of on every move.
			postProgressUpdate();
		}

	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// The tag is the Aliquot that bindAliquots attached to the left or right button.
			dispatchAliquotLongClick(v, (Aliquot) v.getTag());
			return true;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dispatchAliquotClick((Aliquot) v.getTag());
		}
	};

	/**
	 * Handles only MSG_UPDATE_SEEK and passes the outside value (bar progress plus offset) to
	 * onSeek.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_SEEK:
				refreshValueText();
				if (seekListener != null)
					seekListener.onSeek(Line_SeekBar.this, seekBar.getProgress() + progressOffset, maxValue);
				break;
			}
		};
	};

	private static final int MSG_UPDATE_SEEK = 0x02;

	public Line_SeekBar(Context context) {
		this(context, null);
	}

	public Line_SeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing if either aliquot is null. Example: maxValue 30, offset 10, progressValue 20
	 * gives bar max 20, bar progress 10 and a shown value of 20.
	 */
	public void bindAliquots(int maxValue, int progressOffset, int progressValue, Aliquot alqLeft, Aliquot alqRight, boolean usePercent) {

		if (alqLeft == null || alqRight == null)
			return;

		this.usePercent = usePercent;
		this.progressOffset = progressOffset;
		this.maxValue = maxValue;
		this.progressValue = progressValue;

		updateMax();

		setSeekProgress(this.progressValue);
		refreshValueText();

		// A background is set only for a non-zero id, and a failure to load it is logged so the
		// rest of the binding still runs.
		if (alqLeft.mBackgroundId != 0)
			try {
				leftView.setBackgroundResource(alqLeft.mBackgroundId);
			} catch (Throwable e) {
				LOG.e(e);
			}
		if (alqRight.mBackgroundId != 0)
			try {
				rightView.setBackgroundResource(alqRight.mBackgroundId);
			} catch (Throwable e) {
				LOG.e(e);
			}

		if (!TextUtils.isEmpty(alqLeft.mContent))
			leftView.setText(alqLeft.mContent);
		if (!TextUtils.isEmpty(alqRight.mContent))
			rightView.setText(alqRight.mContent);

		seekBar.setOnSeekBarChangeListener(skProgressOnSeekBarChange);

		leftView.setOnClickListener(onClickListener);
		rightView.setOnClickListener(onClickListener);

		leftView.setOnLongClickListener(onLongClickListener);
		rightView.setOnLongClickListener(onLongClickListener);

		// The tags let the shared click and long-click listeners tell which step value to apply.
		leftView.setTag(alqLeft);
		rightView.setTag(alqRight);

	}

	public View getLeftView() {
		return leftView;
	}

	public View getRightView() {
		return rightView;
	}

	/**
	 * Returns 0 until init has set the seek bar.
	 */
	public int getSeekCurrProgress() {
		return seekBar != null ? (seekBar.getProgress() + progressOffset) : 0;
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyleAttr) {

		// Inflates first so the findViewById lookups below can find the children.
		LayoutInflater.from(getContext()).inflate(R.layout.plugin_view_seekbar, this, true);

		super.init(context, attrs, defStyleAttr);

		setOrientation(LinearLayout.VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o2);

		if (a.hasValue(2))
			mSubjectColor = a.getColor(2, 0);

		if (a.hasValue(3))
			mValueColor = a.getColor(3, 0);

		if (a.hasValue(0))
			subjectText = a.getString(0);

		leftView = (TextView) findViewById(R.id.ID__plugin_left);
		rightView = (TextView) findViewById(R.id.ID__plugin_right);
		subjectView = (TextView) findViewById(R.id.ID__plugin_subject);
		valueView = (TextView) findViewById(R.id.ID__plugin_subject_value);
		seekBar = (IreaderSeekBar) findViewById(R.id.ID__plugin_ctrl_skbProgress);

		// Applies the stored thumb-only flag to the new bar.
		seekBar.setIsJustDownThumb(justDownThumb);

		// With no subject text, the whole row holding the subject is hidden, not just the label.
		if (TextUtils.isEmpty(subjectText))
			((View) subjectView.getParent()).setVisibility(GONE);
		else
			subjectView.setText(subjectText);

		// The subject color goes to both labels; a value color set below replaces it on the value
		// label.
		if (mSubjectColor != 0) {
			subjectView.setTextColor(mSubjectColor);
			valueView.setTextColor(mSubjectColor);
		}

		if (mValueColor != 0)
			valueView.setTextColor(mValueColor);

		repeat = true;

		a.recycle();
	}

	public void setSeekBarPadding(int left, int top, int right, int bottom) {
		if (seekBar != null) {
			seekBar.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Applies tinted background, progress and thumb drawables to the bar.
	 */
	public void refreshDrawables() {
		// 背景
		Drawable drawable = getResources().getDrawable(R.drawable.seek_bar_second_loading);
		seekBar.setmBackgroundDrawable(ColorUtils.tintDrawable(drawable));

		// 进度条
		Drawable progressDrawable = getResources().getDrawable(R.drawable.seek_bar_progress_src);
		ClipDrawable clipDrawable = new ClipDrawable(ColorUtils.tintDrawable(progressDrawable), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		seekBar.setProgressDrawable(clipDrawable);

		// Moving progress by one and back makes the bar redraw with the new clip drawable. At max
		// it steps down first so the change isn't clamped away, for example 20 to 19 to 20.
		if (seekBar.getProgress() == seekBar.getMax()) {
			seekBar.setProgress(seekBar.getProgress() - 1);
			seekBar.setProgress(seekBar.getProgress() + 1);
		} else {
			seekBar.setProgress(seekBar.getProgress() + 1);
			seekBar.setProgress(seekBar.getProgress() - 1);
		}

		Drawable drawableTh = getResources().getDrawable(R.drawable.seek_bar_thumb);
		seekBar.setThumb(ColorUtils.tintDrawable(drawableTh));
	}

	/**
	 * Changes range and progress but does not refresh the value label; use setProgress for that.
	 */
	public void setRange(int maxValue, int progressOffset, int progressValue) {
		this.maxValue = maxValue;
		this.progressOffset = progressOffset;
		updateMax();
		setSeekProgress(progressValue);
	}

	public void setIsJustDownThumb(boolean justDownThumb) {
		this.justDownThumb = justDownThumb;
		if (seekBar != null) {
			seekBar.setIsJustDownThumb(justDownThumb);
		}
	}

	public void setListenerBtnSeek(ListenerSeekBtnClick listenerSeek) {
		this.btnListener = listenerSeek;
	}

	public void setListenerSeek(ListenerSeek lisViewsText) {
		seekListener = lisViewsText;
	}

	public void setProgress(int value) {
		setSeekProgress(value);
		refreshValueText();
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/**
	 * Converts an outside value to bar progress, for example value 15 with offset 10 gives
	 * progress 5.
	 */
	public void setSeekProgress(int value) {
		if (seekBar == null)
			return;
		seekBar.setProgress(value - progressOffset);
	}

	@Override
	public void setSubjectColor(int mSubjectColor) {
		super.setSubjectColor(mSubjectColor);
	}

	/**
	 * In percent mode the ratio uses raw bar progress over bar max, so progress 5 of max 20 shows
	 * 25.00%. The listener always gets the offset-corrected value.
	 */
	private void refreshValueText() {
		int r = getSeekCurrProgress();
		valueText = usePercent ? (formatPercent(seekBar.getProgress(), seekBar.getMax())) : String.valueOf(r);
		valueView.setText(valueText);

		if (seekListener != null)
			seekListener.adjust(this, r, maxValue);
	}

	/**
	 * Steps once. If repeat is on and the button is still pressed, it runs again 100 ms later.
	 * Once the button is released, or when repeat is off, it sends the final update.
	 */
	private void dispatchAliquotLongClick(View anchor, Aliquot aliquot) {

		onAliquotClick(aliquot);

		// 按住不放时持续调整进度
		if (repeat) {
			if (anchor.isPressed()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dispatchAliquotLongClick(anchor, aliquot);
					}
				}, 100);
			} else {
				postProgressUpdate();
			}
		} else {
			postProgressUpdate();
		}
	}

	/**
	 * Without a button listener, the bar steps and the update is sent. With one, the bar is left
	 * alone and the listener is told whether the step would pass max (end) or go below 0 (first):
	 * progress 18, step 5, max 20 gives end true.
	 */
	private void dispatchAliquotClick(Aliquot aliquot) {

		if (btnListener == null) {
			onAliquotClick(aliquot);
			postProgressUpdate();
		} else {
			boolean end = false;
			boolean first = false;

			int i = seekBar.getProgress() + aliquot.mAliquotValue;

			int max = seekBar.getMax();
			if (i > max)
				end = true;
			else if (i < 0)
				first = true;

			btnListener.onClick(seekBar.getProgress(), aliquot.mAliquotValue, end, first);
		}
	}

	private void updateMax() {
		if (seekBar != null)
			seekBar.setMax(maxValue - progressOffset);
	}

	/**
	 * Clamps the stepped progress to [0, max]; progress 2 with step -5 gives 0.
	 */
	private void onAliquotClick(Aliquot aliquot) {

		int progress = aliquot.mAliquotValue + seekBar.getProgress();

		if (progress >= seekBar.getMax())
			progress = seekBar.getMax();
		else if (progress <= 0)
			progress = 0;

		seekBar.setProgress(progress);
		refreshValueText();
		seekBar.postInvalidate();
	}

	/**
	 * Dropping any pending message first means calls less than 100 ms apart produce one onSeek.
	 */
	private void postProgressUpdate() {
		handler.removeMessages(MSG_UPDATE_SEEK);
		handler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK, 100);
	}

	/**
	 * A total of 0 gives "0.00%". A ratio of 0.99999 or more shows as exactly 100%. The locale's
	 * percent format is used with at least two fraction digits.
	 */
	private static String formatPercent(int val, int total) {

		if (total == 0)
			return "0.00%";

		double per = (val / (double) total);

		if (per >= 0.99999)
			per = 1.00;

		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMinimumFractionDigits(2);
		return format.format(per);
	}

}
