/*
 * A rectangular download-status label. setDownloadState picks a text from a state-keyed
 * SparseArray, picks a colour, and hands both to the TextView through setText and setTextColor.
 * draw() lets the TextView render the label. It then adds a rectangular border and, while in
 * progress, fills the done part in the border colour with a white copy of the label clipped to it.
 * Its own textPaint is used only for that white copy.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.torbedor.read.edu.R;

/** 下载信息控件 */
public class UIDownloadStatuTextView extends TextView
{
	public static final int DOWNLOAD_NOW_STATE = 10000;

	private Paint strokePaint;

	private boolean pressed;
	private String text;
	private TextPaint textPaint;
	private SparseArray<String> labels;
	private double downloadProgress;
	private int strokeColor;
	private int downloadState;
	private boolean inUse ;

	public UIDownloadStatuTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	public UIDownloadStatuTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public UIDownloadStatuTextView(Context context)
	{
		super(context);
		initPaints();
	}

	private void initPaints()
	{
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		// A raw pixel width, not converted from dp.
		strokePaint.setStrokeWidth(3);

		Context context = getContext();
		labels = new SparseArray<String>();
		labels.put(4,
				context.getString(R.string.skin_list_use));
		labels.put(2,
				context.getString(R.string.skin_list_resume));
		labels.put(1,
				context.getString(R.string.skin_list_pause));
		labels.put(6,
				context.getString(R.string.plugin_installed));
		labels.put(7,
				context.getString(R.string.plugin_Update));
		labels.put(5,
				context.getString(R.string.plugin_install));
		labels.put(DOWNLOAD_NOW_STATE,
				context.getString(R.string.skin_list_free_download));

	}

	public void setDownloadState(int state, double progress,boolean inUse)
	{
		this.inUse = inUse;

		Context context = getContext();
		Resources resource = context.getResources();
		// The default colour is reset on every call, and some branches override it.
		strokeColor = resource.getColor(R.color.colorOther4);
		switch (state)
		{
			case 2:
			case 1:
			case 4:
			case 5:
				text = labels.get(state);
				break;
			case 6:
				strokeColor = resource.getColor(
						R.color.color_common_text_secondary);
				text = labels.get(state);
				break;
			case 7:
				 text = labels.get(state);
				 break;
			// Any other state, including 0, shows the DOWNLOAD_NOW_STATE label in the accent
			// colour.
			default:
				 text = labels.get(DOWNLOAD_NOW_STATE);
				 strokeColor = resource.getColor(
						R.color.color_common_accent);
				 break;
		}

		// Unlike the rounded button, in-use overrides the label and colour at any progress.
		if (inUse){
			text = context.getString(R.string.skin_list_useing);
			strokeColor = resource.getColor(R.color.color_common_text_secondary);
		}

		downloadState = state;
		downloadProgress = progress;
		setGravity(Gravity.CENTER);
		setTextColor(strokeColor);
		// For an empty label the TextView keeps its previous text, but the view is still
		// invalidated.
		if (!TextUtils.isEmpty(text))
		{
			setText(text);
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		final Paint paint = getPaint();
		// Rebuilt every frame from the current view size.
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());

		textPaint.setTextSize(paint.getTextSize());
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		canvas.save();
		// 绘制边框
		canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, strokePaint);
		canvas.restore();

		if (downloadProgress != 0 && !TextUtils.isEmpty(text))
		{
			// Fill is skipped for states 4, 6, 7 and 0; DOWNLOAD_NOW_STATE itself is not excluded
			// here.
			if (downloadState != 4 && downloadState != 6 && downloadState != 7 && downloadState != 0)
			{
				// 绘制进度以内的部分
				strokePaint.setStyle(Paint.Style.FILL);
				canvas.save();
				// e.g. width 300 and progress 0.4 give right = 120; the clip keeps both the fill
				// and the white text inside it.
				int right = (int) (bounds.left + bounds.width() * downloadProgress);
				canvas.clipRect(bounds.left, bounds.top, right, bounds.bottom);
				canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, strokePaint);
				FontMetrics fontMetrics = textPaint.getFontMetrics();
				// Same vertical-centring formula as the rounded button.
				float baseline = bounds.top + (bounds.bottom - bounds.top) / 2
						- (fontMetrics.bottom - fontMetrics.top) / 2
						- fontMetrics.top;
				float x = bounds.centerX();
				textPaint.setColor(Color.WHITE);
				canvas.drawText(text, x, baseline, textPaint);
				canvas.restore();
			}
		}
		if (pressed)
		{
			// The colour changed here is reset from strokeColor at the start of the next draw.
			strokePaint.setARGB(30, 0, 0, 0);
			strokePaint.setStyle(Style.FILL);
			canvas.drawRect(bounds.left, bounds.top, bounds.right,
					bounds.bottom, strokePaint);
		}
	}

	public void setLabel(int state, String label)
	{
		// Read only when setDownloadState next resolves the label.
		labels.put(state, label);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		this.pressed = pressed;
		postInvalidate();
	}

	public void setStokeColor(int color)
	{
		// Applies from the next draw until setDownloadState resets it.
		strokeColor = color;
	}
}
