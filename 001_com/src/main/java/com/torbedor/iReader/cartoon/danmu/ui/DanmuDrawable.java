/*
 * Draws one danmu as text on a plain rounded background or on an image bubble from BubbleManager,
 * placed inside a track rectangle. setDanmu resolves the bubble, possibly asynchronously, and
 * setTrack turns the danmu's percentX and percentY into a clamped pixel position. Sizes are
 * computed lazily: markDirty sets needsMeasure, and draw calls measure before painting.
 * startAnimation posts an 8000 ms animator whose update listener fades alpha in and out, eases the
 * scale and invalidates the parent view. reset clears per-danmu state so one instance can be
 * reused, and async bubble results check bubbleId to drop stale ones.
 */
package com.torbedor.iReader.cartoon.danmu.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleDrawableHelper;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;
import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.loader.DanmuLoader;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.DefaultStyle;
import app.core.DanmuConfig;
import app.core.FetchCallback;
import app.core.PausableValueAnimator;

public class DanmuDrawable extends Drawable {
	/**
	 * Config of the current bubble; this, bubbleBitmap and bubbleDrawable must all be non-null for
	 * the image bubble to be drawn, otherwise the plain rounded background is used.
	 */
	private DanmuConfig bubbleTemplate;
	private Drawable bubbleDrawable;
	private Bitmap bubbleBitmap;
	/**
	 * Package-visible so BubbleImageListener can read it; async callbacks compare it with the id
	 * they started for and drop results for a bubble this drawable no longer shows.
	 */
	String bubbleId;
	private int bubbleTextColor;
	
	private float cornerRadius;
	private Paint bgPaint;

	/**
	 * measure recomputes sizes only while this is true and clears it once non-empty content has
	 * been laid out.
	 */
	private boolean needsMeasure = true;;
	private boolean pressed = false;

	private boolean needDrawStroke = false;
	private Paint strokePaint;

	private Runnable startRunnable;
	private RectF bounds;
	private TextPaint textPaint;
	public long startDelay;
	public boolean paused = false;
	public long startTime;

	private StaticLayout staticLayout;
	private Danmu danmu; 
	private int textWidth; 
	/**
	 * Top-left corner in parent coordinates; Integer.MIN_VALUE until setTrack places the drawable,
	 * and again after reset.
	 */
	private int posX = Integer.MIN_VALUE; 
	private int posY = Integer.MIN_VALUE;
	private int height;
	private int width; 
	private int minX; 
	private int minY;
	private int maxX; 
	private int maxY;
	private int textPadding; 
	private int textBaseline;
	private int visibility = View.VISIBLE;
	private int bgColor;

	/**
	 * Scale from the fade-in easing, multiplied with zoomScale in draw; stays 1 outside the
	 * fade-in.
	 */
	private float animProgress = 1;
	private float zoomScale = 1;
	private int alpha = 255;

	private long duration;
	private OnDanmuClickListener clickListener; 
	private OnPlayUpdateListener playUpdateListener;
	private PausableValueAnimator animation;
	private View parentView;
	
	private int iconWidth;
	private int iconOffset; 
	/**
	 * Static, so every instance shares it: measure overwrites it with its own height and setBubble
	 * uses it to size the cached bitmap lookup.
	 */
	public static int minBubbleHeight = DanmuUtil.AVATAR_SIZE_PX; 
    /**
     * Multiplied by minBubbleHeight in setBubble to get the width of the cached bitmap lookup.
     */
    public static float bubbleAspectRatio = 1.8070176F;
	public DanmuDrawable(View parent) {
		this.parentView = parent;
		init();

	}
	
	public DanmuDrawable(View parent, Danmu danmu) {
		this.parentView = parent;
		init();
		setDanmu(danmu);
	}
	
	/**
	 * Sets the defaults: the background colour from resources, white 14dp text, 12dp padding and a
	 * 17dp corner radius; setTextSize also marks the drawable dirty.
	 */
	private void init() {
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgColor = APP.getAppContext().getResources().getColor(R.color.color_99_000000);
		bgPaint.setColor(bgColor);
		setTextColor(Color.WHITE);
		setTextSize(Util.dipToPixel(APP.getAppContext(), 14));
		// 获取像素值
		textPadding = Util.dipToPixel(APP.getAppContext(), 12); 
		cornerRadius = Util.dipToPixel(APP.getAppContext(), 17);
		bounds = new RectF();
	}


	public void setNeedDrawStroke(boolean needDrawStroke) {
		this.needDrawStroke = needDrawStroke;
		// The stroke paint is created on first enable and kept after disabling, so setAlpha and
		// setColorFilter keep updating it.
		if(needDrawStroke && strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(Util.dipToPixel(PluginRely.getAppContext(), 1.33f));
			strokePaint.setColor(PluginRely.getAppContext().getResources().getColor(com.apm.applog.R.color.white));
		}

	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// Nothing is drawn without a danmu, when not VISIBLE, or while an animator exists but
		// isn't running.
		if(danmu == null || textPaint == null || visibility != View.VISIBLE || (animation != null && !animation.isRunning())) {
			return;
		}
		CharSequence content = danmu.getContent();
		if(TextUtils.isEmpty(content)) {
			return;
		}
		// A zero width or height also triggers the call, though measure only acts when
		// needsMeasure is set.
		if(needsMeasure || textWidth == 0 || height == 0) {
			measure();
		}
		// Bounds stay empty until setTrack or offsetPosition has placed the drawable, so an
		// unplaced danmu is skipped.
		if(getBounds().width() == 0) {
			return;
		}
		canvas.save();
		// Scaling about the bubble's centre lets the fade-in ease grow it in place.
		canvas.scale(animProgress * zoomScale, animProgress * zoomScale,
			bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
		drawBubble(canvas);
		drawText(canvas, content);
		if(needDrawStroke && strokePaint != null) {
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
		}
		canvas.restore();
	}
	
	private void drawBubble(Canvas canvas) {
		// A missing drawable, template or bitmap, or a recycled bitmap, falls back to the plain
		// rounded box in bgPaint.
		if(null == bubbleDrawable || null == bubbleBitmap || bubbleBitmap.isRecycled() || null == bubbleTemplate) {
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, bgPaint);
		} else {
			// The bubble drawable covers the full bounds, including the icon area reserved by
			// iconWidth.
			bubbleDrawable.setBounds(getBounds());
			bubbleDrawable.setAlpha(alpha);
			bubbleDrawable.draw(canvas);
		}
	}
	
	private void drawText(Canvas canvas, CharSequence content) {
		if (staticLayout != null) {
			int staticLayoutHeight = staticLayout.getHeight();
            int contentOffset = 0;
            // Example: height 88 with a layout 50 tall gives an offset of 19.
            if (height > staticLayoutHeight) {
            	// 弹幕文字居中显示
                contentOffset = (height - staticLayoutHeight) / 2;
            }
            canvas.save();
            // Text starts after the padding and after the icon width taken from the bubble image.
            canvas.translate(posX + textPadding + iconOffset, posY + contentOffset);
            staticLayout.draw(canvas);
            canvas.restore();
		} else {
			// Plain text uses the baseline computed in measure, which centres it vertically within
			// height.
			canvas.drawText(content, 0, content.length(), (float)posX + textPadding + iconOffset, (float)posY + textBaseline, textPaint);
		}
	}


	private void loadBubbleImage(final String url, final String localUrl, final DanmuConfig config) {
		// BubbleLoadTask carries this drawable and the cache path, so the result can be checked
		// against the bubble shown when it arrives.
		PluginRely.runOnUiThread(new BubbleLoadTask(this, localUrl, config, url));
	}

	public interface OnDanmuClickListener {
		void onDanmuClick(DanmuDrawable drawable);
	}

	public void setOnDanmuClickListener(OnDanmuClickListener listener) {
		this.clickListener = listener;
	}

	private void notifyClick() {
		if (clickListener != null) {
			clickListener.onDanmuClick(this);
		}
	}

	private void updatePosition() {
		int offsetX = 0;
		int offsetY = 0; 
		// Left is checked before right and top before bottom, and neither shift is rechecked, so a
		// bubble wider than the track keeps its left edge at minX. Example: minX 0, maxX 1000,
		// posX 950 and width 200 give right 1150 and an offset of -150, moving posX to 800.
		int right = (int) (posX + iconWidth + textWidth + textPadding*2);
		int bottom = posY + height;
		// 调整弹幕位置，避免超出边界
		// 水平方向
		if (posX < minX) {
			offsetX = minX - posX;
		} else if (right > maxX) {
			offsetX = maxX - right;
		}
		// 垂直方向
		if (posY < minY) {
			offsetY = minY - posY;
		} else if (bottom > maxY) {
			offsetY = maxY - bottom;
		}
		// 应用偏移
		posX += offsetX;
		posY += offsetY;
		// The Drawable bounds and the float bounds used for the background, stroke and hit testing
		// are kept in step.
		setBounds(posX, posY, (int) (posX + iconWidth + textWidth + 2*textPadding), posY + height);
		bounds.set(posX, posY, (int) (posX + iconWidth + textWidth + 2*textPadding), posY + height);
	}

	@Override
	public void setAlpha(int alpha) {
		// Besides storing alpha, this picks the text colour: the template colour only while an
		// image bubble is shown and that colour is non-zero, otherwise white, so it replaces any
		// colour set by setTextColor. Alpha 128 passes about 0.5 to Util.getAlphaColor.
		this.alpha = alpha;
		textPaint.setAlpha(alpha);
		if(0 != bubbleTextColor && null != bubbleDrawable && null != bubbleBitmap && !bubbleBitmap.isRecycled()) {
			textPaint.setColor(Util.getAlphaColor(alpha * 1F / 255, bubbleTextColor));
		} else {
			textPaint.setColor(Util.getAlphaColor(alpha * 1F / 255, Color.WHITE));
		}
		bgPaint.setColor(Util.getAlphaColor(alpha * 1F / 255, bgColor));
		if(strokePaint != null) {
			strokePaint.setAlpha(alpha);
		}
		if (staticLayout != null) {
			staticLayout.getPaint().setAlpha(alpha);
		}
	}

	@Override
	public int getOpacity() {
		// Returns 0, the value of PixelFormat.UNKNOWN.
		return 0;
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		textPaint.setColorFilter(colorFilter); 
		bgPaint.setColorFilter(colorFilter);
		if(strokePaint != null) {
			strokePaint.setColorFilter(colorFilter);
		}
		if (staticLayout != null) {
			staticLayout.getPaint().setColorFilter(colorFilter);
		}
		if(bubbleDrawable != null) {
			bubbleDrawable.setColorFilter(colorFilter);
		}
	}

	// 设置弹幕背景
	public void setBubble(String bubbleId) {
		// Stored first so callbacks from earlier loads can tell they are stale.
		this.bubbleId = bubbleId;
		// An empty id or "0" means no bubble and gives the plain background.
		if (TextUtils.isEmpty(bubbleId) || "0".equals(bubbleId)) {
			setBubbleBitmap(null, null);
			return;
		}
		final String localUrl = BubbleManager.getInstance().getCachePath(bubbleId);
		final DanmuConfig config = BubbleManager.getInstance().getBubble(bubbleId);
		// The lookup asks for a bitmap minBubbleHeight tall and minBubbleHeight times
		// bubbleAspectRatio wide.
		Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(localUrl, (int)(minBubbleHeight * bubbleAspectRatio), minBubbleHeight);
		// With a config and a valid cached bitmap the bubble applies at once; a config without a
		// bitmap starts an image load; with no config the id is either treated as having no bubble
		// or its details are fetched.
		if(null == config || com.torbedor.iReader.tools.BitmapUtil.isBitmapInvalid(cache)) {
			if(null == config) {
				 
				if (BubbleManager.getInstance().containsBubble(bubbleId)) {
					setBubbleBitmap(null, null); 
				} else {
					// 获取弹幕背景详情
					DanmuLoader.fetchBubbleDetail(bubbleId, new FetchCallback<DefaultStyle>() {
						@Override
						public void onSuccess(DefaultStyle info, boolean networkError) {
							if(null == info) {
								// Stores null for this id so later calls for it take the
								// containsBubble branch above.
								BubbleManager.getInstance().putBubble(bubbleId, null); 
								// The drawable may have been reused for another danmu during the
								// fetch, so it applies only if it still wants this bubble.
								if (bubbleId.equals(DanmuDrawable.this.bubbleId)) {
									setBubbleBitmap(null, null); 
								}
								return;
							}
							BubbleManager.getInstance().addBubble(info);
							if (bubbleId.equals(DanmuDrawable.this.bubbleId)) {
								loadBubbleImage(info.pic, localUrl, info);
							}
						}

						@Override
						public void onFailure(int code, String msg) {
							if (bubbleId.equals(DanmuDrawable.this.bubbleId)) {
								setBubbleBitmap(null, null);
							}
						}
					});
				}
			} else {
				loadBubbleImage(config.pic, localUrl, config);
			}
		} else {
			setBubbleBitmap(cache, config);
		}
		
	}

	public void setVisibility(int visibility) {
		// Values other than VISIBLE, INVISIBLE and GONE are ignored. Hiding pauses the animation,
		// but becoming visible again doesn't resume it; resumeAnimation does that.
		boolean visible = (visibility == View.VISIBLE || View.INVISIBLE == visibility || View.GONE == visibility);
		if(visible && this.visibility != visibility) {
			this.visibility = visibility;
		}
		if(this.visibility != View.VISIBLE) {
			pauseAnimation();
		}
	}

	/**
	 * 设置背景
	 * @param bitmap
	 * @param config
	 */
	public void setBubbleBitmap(Bitmap bitmap, DanmuConfig config) {
		bubbleBitmap = bitmap;
		bubbleTemplate = config;
		// A missing or recycled bitmap or a missing config clears the whole image bubble; setAlpha
		// then picks the text colour for the new state.
		if(null == bubbleBitmap || bubbleBitmap.isRecycled() || null == bubbleTemplate) {
			bubbleDrawable = null;
			bubbleBitmap = null;
			setAlpha(alpha);
		} else {
			// The drawable is looked up per bubbleId, with the template's divX and paddingX passed
			// to BubbleDrawableHelper.
			bubbleDrawable = BubbleDrawableHelper.getCachedBubble(bubbleId, APP.getResources(), bubbleBitmap, bubbleTemplate.getDanmuBubbleTemplate().divX, bubbleTemplate.getDanmuBubbleTemplate().paddingX);
			bubbleTextColor = bubbleTemplate.getDanmuBubbleTemplate().getTextColor();
			setAlpha(alpha);
		}
		// The icon width depends on the bitmap, so sizes are recomputed on the next draw.
		markDirty();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 设置文字颜色
	 * @param color
	 */
	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	/**
	 * 设置文字大小
	 * @param textSize
	 */
	public void setTextSize(float textSize) {
		textPaint.setTextSize(textSize);
		markDirty();
	}

	/**
	 * 重置弹幕状态
	 */
	public void reset() {
		// Danmu becomes null, so the next setDanmu always passes its identity check and reloads
		// the bubble. Clearing only bubbleBitmap is enough for drawBubble and measure to use the
		// plain background.
		setOnPlayUpdateListener(null);
		setOnDanmuClickListener(null);
		cancelAnimation();
		danmu = null; 
		animProgress = 1; 
		startDelay = 0; 
		paused = false;
		posX = Integer.MIN_VALUE;
		posY = Integer.MIN_VALUE;
		bubbleBitmap = null;
	}
	
	public void markDirty() {
		needsMeasure = true;
	}

	/**
	 * 测量弹幕尺寸和位置
	 */
	public void measure() {
		// Reset on each pass because the minimum-width branch below widens it.
		textPadding = Util.dipToPixel(APP.getAppContext(), 12); // 12dp
		// 计算文字尺寸
		if(danmu != null && textPaint != null && needsMeasure) {
			CharSequence content = danmu.getContent();

			if(!TextUtils.isEmpty(content)) {
				// Content with any spans is laid out in a StaticLayout as wide as its desired
				// width; plain text is measured directly. The cast requires the content to be a
				// SpannableStringBuilder.
				Object[] spanObjs = ((SpannableStringBuilder) content).getSpans(0, content.length(), Object.class);
				if(spanObjs != null && spanObjs.length > 0) {

					float length = StaticLayout.getDesiredWidth(content, textPaint);
					// 创建StaticLayout
					staticLayout = new StaticLayout(
						content,
						textPaint,
						(int)Math.ceil(length),
						Layout.Alignment.ALIGN_NORMAL,
						1.0f,
						0.0f,
						false
					);
					// 获取实际宽高
					textWidth = staticLayout.getWidth();
					// Height never drops below the avatar size, so short text still gets a bubble
					// at least that tall.
					height = Math.max(staticLayout.getHeight(), DanmuUtil.AVATAR_SIZE_PX);
				}else {

					// 普通文字计算
					textWidth = (int)textPaint.measureText(content, 0, content.length());
					height = (int)(textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
					height = Math.max(height, DanmuUtil.AVATAR_SIZE_PX);
					staticLayout = null;   
				}
				needsMeasure = false;
			} else {
				textWidth = 0;
				height = 0;
			}
			if(null == bubbleDrawable || null == bubbleBitmap || bubbleBitmap.isRecycled() || null == bubbleTemplate) {
				iconWidth = 0;
			} else {
				// Example: a 200x110 bitmap, height 88 and paddingX 0.2 give scalar 0.8 and
				// iconWidth 32; a bitmap no taller than height keeps scalar 1.
				float scalar = Math.min(bubbleBitmap.getHeight(), height) * 1F / bubbleBitmap.getHeight();
				iconWidth = (int)(bubbleBitmap.getWidth() * bubbleTemplate.getDanmuBubbleTemplate().paddingX * scalar);
			}
			// 计算文字基线位置
			Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
			int textHeight = fontMetrics.bottom - fontMetrics.top;
			// Centres the font box in height: with height 88, a font box 40 tall and top -30, the
			// baseline is 24 + 30 = 54.
			textBaseline = (int)((height - textHeight) / 2) + Math.abs(fontMetrics.top);
			// 计算弹幕宽度
			width = iconWidth + textWidth + 2 * textPadding;
			iconOffset = iconWidth;

			// 最小宽度处理（80dp）
			int minWidth = Util.dipToPixel(APP.getAppContext(), 80);
			// Example at 3x density: minWidth is 240, so with no icon and text 100 wide,
			// textPadding becomes 70 on each side.
			if(width < minWidth) {
				width = minWidth;
				// 调整padding保持文字居中
				textPadding = (width - iconWidth - textWidth) / 2;
			}
			// Shared by every instance, so the last drawable measured sets the size that later
			// setBubble lookups ask for.
			minBubbleHeight = height;
			// Re-clamps into the track with the new size.
			updatePosition();

		}
	}

	/**
	 * 更新弹幕位置
	 * @param deltaX
	 * @param deltaY
	 */
	public void offsetPosition(int deltaX, int deltaY) {
		// Moves without clamping to the track, unlike updatePosition, and updates both bounds with
		// the current size.
		posX += deltaX;
		posY += deltaY;
		int right = (int) (posX + iconWidth + textWidth + textPadding*2);
		setBounds(posX, posY, right, posY + height);
		bounds.set(posX, posY, right, posY + height);
	}

	/**
	 * 更新弹幕可移动范围
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setTrack(int left, int top, int right, int bottom) {
		// Needs a danmu first, since updateFromPercent reads its percentX and percentY.
		minX = left;
		minY = top;
		maxX = right;
		maxY = bottom;
		updateFromPercent();
	}

	public Rect getBound() {
		return getBounds();
	}

	public boolean isLayoutChanged(int left, int top, int right, int bottom) {
		return !(minX == left && minY == top && maxX == right && maxY == bottom);
	}

	public void setContainerBounds(int left, int top, int right, int bottom) {
		setTrack(left, top, right, bottom);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Hit testing uses the unscaled float bounds, so animProgress and zoomScale don't
				// change the touch area.
				if(bounds.contains(x, y)) {
					pressed = true;
					return true;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				// A click needs both the down and the up inside the bubble; every up clears the
				// pressed state.
				if(pressed && bounds.contains(x, y)) {
					notifyClick();
					pressed = false;
					return true;
				}
				pressed = false;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				pressed = false;
				break;
		}
		return false;
	}

	public interface OnPlayUpdateListener {
		void onPlayUpdate(DanmuDrawable drawable, Animator animation);
	}

	public void setOnPlayUpdateListener(OnPlayUpdateListener listener) {
		this.playUpdateListener = listener;
	}

	public void setDanmu(Danmu danmu) {
		// The same instance is ignored; a new danmu reloads its bubble and marks sizes dirty.
		if(this.danmu != danmu) {
			this.danmu = danmu;
			setBubble(danmu.bubbleId);
			markDirty();
		}
	}

	public Danmu getDanmu() {
		return danmu;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getVisibility() {
		return visibility;
	}

	public void startAnimation() {
		// Cancelling first keeps at most one pending runnable or animator alive. The animator is
		// built inside a runnable posted to the application handler and runs 0 to 1 over 8000 ms
		// after startDelay; the update listener uses play time, not the animated value.
		cancelAnimation();
		// Taken when the runnable is posted, not when the start delay ends.
		startTime = System.currentTimeMillis();
		startRunnable = new Runnable() {
			@Override
			public void run() {
				animation = PausableValueAnimator.ofFloat(0, 1);

				animation.setDuration(8000L);
				animation.setStartDelay(startDelay);
				animation.setInterpolator(new LinearInterpolator());
				animation.addListener(animatorListener);
				animation.addUpdateListener(animatorUpdateListener);
				animation.start();
			}
		};

		IreaderApplication.getInstance().getHandler().post(startRunnable);
	}

	public void cancelAnimation() {
		if (startRunnable != null) {
			IreaderApplication.getInstance().getHandler().removeCallbacks(startRunnable);
			startRunnable = null;
		}
		if (animation != null) {
			// Listeners are removed before cancel, so a cancel never reaches onAnimationEnd and
			// the play-update listener isn't told.
			animation.removeAllListeners();
			animation.cancel();
			animation = null;
		}
	}

	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Only an animation that ends on its own reports to the play-update listener.
			if (playUpdateListener != null) {
				playUpdateListener.onPlayUpdate(DanmuDrawable.this, animation);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	};

	private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		private int fadeInDuration = 350; 
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			long currentTime = animation.getCurrentPlayTime();
			// Example: at 175 ms the alpha is 255*175/350 = 127 and the ease gets 0.5.
			if (currentTime < fadeInDuration) {
				// 渐显期间：进度从0→1
				int alphaValue = (int)(255L * currentTime / fadeInDuration);
				setAlpha(alphaValue);
				animProgress = easeOutCubic(currentTime * 1.0f / fadeInDuration);
			} else {
				animProgress = 1.0f;
				// The last 350 ms of the fixed 8000 ms fade out: with 100 ms left the alpha is
				// 100*255/350 = 72.
				int remainingTime = (int) (8000L - currentTime);
				if(remainingTime <= 0) {
					setAlpha(0);
				}else if(remainingTime < fadeInDuration) {
					// 透明度从255→0线性变化
					int tailAlpha = remainingTime * 255 / fadeInDuration;
					setAlpha(tailAlpha);
				} else {
					setAlpha(255);
				}
			}
			
			// Each frame invalidates the parent so draw runs with the new alpha and scale.
			invalidateParent();
		}

		// 缓动函数
		private float easeOutCubic(float x) {
			// Gives 0 at x = 0 and 1 at x = 1 but 1.25 at x = 0.5, so the bubble grows past full
			// size before settling.
			float t = x - 1;
			return t * t * (t * 4 + 3) + 1;
		}
	};

	public void invalidateParent() {
		if (parentView != null) {
			parentView.invalidate();
		} 
	}

	public void pauseAnimation() {
		if (animation != null) {
			animation.pause();
		}
	}

	public void resumeAnimation() {
		if (animation != null) {
			animation.resume();
		}
	}

	public void setZoomScale(float scale) {
		this.zoomScale = scale;
	}

	public void updateFromPercent() {
		// 水平方向转换
		posX = (int) (minX + (float) (maxX - minX) * danmu.percentX);
		// 垂直方向转换
		posY = (int) (minY + (maxY - minY) * danmu.percentY); 
		updatePosition();
	}

	public void setParentView(View textView) {
		this.parentView = textView;
	}
}
