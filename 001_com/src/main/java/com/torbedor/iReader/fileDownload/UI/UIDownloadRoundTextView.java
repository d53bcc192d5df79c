/*
 * A pill-shaped download button that draws its own label, progress fill, outline and pressed shade
 * on top of the normal TextView drawing. setDownloadState resolves the label from a state-keyed
 * SparseArray, chooses a stroke color, stores the state and progress, and invalidates. draw() then
 * calls the helpers in a fixed order. applyPaints sets bounds and roundBounds, which the later
 * steps read. drawText sets textCenterX, which drawUsingIcon reads. draw reads text, so
 * setDownloadState is expected to run before the first draw.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class UIDownloadRoundTextView extends TextView
{
	/**
	 * Key of the default label, and a state for which no progress fill or white overlay text is
	 * drawn.
	 */
	public static final int DOWNLOAD_NOW_STATE = 10000;
	/**
	 * Converted from dp once, at class load, through the application context.
	 */
	private static int STROKE_WIDTH = Util.dipToPixel(APP.getAppContext(), 1);
	private static int ICON_GAP = Util.dipToPixel(APP.getAppContext(), 8);
	
	private Paint strokePaint;
	private int strokeColor;
	private boolean pressed;
	private String text;
	private TextPaint textPaint;
	private boolean inUse;
	/**
	 * Keyed by state number; setDownloadState and setLabel both write entry 1.
	 */
	private SparseArray<String> labels;
	private double downloadProgress;
	private int downloadState;
	private Rect bounds;
	/**
	 * Written by drawText and read by drawUsingIcon in the same frame.
	 */
	private float textCenterX;
	private Bitmap icon;
	private RectF roundBounds = new RectF();
	private Rect tempRect= new Rect();

	public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	public UIDownloadRoundTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public UIDownloadRoundTextView(Context context)
	{
		super(context);
		initPaints();
	}

	/**
	 * 绘制文字
	 *
	 * @param canvas
	 */
	private void drawText(Canvas canvas)
	{
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Centres the font's top-to-bottom span vertically; e.g. bounds 0..40, top -20, bottom 5
		// gives 20 - 12.5 + 20 = 27.5.
		float baseline = bounds.top + (bounds.bottom - bounds.top) / 2
				- (fontMetrics.bottom - fontMetrics.top) / 2
				- fontMetrics.top;
		
		// For the in-use label, the text moves right by half of the icon width plus ICON_GAP so
		// icon, gap and text are centred as a group; e.g. a 24px icon and a 16px gap give a 20px
		// shift.
		textCenterX = text.equals(APP.getString(R.string.skin_list_useing)) ? (bounds.centerX() + (icon.getWidth() + ICON_GAP)/2) : bounds.centerX();
		float x = textCenterX;
		canvas.drawText(text, x, baseline, textPaint);
		
		int oldColor = textPaint.getColor();
		// Same conditions as drawProgress; the label is redrawn in white, clipped to the filled
		// width, so it stays readable over the fill.
		if(downloadState != DOWNLOAD_NOW_STATE && downloadState != 4 && downloadProgress != 0 && !TextUtils.isEmpty(text))
		{
			if(downloadState != 6 && downloadState != 7 && downloadState != 0)
			{
				int right = (int) (bounds.left + bounds.width() * downloadProgress);
				canvas.save();
				canvas.clipRect(bounds.left, bounds.top, right, bounds.bottom);
				textPaint.setColor(Color.WHITE);
				canvas.drawText(text, textCenterX, baseline, textPaint);
				textPaint.setColor(oldColor);
				canvas.restore();
			}
		}
	}
	
	private void drawUsingIcon(Canvas canvas){
		if(text.equals(APP.getString(R.string.skin_list_useing))){
			// x is the text's left edge (centre minus half its width) minus the gap and the icon
			// width; y centres the icon vertically.
			canvas.drawBitmap(icon, textCenterX - (textPaint.measureText(text)/2 + ICON_GAP) - icon.getWidth(), bounds.centerY() - icon.getHeight()/2, strokePaint);
		}
	}
	
	private void initPaints()
	{
		// The layer and PorterDuff compositing in drawProgress run on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(STROKE_WIDTH);

		roundBounds = new RectF();
		tempRect = new Rect();
		// Loaded once here; its width and height position both the text and the icon.
		icon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.using);

		Context context = getContext();
		labels = new SparseArray<String>();
		labels.put(4, context.getString(R.string.skin_list_use));
		labels.put(2, context.getString(R.string.theme_list_resume));
		labels.put(1, context.getString(R.string.skin_list_pause));
		labels.put(6, context.getString(R.string.plugin_installed));
		labels.put(7, context.getString(R.string.plugin_Update));
		labels.put(5, context.getString(R.string.plugin_install));
		labels.put(DOWNLOAD_NOW_STATE, context.getString(R.string.skin_download_now));
	}

	private void drawStroke(Canvas canvas)
	{
		canvas.save();
		// 绘制圆角边框
		Rect bounds = this.bounds;

		// Insets left and top by half a stroke and right and bottom by a full stroke; a radius of
		// half the height gives a pill shape.
		roundBounds.set(bounds.left+STROKE_WIDTH/2, bounds.top+STROKE_WIDTH/2, bounds.right - STROKE_WIDTH, bounds.bottom - STROKE_WIDTH);
		canvas.drawRoundRect(roundBounds, roundBounds.height() / 2, roundBounds.height() / 2, strokePaint);
		canvas.restore();
	}

	private void applyPaints(Canvas canvas)
	{
		Paint paint = getPaint();
		bounds = canvas.getClipBounds();
		roundBounds.set(bounds.left+STROKE_WIDTH/2, bounds.top+STROKE_WIDTH/2, bounds.right - STROKE_WIDTH, bounds.bottom - STROKE_WIDTH);
		textPaint.setTextSize(paint.getTextSize());

		strokePaint.setColor(strokeColor);
		// A filled background with white text applies only to the in-use label in state 4;
		// setTextColor also recolours the text drawn by super.draw.
		if (text.equals(APP.getString(R.string.skin_list_useing)) && downloadState == 4)
		{// 使用中时填充背景
			strokePaint.setStyle(Style.FILL);
			textPaint.setColor(Color.WHITE);
			setTextColor(Color.WHITE);
		} else
		{
			strokePaint.setStyle(Style.STROKE);
			textPaint.setColor(strokeColor);
			setTextColor(strokeColor);
		}
	}

	/**
	 * 当有进度时绘制进度
	 *
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas)
	{

		Paint.Style style = strokePaint.getStyle();
		// No fill for DOWNLOAD_NOW_STATE, states 4, 6, 7 or 0, zero progress, or empty text.
		if (downloadState != DOWNLOAD_NOW_STATE && downloadState != 4 && downloadProgress != 0 && !TextUtils.isEmpty(text))
		{
			if (downloadState != 6 && downloadState != 7 && downloadState != 0)
			{
				int right = (int) (bounds.left + bounds.width() * downloadProgress);
				// An offscreen layer makes SRC_IN composite only against the rounded background
				// drawn just below.
				int layerID = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
						Canvas.ALL_SAVE_FLAG
				);

				//绘制背景
				strokePaint.setStyle(Paint.Style.FILL);
				strokePaint.setColor(APP.getResources().getColor(R.color.color_dark_text_primary));

				canvas.drawRoundRect(roundBounds, roundBounds.height() / 2, roundBounds.height() / 2, strokePaint);
				//绘制进度
				strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				strokePaint.setColor(strokeColor);
				canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, strokePaint);
				// strokePaint is reused by drawStroke and the pressed overlay, so its xfermode and
				// style are reset here.
				strokePaint.setXfermode(null);
				strokePaint.setStyle(style);
				canvas.restoreToCount(layerID);
			}
		}
	}

	public void setDownloadState(int state, double downloadProgress, String label, boolean inUse)
	{
		this.inUse = inUse;
		Context context = getContext();
		Resources resources = context.getResources();
		// The colour is reset on every call, and some branches override it.
		strokeColor = resources.getColor(R.color.color_theme_download_state);
		switch (state)
		{
			// States 1, 2, 4 and 6 store the caller's label in entry 1, but each shows the entry
			// for its own state.
			case 2:
			case 1:
				labels.put(1, label);
				text = labels.get(state);
				break;
			case 5:
				text = labels.get(state);
				break;
			case 7:
				text = labels.get(state);
				break;
			case 6:
				strokeColor = resources.getColor(R.color.color_theme_download_state);
				labels.put(1, label);
				text = labels.get(state);
				break;
			case 4:
				 labels.put(1, label);
				 text = labels.get(state);
				 break;
			// Any other state, including 0, shows the DOWNLOAD_NOW_STATE label.
			default:
				text = labels.get(DOWNLOAD_NOW_STATE);
				strokeColor = resources.getColor(R.color.color_theme_download_state);
				break;
		}
		if (this.inUse)
		{
			// The in-use label replaces the state label only at progress exactly 0 or 1, so a
			// partial download keeps its state label.
			if (downloadProgress == 0 || downloadProgress == 1)
			{
				text = context.getString(R.string.skin_list_useing);
				strokeColor = resources.getColor(R.color.color_theme_download_state);
			}
		}

		downloadState = state;
		this.downloadProgress = downloadProgress;
		setGravity(Gravity.CENTER);
		setPadding(1, 1, 1, 1);
		if (!TextUtils.isEmpty(text))
		{
			invalidate();

		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		applyPaints(canvas);
		drawProgress(canvas);
		drawStroke(canvas);
		drawText(canvas);
		drawUsingIcon(canvas);

		// Black at 30/255 alpha over the pill, left out for the in-use label; applyPaints restores
		// strokePaint's colour and style on the next draw.
		if (pressed && !text.equals(APP.getString(R.string.skin_list_useing)))
		{
			strokePaint.setARGB(30, 0, 0, 0);
			strokePaint.setStyle(Style.FILL);
			canvas.drawRoundRect(roundBounds, roundBounds.height() / 2, roundBounds.height() / 2, strokePaint);
		}
	}

	/**
	 * Takes effect on the next setDownloadState, which is where text is resolved.
	 */
	public void setLabel(int state, String label)
	{
		labels.put(state, label);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		this.pressed = pressed;
		postInvalidate();
	}

	/**
	 * Holds only until the next setDownloadState resets the colour.
	 */
	public void setStokeColor(int color){
		strokeColor =  color;
	}

}
