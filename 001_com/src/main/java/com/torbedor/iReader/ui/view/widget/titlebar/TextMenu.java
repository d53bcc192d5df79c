/*
 * Builds a text title bar menu item. The Builder gathers text, size, color, typeface, four
 * margins, four paddings and an optional listener, fills in defaults at build time and calls the
 * full constructor. Margins and the listener go to Menu, and padding goes to Menu's padding
 * fields. getMenuView then creates a centered TextView lazily from the context given to
 * setContextRef and keeps it in mView for reuse.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public class TextMenu extends Menu<TextView>
{
    public static final int DEFAULT_TEXT_SIZE = 16;
    private CharSequence text;
    private float textSize;
    private ColorStateList textColor;
    private Typeface typeface;

    /**
     * Top and bottom margins and paddings stay zero with this constructor. Unlike the Builder, it
     * supplies no default color, so textColor is used exactly as passed.
     */
    public TextMenu(CharSequence text, float textSize, int leftMargin, int rightMargin, int paddingLeft, int paddingRight, ColorStateList textColor, Typeface typeface, OnMenuItemListener listener)
    {
        super(listener, leftMargin, rightMargin);
        this.mPaddingLeft = paddingLeft;
        this.mPaddingRight = paddingRight;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    public TextMenu(CharSequence text, float textSize, int leftMargin, int topMargin, int rightMargin, int bottomMargin,
                    int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                    ColorStateList textColor, Typeface typeface, OnMenuItemListener listener)
    {
        super(listener, leftMargin, topMargin, rightMargin,bottomMargin);
        this.mPaddingLeft = paddingLeft;
        this.mPaddingRight = paddingRight;
        this.mPaddingTop =paddingTop;
        this.mPaddingBottom = paddingBottom;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    /**
     * Returns null until setContextRef is called. The first view built is cached and returned from
     * then on. A collected context clears the cache and yields null.
     */
    @Override
    public TextView getMenuView()
    {
        if (mContextRef != null)
        {
            Context context = mContextRef.get();
            if (context != null)
            {
                if (mView != null)
                {
                    return mView;
                }
                mView = new TextView(context);
                mView.setGravity(Gravity.CENTER);
                mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                mView.setText(text);
                // Sizes are in sp. Zero or negative, including the Builder's unset value of 0,
                // falls back to DEFAULT_TEXT_SIZE, so 0 gives 16 sp while 14 gives 14 sp.
                if (textSize > 0)
                {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
                else
                {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                }
                mView.setTextColor(textColor);
                if (typeface != null)
                {
                    mView.setTypeface(typeface);
                }
                // Without a listener, no click handler is set on the view.
                if (mOnMenuItemListener != null)
                {
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            mOnMenuItemListener.onMenuItemClick(v);
                        }
                    });
                }
            }
            else
            {
                if (mView != null)
                {
                    mView = null;
                }
            }
        }
        return mView;
    }

    public static class Builder
    {
        private CharSequence text;
        private float textSize;
        private int leftMargin;
        private int topMargin;
        private int rightMargin;
        private int bottomMargin;
        private OnMenuItemListener listener;
        private int paddingTop;
        private int paddingBottom;
        /**
         * Records whether either textColor method was called, so build can tell an explicit color,
         * even a null list, from no color at all.
         */
        private boolean colorSet;
        private Typeface typeface;
        private ColorStateList textColor;
        /**
         * Horizontal padding defaults to Menu.DEFAULT_PADDING (13) through Util.dipToPixel.
         * paddingRight copies that value at construction, so a later paddingLeft call leaves it
         * unchanged. Top and bottom padding default to zero.
         */
        private int paddingLeft = Util.dipToPixel(APP.getAppContext(), Menu.DEFAULT_PADDING);
        private int paddingRight = paddingLeft;

        public Builder leftMargin(int leftMargin)
        {
            this.leftMargin = leftMargin;
            return this;
        }

        public Builder topMargin(int topMargin)
        {
            this.topMargin = topMargin;
            return this;
        }

        public Builder rightMargin(int rightMargin)
        {
            this.rightMargin = rightMargin;
            return this;
        }

        public Builder listener(OnMenuItemListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder paddingLeft(int paddingLeft)
        {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public Builder paddingRight(int paddingRight)
        {
            this.paddingRight = paddingRight;
            return this;
        }


        public Builder paddingTop(int paddingTop)
        {
            this.paddingTop = paddingTop;
            return this;
        }


        public Builder paddingBottom(int paddingBottom)
        {
            this.paddingBottom = paddingBottom;
            return this;
        }

        public Builder text(CharSequence text)
        {
            this.text = text;
            return this;
        }

        /**
         * Wraps a single color int so every view state shows the same color.
         */
        public Builder textColor(int textColor)
        {
            this.textColor = ColorStateList.valueOf(textColor);
            this.colorSet = true;
            return this;
        }

        public Builder textColor(ColorStateList textColor)
        {
            this.textColor = textColor;
            this.colorSet = true;
            return this;
        }

        public Builder bottomMargin(int bottomMargin)
        {
            this.bottomMargin =bottomMargin;
            return this;
        }

        public Builder textSize(float textSize)
        {
            this.textSize = textSize;
            return this;
        }

        public Builder typeface(Typeface typeface)
        {
            this.typeface = typeface;
            return this;
        }


        public TextMenu build()
        {
            // With no color chosen, an opaque dark gray (0xff222222) is used.
            if (!this.colorSet)
            {
                textColor = ColorStateList.valueOf(0xff222222);
            }
            // Passes everything through the full constructor. textSize may still be 0 here; it is
            // replaced with the default only when the view is built.
            return new TextMenu(text, textSize, leftMargin, topMargin, rightMargin,bottomMargin,
                    paddingLeft, paddingTop, paddingRight,paddingBottom, textColor, typeface, listener);
        }
    }
}
