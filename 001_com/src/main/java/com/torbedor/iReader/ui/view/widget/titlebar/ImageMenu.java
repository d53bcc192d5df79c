/*
 * Builds an image-only title bar menu item. The Builder collects a drawable, margins, horizontal
 * padding, an optional click listener and an optional background resource, and build passes them
 * to the constructor. Margins and the listener go to Menu, while the image settings stay in this
 * class. getMenuView then creates the ImageView lazily from the context given to setContextRef and
 * caches it in mView.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public class ImageMenu extends Menu<ImageView>
{
    private Drawable drawable;
    private int paddingLeft;
    private int paddingRight;
    private int backgroundResource;


    /**
     * Margins are handed to Menu with top and bottom set to zero. Padding is kept in this class's
     * own fields, not in Menu's padding fields.
     */
    public ImageMenu(Drawable drawable, int leftMargin, int rightMargin, int paddingLeft, int paddingRight,
            OnMenuItemListener listener, int backgroundResource)
    {
        super(listener, leftMargin, rightMargin);
        this.drawable = drawable;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.backgroundResource = backgroundResource;
    }

    /**
     * Returns null until setContextRef has been called. Once the view is created it is reused, so
     * later changes to the drawable or padding fields do not reach it. If the context has been
     * collected, the cached view is dropped and null is returned.
     */
    @Override
    public ImageView getMenuView()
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
                mView = new ImageView(context);
                mView.setImageDrawable(drawable);
                // Only horizontal padding is applied; top and bottom are zero.
                mView.setPadding(paddingLeft, 0, paddingRight, 0);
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
                // Zero means no background resource, so the view keeps its default background.
                if (backgroundResource != 0)
                {
                    mView.setBackgroundResource(backgroundResource);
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
        private Drawable drawable;
        private int leftMargin;
        private int rightMargin;
        private OnMenuItemListener listener;
        /**
         * The default is Menu.DEFAULT_PADDING (13) passed through Util.dipToPixel. Field
         * initializers run in order, so paddingRight copies this value, and a later paddingLeft
         * call does not change paddingRight.
         */
        private int paddingLeft = Util.dipToPixel(APP.getAppContext(), Menu.DEFAULT_PADDING);
        private int paddingRight = paddingLeft;
        private int backgroundResource;


        public Builder leftMargin(int leftMargin)
        {
            this.leftMargin = leftMargin;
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

        public Builder drawable(Drawable drawable)
        {
            this.drawable = drawable;
            return this;
        }

        public Builder paddingLeft(int padding)
        {
            this.paddingLeft = padding;
            return this;
        }

        public Builder paddingRight(int paddingRight)
        {
            this.paddingRight = paddingRight;
            return this;
        }

        public Builder backgroundResource(int backgroundResource)
        {
            this.backgroundResource = backgroundResource;
            return this;
        }

        public Builder drawableRes(int drawableRes)
        {
            // mutate gives this menu its own drawable state, so tint or alpha changes do not
            // spread to other drawables loaded from the same resource.
            this.drawable = APP.getResources().getDrawable(drawableRes).mutate();
            return this;

        }

        public ImageMenu build()
        {
            return new ImageMenu(drawable, leftMargin, rightMargin, paddingLeft, paddingRight, listener,backgroundResource);
        }
    }
}
