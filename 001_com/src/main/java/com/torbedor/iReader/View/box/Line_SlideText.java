/*
 * Shows a row with a left title and an optional right value. Clicking the row calls the slide
 * listener's onSlideClick. init inflates the layout and takes the first and second children as the
 * two labels. bind and bindSubject set the background, click handler and left padding, then the
 * texts. Rows with a right value get a fixed 72 dp height, and rows without one get the caller's
 * height. setPadding(int) only stores the padding, which the next bind applies.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class Line_SlideText extends ABSPluginView {

    public ListenerSlideText slideListener;

    private TextView leftText, rightText;
    private int mPadding;

    public Line_SlideText(Context context) {
        this(context, null);
    }

    public Line_SlideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes nothing while the view has no layout params; the params are cast to
     * MarginLayoutParams.
     */
    private void maxHeight() {
        if (getLayoutParams() != null) {
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            params.height = Util.dipToPixel(getContext(), 72);
            setLayoutParams(params);
        }
    }

    private void setHeight(int height) {
        if (getLayoutParams() != null) {
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            params.height = height;
            setLayoutParams(params);
        }

    }

    /**
     * The row's click handler is attached here, so clicks do nothing until bind or bindSubject has
     * run.
     */
    private void setBackground() {
        if (mBackgroundId != 0)
            setBackgroundResource(mBackgroundId);
        setOnClickListener(onClickListener);
    }

    /**
     * A padding of 0 leaves the title's padding as it was, and top, right and bottom padding are
     * reset to 0.
     */
    private void setPadding() {
        if (mPadding != 0) {
            leftText.setPadding(mPadding, 0, 0, 0);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (slideListener != null)
                slideListener.onSlideClick(Line_SlideText.this);
        }
    };

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        LayoutInflater.from(context).inflate(R.layout.plugin_view_slide_text, this, true);

        super.init(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Only the value color (index 3) is read here; the subject color comes from the base
        // class's init.
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o2);

        if (a.hasValue(3))
            mValueColor = a.getColor(3, 0);

        // Depends on the layout order: child 0 is the title and child 1 is the value.
        leftText = (TextView) getChildAt(0);
        rightText = (TextView) getChildAt(1);

        if (mSubjectColor != 0)
            leftText.setTextColor(mSubjectColor);

        if (mValueColor != 0)
            rightText.setTextColor(mValueColor);

        a.recycle();
    }

    public void bind(String left, String right, int height) {

        setBackground();
        setPadding();

        leftText.setText(left);
        rightText.setText(right);

        // An empty right text hides the value label and uses the given height; otherwise the
        // height is fixed at 72 dp whatever was passed.
        if (TextUtils.isEmpty(right)) {
            setHeight(height);
            rightText.setVisibility(View.GONE);
        } else {
            maxHeight();
            rightText.setVisibility(View.VISIBLE);
        }
    }

    public void bindSubject(String left) {

        setBackground();
        setPadding();

        leftText.setText(left);
        rightText.setVisibility(View.GONE);
    }

    public void bindWithDefaultHeight(String left, String right) {
        // Uses the about_item_height dimension as the height for rows without a right value.
        bind(left, right, getResources().getDimensionPixelSize(R.dimen.about_item_height));
    }

    @Override
    public void setBackgroundResource(int mBackgroundId) {
        super.setBackgroundResource(mBackgroundId);
    }

    public void setBoxTitleGravity(int gravity) {
        leftText.setGravity(gravity);
    }

    /**
     * Loads the bitmap through VolleyLoader and sizes it to the bitmap's own pixels. An id of 0
     * keeps the current drawable.
     */
    public void setIcon(int resId) {

        if (resId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), resId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            leftText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setIconPadding(int padding) {
        leftText.setCompoundDrawablePadding(padding);
    }

    public void setLeftIcon(int resId) {

        if (resId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), resId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            leftText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setListenerSlideText(ListenerSlideText slideText) {
        slideListener = slideText;
    }

    /**
     * 设置标题的左间距
     */
    public void setPadding(int mPadding) {
        // Stored only; the private setPadding() applies it to the title on the next bind or
        // bindSubject.
        this.mPadding = mPadding;

    }

    public void setRightIcon(int resId) {

    }

    @Override
    public void setSubjectColor(int mSubjectColor) {
        super.setSubjectColor(mSubjectColor);
        if (this.mSubjectColor != 0 && leftText != null)
            leftText.setTextColor(this.mSubjectColor);
    }

    public void setValuePadding(int padding) {
        // Does nothing while the value label is hidden, for example after bind with empty right
        // text.
        if (rightText.getVisibility() == View.VISIBLE)
            rightText.setPadding(padding, 0, padding, 0);
    }

}
