/*
 * Draws one danmu as a bubble: either a stretched icon background or a translucent rounded
 * rectangle, with the danmu text drawn on top. measureContent works out the text size, icon width,
 * padding and minimum width, then places the bubble. setBoundaryLimits maps the danmu's
 * percentX/percentY into an allowed area and clamps the bubble inside it. loadBubble resolves the
 * icon through the CoverManager cache, a detail request or an async image load, and each async
 * path checks that bubbleId is still current before calling setIcon. startAnimation runs an
 * 8-second animator whose update listener fades and scales the bubble and invalidates the host
 * view. draw shows nothing while an animator exists but is not running.
 */
package danmu.bubble;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.danmu2.DanmuRequests;
import app.support.BitmapUtils;
import bubble.BubbleBase;
import bubble.BubbleItem;
import callback.ListCallback;
import cover.CoverManager;
import app.core.DanmuConfig;
import cover.DrawableCache;
import cover.PausableAnimator;

/**
 * 弹幕气泡 Drawable，直接在Android原生绘制管线中绘制
 */
public class DanmuBubbleDrawable extends Drawable {

	public TextPaint textPaint;
	public Paint bgPaint;
	public Paint strokePaint;
	public int bgColor;
	public String bubbleId;

	public BubbleBase iconInfo;// 背景Icon 图标
	public Drawable iconDrawable;
	public Bitmap iconBitmap;
	public int iconWidth;

	public float cornerRadius;
	public int paddingH;

	public Danmu danmu;
	public boolean needsMeasure = true;
	public View view;
	public StaticLayout textLayout;
	public int textWidth;
	public int textHeight;
	public int textBaseline;
	public int textOffsetX;
	public int totalWidth;

	/**
	 * Static, so it is shared by every bubble. measureContent overwrites it with the last measured
	 * height, and loadBubble uses it to size the cached-bitmap lookup.
	 */
	public static int cachedHeight = DanmuConfig.bubbleHeight; // 高度缓存
	/**
	 * Gives the width of the cache lookup from the cached height: a height of 40 gives (int)(40 *
	 * 1.8070176) = 72.
	 */
	public static float aspectRatio = 1.8070176f; // 宽高固定比例

	public RectF bubbleRect;
	public boolean pressed = false;

	public boolean showBorder = false;
	public BubbleClickListener clickListener;
	public BubbleAnimationEndListener animationEndListener;
	public PausableAnimator animator;
	public long startDelay;
	public long duration;
	public Runnable startAnimRunnable;
	public long startTime;

	// 边界约束
	public int minLeft, minTop, maxRight, maxBottom;
	public boolean animating = false;
	public int visibility = View.VISIBLE;

	public int iconColor;
	public int alpha = 1;

	public float scaleX = 1;
	public float scaleY = 1;

	/**
	 * These stay at Integer.MIN_VALUE until updatePosition or offset sets them, and reset puts
	 * them back.
	 */
	public int posX = Integer.MIN_VALUE, posY = Integer.MIN_VALUE;

	public DanmuBubbleDrawable(View view, Danmu danmu) {
		this.view = view;
		initPaints();
		setDanmu(danmu);
	}

	public DanmuBubbleDrawable(View view) {
		this.view = view;
		initPaints();
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (danmu == null || textPaint == null || visibility != View.VISIBLE) return;
		// With no animator at all, the bubble is drawn statically.
		if (animator != null && !animator.isRunning()) return;

		CharSequence text = danmu.getContent();
		if (TextUtils.isEmpty(text)) return;

		// Measurement is lazy: it runs on the first draw after any change that marks the drawable
		// dirty, or while the size is still zero.
		if (needsMeasure || textWidth == 0 || textHeight == 0) {
			measureContent();
		}

		Rect bounds = getBounds();
		if (bounds.width() == 0) return;

		canvas.save();
		// The two factors are multiplied and applied evenly about the centre of the bubble. scaleX
		// is animated and scaleY is set from outside, so scaleX 0.5 with scaleY 1 draws the bubble
		// at half size.
		float scale = scaleX * scaleY;
		canvas.scale(scale, scale, bubbleRect.left + bubbleRect.width() / 2, bubbleRect.top + bubbleRect.height() / 2);
		drawBackground(canvas);
		drawText(canvas, text);

		if (showBorder && strokePaint != null) {
			canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, strokePaint);
		}
		canvas.restore();
	}

	/**
	 * 设置边界约束，并移动到正确位置
	 */
	public void setBoundaryLimits(int left, int top, int right, int bottom) {
		minLeft = left;
		minTop = top;
		maxRight = right;
		maxBottom = bottom;
		updatePosition();
	}

	/**
	 * 检查边界是否变化
	 */
	public boolean hasBoundsChanged(int left, int top, int right, int bottom) {
		// Lets callers skip setBoundaryLimits, and the repositioning it causes, when the area has
		// not changed.
		return minLeft != left || minTop != top || maxRight != right || maxBottom != bottom;
	}

	/**
	 * 更新位置
	 */
	public void updatePosition() {
		// Requires a danmu. For example, minLeft 0, maxRight 1000 and percentX 0.25 give posX 250
		// before clamping.
		posX = (int) (minLeft + (maxRight - minLeft) * danmu.percentX);
		posY = (int) (minTop + (maxBottom - minTop) * danmu.percentY);
		updateBounds();
	}

	/**
	 * 移动气泡
	 */
	public void offset(int dx, int dy) {
		posX += dx;
		posY += dy;
		// Unlike updateBounds, moving does not clamp, so the bubble can leave the boundary area.
		int right = posX + iconWidth + textWidth + paddingH * 2;
		int bottom = posY + textHeight;
		setBounds(posX, posY, right, bottom);
		bubbleRect.set(posX, posY, right, bottom);
	}

	/**
	 * 计算边界并约束在边界范围内
	 */
	private void updateBounds() {
		int right = posX + iconWidth + textWidth + paddingH * 2;
		int bottom = posY + textHeight;

		// 边界约束逻辑
		int dx = 0, dy = 0;
		// The left and top limits win over the right and bottom ones. If posX is 950, the bubble
		// is 100 wide and maxRight is 1000, then right is 1050, dx is -50 and posX becomes 900.
		if (posX < minLeft) {
			dx = minLeft - posX;
		} else if (right > maxRight) {
			dx = maxRight - right;
		}
		if (posY < minTop) {
			dy = minTop - posY;
		} else if (bottom > maxBottom) {
			dy = maxBottom - bottom;
		}

		posX += dx;
		posY += dy;
		right += dx;
		bottom += dy;

		setBounds(posX, posY, right, bottom);
		bubbleRect.set(posX, posY, right, bottom);
	}

	/**
	 * 获取气泡在屏幕上的实际边界
	 * @return 包含气泡完整范围的Rect对象
	 */
	public Rect getBubbleBounds() {
		return getBounds();
	}

	private void initPaints() {
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Kept as the base colour, because setAlpha rebuilds the background paint colour from it
		// on every call.
		bgColor = APP.getAppContext().getResources().getColor(R.color.color_99_000000);
		bgPaint.setColor(bgColor);
		setTextColor(Color.WHITE);
		setTextSize(Util.dipToPixel(APP.getAppContext(), 14));

		paddingH = Util.dipToPixel(APP.getAppContext(), 12);
		cornerRadius = Util.dipToPixel(APP.getAppContext(), 17);

		bubbleRect = new RectF();
	}

	/**
	 * 处理触摸事件
	 * @param event 触摸事件
	 * @return 是否消耗该触摸事件
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// A click needs both the press and the release inside bubbleRect. Releasing outside,
		// cancelling, or a touch outside the window clears the press without a click.
		int ex = (int) event.getX();
		int ey = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (bubbleRect.contains(ex, ey)) {
					pressed = true;
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (pressed && bubbleRect.contains(ex, ey)) {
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

	/**
	 * 点击回掉
	 */
	private void notifyClick() {
		if (clickListener != null) {
			clickListener.onClick(this);
		}
	}

	public void pauseAnimator() {
		if (animator != null) {
			animator.pause();
		}
	}

	public void markDirty() {
		needsMeasure = true;
	}

	/**
	 * 重置，用于复用
	 */
	public void reset() {
		// The danmu, scale, delay, position and animation are cleared for reuse. bubbleId, the
		// icon drawable and scaleY are left as they are until the next setDanmu or setIcon
		// replaces them.
		setAnimationEndListener(null);
		setClickListener(null);
		cancelAnimation();
		danmu = null;
		scaleX = 1;
		startDelay = 0;
		animating = false;
		posX = Integer.MIN_VALUE;
		posY = Integer.MIN_VALUE;
		iconBitmap = null;
	}

	public void resumeAnimator() {
		if (animator != null) {
			animator.resume();
		}
	}

	public void loadBubble(final String bubbleId) {
		// bubbleId is stored before any lookup, so that the callbacks below and
		// BubbleImageListener can tell whether this drawable has since moved on to another bubble.
		this.bubbleId = bubbleId;
		if (TextUtils.isEmpty(bubbleId) || "0".equals(bubbleId)) {
			setIcon(null, null);
			return;
		}

		final String path = CoverManager.getInstance().getCoverPath(bubbleId);
		BubbleBase cacheCoverInfo = CoverManager.getInstance().getCover(bubbleId);
		Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(path, (int) (cachedHeight * aspectRatio), cachedHeight);

		// A cached style with a valid bitmap is shown at once. An id with no details goes either
		// to the plain background or to a detail request. Details without a usable bitmap start an
		// async image load.
		if (cacheCoverInfo != null && !BitmapUtils.isBitmapInvalid(cacheBitmap)) {
			setIcon(cacheBitmap, cacheCoverInfo);
		} else if (cacheCoverInfo == null) {
			// An id known to CoverManager but without details falls back to the plain background
			// and is not requested again.
			if (CoverManager.getInstance().containsCover(bubbleId)) {
				setIcon(null, null);
			} else {
				DanmuRequests.fetchBubbleDetail(bubbleId, new ListCallback<BubbleItem>() {
					@Override
					public void onSuccess(BubbleItem item, boolean hasNext) {
						if (item != null) {
							CoverManager.getInstance().putCover(item);
							// The reply may arrive after the drawable has been reused for another
							// danmu. The details are still cached, but the icon is loaded only if
							// the id still matches.
							if (bubbleId.equals(DanmuBubbleDrawable.this.bubbleId)) {
								loadIconAsync(item.pic, path, item);
							}
						} else {
							CoverManager.getInstance().putCoverWithKey(bubbleId, null);
							if (bubbleId.equals(DanmuBubbleDrawable.this.bubbleId)) {
								setIcon(null, null);
							}
						}
					}

					@Override
					public void onFailure(int code, String msg) {
						if (bubbleId.equals(DanmuBubbleDrawable.this.bubbleId)) {
							setIcon(null, null);
						}
					}
				});
			}
		} else {
			loadIconAsync(cacheCoverInfo.pic, path, cacheCoverInfo);
		}
	}

	/**
	 * Style details without a usable bitmap are treated the same as no icon. setAlpha is run again
	 * so the text colour switches between the style's colour and white, and the size is remeasured
	 * because the icon width depends on the icon.
	 */
	public void setIcon(Bitmap bitmap, BubbleBase bubbleBase) {
		this.iconBitmap = bitmap;
		this.iconInfo = bubbleBase;
		if (bitmap != null && !bitmap.isRecycled() && iconInfo != null) {
			// Drawables are cached by bubbleId, so bubbles that share an id share one drawable.
			iconDrawable = DrawableCache.getOrCreateDrawable(bubbleId, APP.getResources(), iconBitmap, iconInfo.getStyle().styleType, iconInfo.getStyle().widthScale);
			iconColor = iconInfo.getStyle().getTextColor();
			setAlpha(alpha);
		} else {
			iconDrawable = null;
			iconBitmap = null;
			setAlpha(alpha);
		}
		markDirty();
	}

	private void loadIconAsync(final String url, final String path, final BubbleBase bubbleBase) {
		// The load starts on the UI thread, even when called from a network callback.
		PluginRely.runOnUiThread(new BubbleIconLoader(this, path, bubbleBase, url));
	}

	private void drawBackground(Canvas canvas) {
		if (iconDrawable != null && iconBitmap != null && !iconBitmap.isRecycled() && iconInfo != null) {
			// The icon drawable is stretched over the full bounds; the rounded rectangle is used
			// only when there is no usable icon.
			iconDrawable.setBounds(getBounds());
			iconDrawable.setAlpha(alpha);
			iconDrawable.draw(canvas);
		} else {
			canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, bgPaint);
		}
	}

	private void drawText(Canvas canvas, CharSequence text) {
		if (textLayout != null) {
			int layoutHeight = textLayout.getHeight();
			// Centres a spanned layout vertically: a textHeight of 40 with a layout height of 30
			// gives an offset of 5.
			int verticalOffset = textHeight > layoutHeight ? (textHeight - layoutHeight) / 2 : 0;
			canvas.save();
			canvas.translate(posX + paddingH + textOffsetX, posY + verticalOffset);
			textLayout.draw(canvas);
			canvas.restore();
		} else {
			float x = posX + paddingH + textOffsetX;
			float y = posY + textBaseline;
			canvas.drawText(text, 0, text.length(), x, y, textPaint);
		}
	}

	public void setDanmu(Danmu danmu) {
		// The identity check stops the same danmu from triggering a reload. A new danmu must not
		// be null, because its bubbleId is read at once.
		if (this.danmu == danmu) return;
		this.danmu = danmu;
		loadBubble(danmu.bubbleId);
		markDirty();
	}

	public void setDuration2(long duration) {
		this.duration = duration;
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
		if (showBorder && strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(Util.dipToPixel(PluginRely.getAppContext(), 1.33f));
			strokePaint.setColor(PluginRely.getAppContext().getResources().getColor(R.color.white));
		}
	}

	public void setClickListener(BubbleClickListener listener) {
		this.clickListener = listener;
	}

	public void setAnimationEndListener(BubbleAnimationEndListener listener) {
		this.animationEndListener = listener;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(size);
		needsMeasure = true;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setVisibility(int visibility) {
		// Values other than the three View constants are ignored. Any non-visible state pauses the
		// animator, but becoming visible again does not resume it; resumeAnimator does that.
		boolean valid = View.VISIBLE == visibility || View.INVISIBLE == visibility || View.GONE == visibility;
		if (valid && this.visibility != visibility) {
			this.visibility = visibility;
		}
		if (this.visibility != View.VISIBLE) {
			pauseAnimator();
		}
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	/**
	 * 开始动画
	 */
	public void startAnimation() {
		// Any earlier animation or pending start is cancelled first. The animator is only created
		// when the posted runnable runs, so until then animator is null and draw still shows the
		// bubble.
		cancelAnimation();
		startTime = System.currentTimeMillis();
		startAnimRunnable = new Runnable() {
			@Override
			public void run() {
				animator = PausableAnimator.ofFloatValues(0, 1);
				animator.setDuration(8000);
				// startDelay is read when the runnable runs, not when startAnimation is called.
				animator.setStartDelay(startDelay);
				animator.setInterpolator(new LinearInterpolator());
				animator.addListener(animatorListener);
				animator.addUpdateListener(updateListener);
				animator.start();
			}
		};
		IreaderApplication.getInstance().getHandler().post(startAnimRunnable);
	}

	/**
	 * 动画监听器
	 */
	public Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (animationEndListener != null) {
				// Reached when the animator ends. cancelAnimation removes the listeners before
				// cancelling, so a cancel does not notify this listener.
				animationEndListener.onAnimationEnd4(DanmuBubbleDrawable.this, animation);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

		// Milliseconds of fade at each end of the 8000 ms run, during which scale also eases in at
		// the start.
		public int fadeDuration = 350;

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			long currentTime = animation.getCurrentPlayTime();
			if (currentTime < fadeDuration) {
				// currentTime is a long, so the product is computed without int overflow. At 175
				// ms, alpha is 255 * 175 / 350 = 127 and t is 0.5.
				int alpha = (int) (255 * currentTime / fadeDuration);
				setAlpha(alpha);

				float t = currentTime * 1.0f / fadeDuration;
				scaleX = easeOutCubic(t);
			} else {
				scaleX = 1;

				// The time left in the 8000 ms run drives the fade-out. At 7825 ms, 175 ms remain
				// and alpha becomes 255 * 175 / 350 = 127.
				int alpha = (int) (8000L - currentTime);
				if (alpha <= 0) {
					setAlpha(0);
				} else {
					if (alpha < fadeDuration) {
						setAlpha(255 * alpha / fadeDuration);
					} else {
						setAlpha(255);
					}
				}
			}
			invalidateView();
		}

		// Equals 0 at t = 0 and 1 at t = 1, but it rises above 1 in between. At t = 0.5, f is -0.5
		// and the result is 0.25 * (3 - 2) + 1 = 1.25, so the bubble grows past full size before
		// settling.
		private float easeOutCubic(float t) {
			float f = t - 1.0f;
			return f * f * (3.0f + 4.0f * f) + 1.0f;
		}
	};

	/**
	 * 取消动画
	 */
	public void cancelAnimation() {
		if (startAnimRunnable != null) {
			// Removing the pending runnable stops a cancelled start from creating an animator
			// later.
			IreaderApplication.getInstance().getHandler().removeCallbacks(startAnimRunnable);
			startAnimRunnable = null;
		}
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
	}

	public Danmu getDanmu() {
		return danmu;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * 获取高度
	 *
	 * @return 高度
	 */
	public int getTextHeight() {
		return textHeight;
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

	public int getTotalWidth() {
		return totalWidth;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		textPaint.setAlpha(alpha);
		int finalColor;
		// The text takes the style's colour only while a usable icon is shown and that colour is
		// non-zero; otherwise it is white. This replaces any colour set earlier through
		// setTextColor.
		if (iconColor != 0 && iconDrawable != null && iconBitmap != null && !iconBitmap.isRecycled()) {
			finalColor = iconColor;
		} else {
			finalColor = Color.WHITE;
		}
		textPaint.setColor(Util.getAlphaColor(alpha * 1.0f / 255, finalColor));
		bgPaint.setColor(Util.getAlphaColor(alpha * 1.0f / 255, bgColor));

		if (strokePaint != null) {
			strokePaint.setAlpha(alpha);
		}
		if (textLayout != null) {
			textLayout.getPaint().setAlpha(alpha);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		textPaint.setColorFilter(colorFilter);
		bgPaint.setColorFilter(colorFilter);
		if (strokePaint != null) {
			strokePaint.setColorFilter(colorFilter);
		}
		if (textLayout != null) {
			textLayout.getPaint().setColorFilter(colorFilter);
		}
		if (iconDrawable != null) {
			iconDrawable.setColorFilter(colorFilter);
		}
	}

	public void invalidateView() {
		if (view != null) {
			view.invalidate();
		}
	}

	/**
	 * 测量内容：计算文本尺寸和整体气泡大小
	 */
	public void measureContent() {
		// paddingH is reset on every call, before the early return, because the minimum-width
		// branch below may have enlarged it on an earlier pass.
		paddingH = Util.dipToPixel(APP.getAppContext(), 12);

		if (danmu == null || textPaint == null || !needsMeasure) return;

		CharSequence text = danmu.getContent();
		if (TextUtils.isEmpty(text)) {
			textWidth = 0;
			textHeight = 0;
		} else {
			// The content must be a SpannableStringBuilder, or this cast throws. Text with spans
			// is laid out as a StaticLayout at its desired width; plain text is measured in a
			// single line.
			final Object[] spans = ((SpannableStringBuilder) text).getSpans(0, text.length(), Object.class);
			if (spans != null && spans.length > 0) {
				float desiredWidth = StaticLayout.getDesiredWidth(text, textPaint);
				textLayout = new StaticLayout(text, textPaint, (int) Math.ceil(desiredWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				textWidth = textLayout.getWidth();
				// Both branches use DanmuConfig.bubbleHeight as the lowest allowed height.
				textHeight = Math.max(textLayout.getHeight(), DanmuConfig.bubbleHeight);
			} else {
				textWidth = (int) textPaint.measureText(text, 0, text.length());
				textHeight = (int) (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top);
				textHeight = Math.max(textHeight, DanmuConfig.bubbleHeight);
				textLayout = null;
			}
			// needsMeasure stays set for empty text, so the next draw measures again.
			needsMeasure = false;
		}

		if (iconDrawable != null && iconBitmap != null && !iconBitmap.isRecycled() && iconInfo != null) {
			// The icon is shrunk to fit the text height but never enlarged. A 100x60 bitmap with
			// textHeight 40 and widthScale 1 gives a ratio of 0.667 and an iconWidth of 66.
			float ratio = Math.min(iconBitmap.getHeight(), textHeight) * 1f / iconBitmap.getHeight();
			iconWidth = (int) ((double) iconBitmap.getWidth() * iconInfo.getStyle().widthScale * (double) ratio);
		} else {
			iconWidth = 0;
		}


		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		// Puts the font's full height in the middle of textHeight and measures the baseline from
		// the top of the bubble.
		textBaseline = (int) (Math.abs(fm.top) + (textHeight - (fm.bottom - fm.top)) / 2);
		textOffsetX = iconWidth;

		totalWidth = textOffsetX + textWidth + paddingH * 2;
		int minWidth = Util.dipToPixel(APP.getAppContext(), 80);
		// Short bubbles are widened by adding padding. With a minimum width of 240, no icon and
		// textWidth 60, totalWidth of 132 becomes 240 and paddingH becomes (240 - 0 - 60) / 2 =
		// 90. updateBounds then derives the same width from the new padding.
		if (totalWidth < minWidth) {
			totalWidth = minWidth;
			paddingH = (totalWidth - iconWidth - textWidth) / 2;
		}
		cachedHeight = textHeight;

		updateBounds();
	}

	public interface BubbleClickListener {
		void onClick(DanmuBubbleDrawable bubbleDrawable);
	}

	public interface BubbleAnimationEndListener {

		void onAnimationEnd4(DanmuBubbleDrawable bubbleDrawable, Animator animation);
	}
}
