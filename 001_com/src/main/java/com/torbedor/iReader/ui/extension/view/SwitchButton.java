/*
 * A toggle switch drawn entirely from three drawables held in a SwitchButtonConfiguration: an off
 * background, an on background faded in according to the thumb position, and a thumb. Each size
 * change computes padding-based rectangles for the background, track and thumb. Touch, animation
 * and the checked setters all move the thumb by rewriting thumbRect, clamped to trackRect. A drag
 * moves the thumb directly; on release a short tap clicks, and anything else hands the thumb to a
 * SlideAnimator whose callback commits the checked state when the slide ends. The sliding flag
 * stays set for the whole animation and blocks touch and new slides, while theme changes reload
 * the on and thumb drawables from ThemeManager.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class SwitchButton extends CompoundButton implements OnThemeChangedListener {

    /**
     * Receives SlideAnimator callbacks and applies each step to the outer button's thumb, using
     * the static bridges below to reach its private state.
     */
    public class SlideCallback implements SlideAnimator.OnAnimateListener {
        
        @Override
        public void onAnimationStep(int i) {
            // The step is a pixel offset given to moveThumbBy, which clamps the thumb to the
            // track, so an oversized step just pins it at an end; postInvalidate schedules the
            // redraw.
            slideThumbBy(SwitchButton.this, i);
            postInvalidate();
        }
        
        @Override
        public boolean shouldContinue() {
            // True only while the thumb sits strictly inside the track on both sides; once
            // moveThumbBy has pinned it to either end, the animation is told to stop.
            return SwitchButton.getThumbRect(SwitchButton.this).right < SwitchButton.getTrackRect(SwitchButton.this).right &&
                    SwitchButton.getThumbRect(SwitchButton.this).left > SwitchButton.getTrackRect(SwitchButton.this).left;
        }

        @Override
        public void onAnimationStart() {
            // Marks the button as sliding so onTouchEvent and slideToChecked ignore input until
            // the end callback clears the flag.
            setSliding(SwitchButton.this, true);
        }
        
        @Override
        public void onAnimationEnd() {
            // The final state comes from where the thumb actually stopped, not from the requested
            // target, and the listener is notified if it changed; sliding is cleared only after
            // that.
            setCheckedFromSlide(SwitchButton.this, isThumbOnRight(SwitchButton.this));
            setSliding(SwitchButton.this, false);
        }
        
    }
   
    /**
     * Shared animator from SlideAnimator.getDefault, with this button's callback attached in init.
     */
    private SlideAnimator slider;
    
    /** 当前选中的状态 */
    private boolean checked = false;

    /**
     * The off and on backgrounds are drawn into backRect, the thumb travels within trackRect, and
     * thumbRect is its current position; all three are null until the view has a positive measured
     * size.
     */
    private Rect backRect;
    private Rect thumbRect;
    private Rect trackRect;

    private OnCheckedChangeListener checkedListener;

    /**
     * Coordinates of the current gesture: downX and downY feed the tap test on release, and lastX
     * gives the per-move delta.
     */
    private float downX;
    private float downY;
    private float lastX;
    /**
     * Dividing x used by getStatusBasedOnPos: a thumb whose left edge lies to the right of it
     * counts as checked.
     */
    private float thumbCenterX;

    /**
     * Tap limits: movement must stay under touchSlop on both axes and the gesture must last less
     * than clickDuration milliseconds.
     */
    private int touchSlop;
    private int clickDuration;
    
    private SwitchButtonConfiguration configuration;
    private SlideCallback callback = new SlideCallback();
    /**
     * True from animation start to animation end; while set, touch is ignored and further slides
     * are refused.
     */
    private boolean sliding = false;
    /**
     * True when the display is exactly 240 px wide, in which case measureHeight leaves out the
     * vertical thumb margins.
     */
    private boolean narrowScreen;
    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // init must run first, because it creates the configuration that initDrawables fills and
        // without which it returns early.
        init();
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.R1);
        initDrawables(attributes);
        attributes.recycle();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        narrowScreen = dm.widthPixels == 240;
    }

    /**
     * Static bridges that give SlideCallback access to private members; each one just forwards to
     * the instance.
     */
    public static void slideThumbBy(SwitchButton instance, int dx) {
        instance.moveThumbBy(dx);
    }

    public static boolean isThumbOnRight(SwitchButton instance) {
        return instance.getStatusBasedOnPos();
    }

    public static Rect getThumbRect(SwitchButton instance) {
        return instance.thumbRect;
    }

    public static Rect getTrackRect(SwitchButton instance) {
        return instance.trackRect;
    }
    
    /**
     * Returns the value it has just assigned.
     */
    public static boolean setSliding(SwitchButton instance, boolean sliding) {
        return instance.sliding = sliding;
    }
    
    public static void setCheckedFromSlide(SwitchButton instance, boolean checked) {
        instance.setCheckedInClass(checked);
    }
    
    /**
     * 根据滑块位置计算 on drawable 的 alpha 值
     */
    private int getBackAlpha() {
        // Without a laid-out track, or with a zero-width one, the on background is drawn fully
        // opaque.
        if (trackRect == null || trackRect.right == trackRect.left)
            return 0xFF;
        // Alpha grows linearly as the thumb's left edge travels from the track's left to its
        // rightmost allowed position; e.g. a track 0..100 with thumb width 40 gives range 60, so a
        // thumb at left 30 yields 255*30/60 = 127 and one at left 60 yields 255.
        int max = trackRect.right - configuration.getThumbWidth();
        int side = trackRect.left;
        int range = max - side;

        int alpha = range > 0 ? 0xFF * (thumbRect.left - side) / range : 0xFF;
        if (alpha >= 0xFF) {
            alpha = 0xFF;
        }
        return alpha;
    }
    
    private void requestParentNoIntercept() {
        // Stops a scrolling parent from taking over the gesture, so horizontal thumb moves keep
        // reaching this view.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private Drawable createThumbDrawable(TypedArray a) {
        // Attribute 2 wins when it is set; otherwise a state list is built from the packaged thumb
        // images.
        final Drawable drawable = a.getDrawable(2);
        if (drawable != null) {
            return drawable;
        }

        final StateListDrawable thumb = new StateListDrawable();
        final Drawable thumbOnDrawable = getResources().getDrawable(com.torbedor.read.edu.R.drawable.switch_on_thumb);
        final Drawable thumbOffDrawable = getResources().getDrawable(com.torbedor.read.edu.R.drawable.switch_off_thumb);

        thumb.addState(View.PRESSED_ENABLED_STATE_SET, thumbOnDrawable);
        // The empty state set matches every state and StateListDrawable picks the first matching
        // entry, so this fallback must be added after the pressed entry.
        thumb.addState(new int[]{}, thumbOffDrawable);

        return thumb;
    }

    private boolean getStatusBasedOnPos() {
        // Compares the thumb's left edge with thumbCenterX; e.g. a track 0..100 with thumb width
        // 40 gives a threshold of 30, so a thumb at left 30 reads as off and one at 31 as on.
        return thumbRect.left > thumbCenterX;
    }
    
    private Drawable resolveDrawable(TypedArray a, int index, int def) {
        // Uses the XML drawable at index when present, and otherwise the themed drawable for
        // resource def.
        Drawable drawable = a.getDrawable(index);
        if (null == drawable) {
            drawable = ThemeManager.getInstance()
                    .getDrawable(def);
        }
        return drawable;
    }

    private void initDrawables(TypedArray a) {
        if (configuration == null)
            return;
        
        // Only the off background can come from XML attribute 0; the on background and the thumb
        // always come from ThemeManager, which onThemeChanged reloads later.
        configuration.setOffDrawable(resolveDrawable(a, 0, com.torbedor.read.edu.R.drawable.switch_off_bg));
        configuration.setOnDrawable(ThemeManager.getInstance()
                .getDrawable(com.torbedor.read.edu.R.drawable.switch_on_bg_new));
        configuration.setThumbDrawable(ThemeManager.getInstance()
                .getDrawable(com.torbedor.read.edu.R.drawable.md_thumb));
    }

    private void init() {
        configuration = SwitchButtonConfiguration.getDefault(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The tap window is the platform's pressed-state duration plus its tap timeout, both in
        // milliseconds.
        clickDuration = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        slider = SlideAnimator.getDefault().setOnAnimateListener(callback);
    }

    private int measureWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        // The natural width is padding plus the on background's width plus the horizontal thumb
        // margins; e.g. no padding, an 84 px background and the default 2+2 margins give 88.
        int measureWidth = getPaddingLeft() + getPaddingRight();
        measureWidth += configuration.getButtonWidth();
        int margin = configuration.getThumbMarginLeft() + configuration.getThumbMarginRight();
        if (margin > 0)
            measureWidth += margin;
        
        // EXACTLY keeps the larger of the spec and the natural width, so the view can measure
        // wider than its exact spec. AT_MOST caps the width at the spec (88 against AT_MOST 60
        // gives 60), and UNSPECIFIED returns the natural width.
        if (specMode == MeasureSpec.EXACTLY) {
            measureWidth = Math.max(specSize, measureWidth);
        } else if (specMode == MeasureSpec.AT_MOST) {
            measureWidth = Math.min(specSize, measureWidth);
        }
        return measureWidth;
    }

    private int measureHeight(int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        // Follows the same rules as measureWidth but starts from the thumb height, and drops the
        // vertical margins on a narrowScreen.
        int measureHeight = getPaddingTop() + getPaddingBottom();
        measureHeight += configuration.getButtonHeight();
        int margin = configuration.getThumbMarginTop() + configuration.getThumbMarginBottom();
        if (margin > 0 && !narrowScreen)
            measureHeight += margin;
        
        if (specMode == MeasureSpec.EXACTLY) {
            measureHeight = Math.max(specSize, measureHeight);
        } else if (specMode == MeasureSpec.AT_MOST) {
            measureHeight = Math.min(specSize, measureHeight);
        }
        return measureHeight;
    }

    /**
     * Shifts the thumb and clamps it to the track while keeping its configured width; e.g. on a
     * track 0..100, a thumb of width 40 at 50..90 moved by +20 overshoots to 70..110 and is pinned
     * at 60..100.
     */
    private void moveThumbBy(int delta) {
        int newLeft = thumbRect.left + delta;
        int newRight = thumbRect.right + delta;

        if (newLeft < trackRect.left) {
            newLeft = trackRect.left;
            newRight = newLeft + configuration.getThumbWidth();
        }

        if (newRight > trackRect.right) {
            newRight = trackRect.right;
            newLeft = newRight - configuration.getThumbWidth();
        }

        setThumbBounds(newLeft, newRight);
    }

    private void setCheckedInternal(boolean checked, boolean callback) {
        // Setting the current state again does nothing, so there is no redundant listener call or
        // drawable refresh.
        if (this.checked == checked)
            return;
        
        this.checked = checked;
        // Triggers drawableStateChanged, which pushes the new state onto all three drawables.
        refreshDrawableState();

        // The listener runs only when callback is true; setChecked(boolean) and setChecked2 always
        // pass false.
        if (null != checkedListener && callback) {
            checkedListener.onCheckedChanged(this, this.checked);
        }
    }

    private void setCheckedInClass(boolean checked) {
        setCheckedInternal(checked, true);
    }
    
    private void setThumbBounds(int left, int right) {
        // Keeps the thumb's top and bottom; the drawable's bounds must follow, or the thumb would
        // still draw at its old position.
        thumbRect.set(left, thumbRect.top, right, thumbRect.bottom);
        configuration.getThumbDrawable().setBounds(thumbRect);
    }
    
    private void layoutBounds() {
        // Order matters: updateThumbRect reads trackRect, and applyDrawableBounds runs last so the
        // on background ends up on backRect rather than on the thumb bounds that updateThumbRect
        // gave it.
        updateBackRect();
        updateTrackRect();
        updateThumbRect();
        applyDrawableBounds();
        ViewGroup parent = (ViewGroup) getParent();
        // With clipping off in the parent, this view's drawing can extend past its own bounds.
        if (parent != null) parent.setClipChildren(false);
    }
    
    private void updateThumbRect() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (w <= 0 || h <= 0) {
            thumbRect = null;
            return;
        }
        
        if (null == thumbRect)
            thumbRect = new Rect();

        // A checked thumb sits flush with the track's right end and an unchecked one with its left
        // end; its height comes from the configuration, not from the track.
        int left = checked ? trackRect.right - configuration.getThumbWidth() : trackRect.left;
        int right = left + configuration.getThumbWidth();
        int top = trackRect.top;
        int bottom = top + configuration.getThumbHeight();

        thumbRect.set(left, top, right, bottom);

        if (configuration != null) {
            // This only call path is layoutBounds, which replaces these bounds with backRect
            // straight afterwards.
            configuration.getOnDrawable().setBounds(left, top, right, bottom);
        }
    }
    
    private void updateBackRect() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (w <= 0 || h <= 0) {
            backRect = null;
            return;
        } else if (null == backRect)
            backRect = new Rect();

        // The rectangle is inset horizontally by padding plus the thumb margins and centred
        // vertically on the off background's intrinsic height; e.g. h 24 with a 20 px drawable
        // gives top 2 and bottom 22.
        int left = getPaddingLeft() + configuration.getThumbMarginLeft();
        int right = w - getPaddingRight() - configuration.getThumbMarginRight();
        int top = (h - configuration.getOffDrawable().getIntrinsicHeight()) / 2;
        int bottom = (h + configuration.getOffDrawable().getIntrinsicHeight()) / 2;

        backRect.set(left, top, right, bottom);
    }

    private void updateTrackRect() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (w <= 0 || h <= 0) {
            trackRect = null;
            return;
        } else if (null == trackRect)
            trackRect = new Rect();

        // The track is the padded content area, and the thumb slides inside it.
        int left = getPaddingLeft();
        int right = w - getPaddingRight();
        int top = getPaddingTop() ;
        int bottom = h - getPaddingBottom();
        trackRect.set(left, top, right, bottom);
        
        // thumbCenterX is the thumb's left edge at mid-travel, which is the checked/unchecked
        // boundary used on release.
        int offset = (trackRect.right - trackRect.left - configuration.getThumbWidth()) / 2;
        thumbCenterX = (float) (trackRect.left + offset);
    }

    private void applyDrawableBounds() {
        // Both backgrounds share backRect, so the on image fades in exactly over the off one.
        if (null != backRect) {
            configuration.getOnDrawable().setBounds(backRect);
            configuration.getOffDrawable().setBounds(backRect);
        }
        if (null != thumbRect)
            configuration.getThumbDrawable().setBounds(thumbRect);
    }

    private void setDrawableState(Drawable drawable) {
        if (drawable != null) {
            // Copies the view's current drawable state onto the drawable, so state lists such as
            // the thumb can switch images.
            int[] stateSet = getDrawableState();
            drawable.setState(stateSet);
            invalidate();
        }
    }
    
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Fields are assigned only after the superclass constructor returns, so a call made during
        // that constructor finds configuration null.
        if (configuration == null)
            return;
        setDrawableState(configuration.getThumbDrawable());
        setDrawableState(configuration.getOnDrawable());
        setDrawableState(configuration.getOffDrawable());
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
    
    public SwitchButtonConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean isChecked() {
        // Answers from this class's own field, which setCheckedInternal maintains; nothing here
        // sets CompoundButton's own checked flag.
        return checked;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The off background is drawn first, then the on background on top of it at a
        // position-based alpha, and the thumb last so it covers both.
        configuration.getOffDrawable().draw(canvas);
        int alpha = getBackAlpha();
        configuration.getOnDrawable().setAlpha(alpha);
        configuration.getOnDrawable().draw(canvas);

        configuration.getThumbDrawable().draw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles depend on the measured size, so they are rebuilt on every size change,
        // including the first layout.
        layoutBounds();
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        // The off background is kept; only the on background and the thumb are reloaded, given
        // bounds and synced to the current drawable state before the redraw.
        if (configuration != null) {
            configuration.setOnDrawable(ThemeManager.getInstance()
                    .getDrawable(com.torbedor.read.edu.R.drawable.switch_on_bg_new));
            configuration.setThumbDrawable(ThemeManager.getInstance()
                    .getDrawable(com.torbedor.read.edu.R.drawable.md_thumb));
            applyDrawableBounds();
            setDrawableState(configuration.getOnDrawable());
            setDrawableState(configuration.getThumbDrawable());
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false while animating or disabled, so the gesture is not consumed at all.
        if (sliding || !isEnabled())
            return false;
        
        int action = event.getAction();
        
        // The deltas are taken before the switch, against the previous down point, and are only
        // used on release.
        float deltaX = event.getX() - downX;
        float deltaY = event.getY() - downY;
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records where the gesture starts; the pressed state lets the thumb drawable
                // change with the touch.
                requestParentNoIntercept();
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                // Moves the thumb by the distance since the previous event, truncated to whole
                // pixels, and consumes the event without reaching the final invalidate.
                moveThumbBy((int) (curX - lastX));
                lastX = curX;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                // Read before the branch, so the slide target reflects where the drag left the
                // thumb.
                boolean currChecked = getStatusBasedOnPos();
                float time = event.getEventTime() - event.getDownTime();
                // A tap, e.g. a 4 px move under an 8 px slop within the window, goes through
                // performClick, which in CompoundButton calls toggle and so animates to the other
                // side here. Anything else slides to the nearer end, and the callback commits the
                // state.
                if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop && time < clickDuration) {
                    performClick();
                } else {
                    slideToChecked(currChecked);
                }
                break;
        }
        invalidate();

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 设置选中状态，不通知监听器
     * 在布局完成之前没有动画
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * Jumps the thumb straight to the target end without animation, then sets the state without
     * notifying. Before layout only the state changes, and updateThumbRect places the thumb later.
     */
    public void setChecked2(boolean checked){
        Rect thumbRect = this.thumbRect;
        if (null != thumbRect){
            int dx = checked ? trackRect.right - configuration.getThumbWidth() : trackRect.left;
            int delta = dx - thumbRect.left;
            moveThumbBy(delta);
        }
        setCheckedInternal(checked, false);
    }

    /**
     * 设置选中状态
     *
     * @param checked        选中状态
     * @param notifyListener 是否通知 OnCheckedChangeListener
     */
    public void setChecked(boolean checked, boolean notifyListener) {
        // After layout the thumb animates, but the state is committed here at once rather than
        // waiting for the slide to end.
        if (null != thumbRect) {
            slideToChecked(checked);
        }
        setCheckedInternal(checked, notifyListener);
    }

    public void setConfiguration(SwitchButtonConfiguration newConfiguration) {
        if (configuration == null)
            configuration = SwitchButtonConfiguration.getDefault(getContext());
        
        // Only the off background is taken from newConfiguration, falling back to the packaged
        // image; its margins and its on and thumb drawables are not copied.
        configuration.setOffDrawable(newConfiguration.getOffDrawableWithFix());
        configuration.setOnDrawable(ThemeManager.getInstance()
                .getDrawable(com.torbedor.read.edu.R.drawable.switch_on_bg_new));
        configuration.setThumbDrawable(ThemeManager.getInstance()
                .getDrawable(com.torbedor.read.edu.R.drawable.md_thumb));
        // requestLayout only queues a new measure, so layoutBounds recomputes now from the current
        // measured size; setChecked then reapplies the unchanged state, which keeps the listener
        // silent.
        requestLayout();
        layoutBounds();
        setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // A listener can be replaced but never cleared.
        if (null == listener) {
            throw new IllegalArgumentException("onCheckedChangeListener can not be null");
        }
        checkedListener = listener;
    }

    public void slideToChecked(boolean checked) {
        // Ignored while a slide runs; otherwise thumbRect and trackRect from layout must already
        // exist.
        if (sliding)
            return;
        
        int start = thumbRect.left; 
        // The target is the thumb's left edge at the checked or unchecked end, and the end
        // callback derives the final state from where the thumb stops.
        int end = checked ? trackRect.right - configuration.getThumbWidth() : trackRect.left;

        slider.stop();
        slider.start(start, end);
    }

    @Override
    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean anim) {
        if (anim) {
            // The animated path changes checked only when the slide ends, and notifies the
            // listener then; the other path sets it at once without notifying.
            slideToChecked(!checked);
        } else {
            setChecked(!checked);
        }
    }
}
