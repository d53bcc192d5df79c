/*
 * Shows a small tooltip-like guide: a vertical layout with an arrow image on top and a padded,
 * backgrounded box below it holding one line of white HTML text. init builds both children and an
 * AnimatorSet. onMeasure stacks the children's heights and takes the wider width, and onLayout
 * places the arrow near the box's right edge and starts the set on the first layout pass. The set
 * fades the whole view in and then runs a short linear animator, and detaching from the window
 * cancels a running set. The nested VoiceIconView draws a speaker bitmap and a circle-clipped
 * voice bitmap, driven by setScale and setProgress.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class VoiceChannelGuideView extends LinearLayout {

	private RelativeLayout backgroundLayout;

	private TextView guideText;
	private ImageView arrowView;

	private int xOffset;

	/**
	 * Shared by every instance; the second animator runs for a third of it, which is 333 ms after
	 * integer division.
	 */
	private static int ANIM_DURATION = 1000;
	private AnimatorSet animatorSet;
	/**
	 * Set by the first layout that starts the set, so later layout passes never restart it.
	 */
	private boolean animationStarted;

	public VoiceChannelGuideView(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		// With clipping off, children may draw outside their own bounds and outside this view's
		// padding.
		setClipChildren(false);
		setClipToPadding(false);
		setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams orientationParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(orientationParams);
		arrowView = new ImageView(context);
		arrowView.setImageBitmap(VolleyLoader.getInstance().get(context,
				R.drawable.guide_voice_channel_arrow));

		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				Util.dipToPixel(context, 9), Util.dipToPixel(context, 5));
		xOffset = Util.dipToPixel(context, 6);
		addView(arrowView, arrowParams);

		int padding = Util.dipToPixel(context, 8);
		int cricleLength = Util.dipToPixel(context, 9);
		int cricleLeftMargin = Util.dipToPixel(context, 5);

		backgroundLayout = new RelativeLayout(context);
		backgroundLayout.setBackgroundResource(R.drawable.guide_voice_channel_bg);
		backgroundLayout.setPadding(padding, padding, padding, padding);

		addView(backgroundLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		guideText = new TextView(context);
		guideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		guideText.setLineSpacing(0, 1.3f);
		guideText.setIncludeFontPadding(true);
		// getGuide returns HTML markup, so the text goes through Html.fromHtml to apply its font
		// color.
		String guide = getGuide();
		guideText.setText(Html.fromHtml(guide));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backgroundLayout.addView(guideText, textParams);

		// The set is built here but not started; onLayout starts it.
		animatorSet = new AnimatorSet();
		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1);
		alphaAnimator.setDuration(ANIM_DURATION);
		alphaAnimator.setInterpolator(new AnticipateOvershootInterpolator());
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = animation.getAnimatedFraction();
				// The anticipate phase of this interpolator dips below zero at the start, and the
				// fraction read here is the interpolated one, so negative values are clamped
				// before they become the whole view's alpha.
				alpha = alpha < 0 ? 0 : alpha;
				setAlpha(alpha);
			}
		});

		ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.7f, 1f);
		scaleAnimator.setDuration(ANIM_DURATION / 3);
		scaleAnimator.setInterpolator(new LinearInterpolator());
		scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

			}

		});

		// The scale animator starts only after the fade ends, so the whole set lasts about 1000 +
		// 333 = 1333 ms.
		animatorSet.play(scaleAnimator).after(alphaAnimator);

	}

	/**
	 * The set is cancelled and dropped only while it runs. Once it is null, later layouts no
	 * longer restart it. If it is idle, it is kept and a later layout starts it only if it has
	 * never been started.
	 */
	public void stopAnimation() {
		// clearAnimation only drops a view Animation; the AnimatorSet is handled separately below.
		clearAnimation();
		if (animatorSet != null && animatorSet.isRunning()) {
			animatorSet.cancel();
			animatorSet = null;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels a running set so that it stops calling setAlpha once the view has left the
		// window.
		stopAnimation();
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Position is chosen by child index, with 0 the arrow and 1 the box; getChildAt(1) is read
		// for the arrow, so this needs both children that init adds.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (i == 0) {
				// The arrow sits 17dp in from the right edge of the background. For example, a
				// 200px background at density 2 puts the arrow's left edge at 200 - 34 = 166.
				int left = getChildAt(1).getMeasuredWidth()
						- Util.dipToPixel(getContext(), 17);
				child.layout(left, 0, left + child.getMeasuredWidth(),
						child.getMeasuredHeight());
			} else {
				// Every child after the arrow starts at x 0 directly under it; with a 5dp arrow at
				// density 2, the box's top is at 10px.
				child.layout(0, getChildAt(0).getMeasuredHeight(),
						child.getMeasuredWidth(),
						getChildAt(0).getMeasuredHeight()
						+ child.getMeasuredHeight());
			}
		}
		// The first layout pass starts the set. Later layouts do not replay the fade.
		if(animatorSet != null && !animationStarted){
			animationStarted = true;
			animatorSet.start();
		}
		
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int diMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int diModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int measureWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets the parent's width as an upper bound, and the parent's height spec
			// unchanged.
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.AT_MOST), heightMeasureSpec);
			// The view is as wide as its widest child; an 18px arrow over a 200px box gives 200.
			measureWidth = Math.max(measureWidth,
					getChildAt(i).getMeasuredWidth());
		}

		int measureHeight = 0;
		// The children are measured again and their heights summed, since they stack vertically: a
		// 10px arrow and an 80px box give 90.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(
					MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.AT_MOST), heightMeasureSpec);
			measureHeight += getChildAt(i).getMeasuredHeight();
		}

		// The size comes from the children alone; the incoming specs only cap the children's
		// widths.
		setMeasuredDimension(measureWidth, measureHeight);
	}

	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
		requestLayout();
	}

	public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Each constructor chains to this one, so init runs once per instance.
		init(context);
	}

	/**
	 * Draws a speaker bitmap in the bottom-left corner and a voice bitmap in the top-right corner,
	 * shown only inside a circle around the speaker. As a non-static inner class, it can only be
	 * created through an enclosing VoiceChannelGuideView.
	 */
	public class VoiceIconView extends View {

		private Bitmap speakerBitmap;
		private Bitmap voiceBitmap;

		/**
		 * The bitmap target sizes are fixed in dp through the application context and do not
		 * depend on the view's own size.
		 */
		private final int speakerWidth = Util.dipToPixel(PluginRely
				.getAppContext(), 20);
		private final int speakerHeight = Util.dipToPixel(PluginRely
				.getAppContext(), 19);
		private final int voiceWidth = Util.dipToPixel(PluginRely
				.getAppContext(), 10);
		private final int voiceHeight = Util.dipToPixel(PluginRely
				.getAppContext(), 20);

		private Rect bounds;
		private Rect speakerRect;
		private Rect voiceRect;

		/**
		 * Both start at 0: the clip radius is then a third of the width, and a zero scale draws
		 * the speaker at no size until setScale is called.
		 */
		private float progress;
		private float scale;

		private Path clipPath;

		public VoiceIconView(Context context) {
			this(context, null);
		}

		private void init(Context context) {
			speakerBitmap = VolleyLoader.getInstance().get(context,
					R.drawable.guide_voice_channel_speaker);
			voiceBitmap = VolleyLoader.getInstance().get(context,
					R.drawable.guide_voice_channel_voice);
			clipPath = new Path();
			bounds = new Rect();
			speakerRect = new Rect();
			voiceRect = new Rect();

			// The path clipping in drawVoice is drawn on a software layer.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		private void drawVoice(Canvas canvas) {
			// save and restore keep the clip from applying to the speaker, which is drawn
			// afterwards.
			canvas.save();

			clipPath.reset();
			// The radius starts at a third of the width and grows with progress; for a 60px-wide
			// view, progress 0.5 gives 20 + 30 = 50px.
			clipPath.addCircle(speakerRect.centerX(), speakerRect.centerY(),
					bounds.width() / 3 + progress * bounds.width(),
					Path.Direction.CCW);
			// Only the circle limits the voice bitmap.
			canvas.clipPath(clipPath);
			canvas.drawBitmap(voiceBitmap, null, voiceRect, null);

			canvas.restore();
		}

		private void drawSpeaker(Canvas canvas) {
			canvas.save();
			// Scaling about the speaker's centre keeps it centred while it grows or shrinks.
			canvas.scale(scale, scale, speakerRect.centerX(),
					speakerRect.centerY());
			canvas.drawBitmap(speakerBitmap, null, speakerRect, null);
			canvas.restore();
		}

		private void setBounds(Canvas canvas) {
			// The rects are recomputed from the current size on every draw, so a size change needs
			// no extra handling.
			bounds.set(0, 0, getWidth(), getHeight());
			speakerRect.set(bounds.left, bounds.bottom - speakerHeight,
					bounds.left + speakerWidth, bounds.bottom);
			voiceRect.set(bounds.right - voiceWidth, bounds.top, bounds.right,
					bounds.top + voiceHeight);
		}

		public void setScale(float scale) {
			this.scale = scale;
			invalidate();
		}

		public void setProgress(float progress) {
			this.progress = progress;
			invalidate();
		}

		@Override
		public void onDraw(Canvas canvas) {
			setBounds(canvas);
			// The voice is drawn first, so the speaker covers it where the two overlap.
			drawVoice(canvas);
			drawSpeaker(canvas);
		}

		public VoiceIconView(Context context, @Nullable AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public VoiceIconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init(context);
		}

	}

	/**
	 * Wraps the fixed guide sentence in a white font tag; init renders it with Html.fromHtml.
	 */
	private String getGuide() {
		StringBuilder builder = new StringBuilder();
		builder.append("<font color=\"");
		builder.append("#ffffff");
		builder.append("\">");
		builder.append("书城里有「免费」频道哦～");
		builder.append("</font>");
		return builder.toString();
	}

}
