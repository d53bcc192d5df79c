/*
 * Draws a row of four small dots centred horizontally, with a highlight dot laid over the selected
 * one. onLayout places the dots and copies the selected dot's bounds onto the highlight; the move
 * and set methods change the index and recopy those bounds, so they only show on screen once a
 * layout pass has given the dots real bounds.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class SharePointTabView extends View {

    private List<Drawable> pointDrawables;
    private int selectedIndex;
    private int pointCount;
    private int pointSize;
    private int pointSpacing;
    private Drawable highlightDrawable;
    private Drawable placeholderDrawable;
    /**
     * Both pointCount and the four drawables built in initPoints follow this count; onLayout
     * indexes the list up to pointCount.
     */
    public static final int POINT_COUNT = 4;


    public SharePointTabView(Context context) {
        super(context);
        initPoints();
    }

    public SharePointTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPoints();
    }

    public SharePointTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPoints();
    }

    @TargetApi(21)
    public SharePointTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPoints();
    }

    private void initPoints() {
        pointCount = POINT_COUNT;
        // Dot size and gap are converted from dp once, at construction.
        pointSize = Util.dipToPixel(getContext(), 4);
        pointSpacing = Util.dipToPixel(getContext(), 6);
        selectedIndex = 0;
        // The highlight starts with empty bounds and stays invisible until onLayout or a selection
        // call gives it a dot's bounds.
        highlightDrawable = getResources().getDrawable(R.drawable.shape_tab_view_point_high);
        pointDrawables = new ArrayList<>();
        // Each dot gets its own drawable instance because each holds its own bounds.
        Drawable drawable1 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable2 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable3 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        Drawable drawable4 = getResources().getDrawable(R.drawable.shape_tab_view_point);
        pointDrawables.add(drawable1);
        pointDrawables.add(drawable2);
        pointDrawables.add(drawable3);
        pointDrawables.add(drawable4);
    }

    public void moveToPrevious() {
        // Wraps from the first dot to the last: from 0 the index becomes 3.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = pointCount - 1;
        }
        // An index at or past the list size leaves the highlight where it was.
        if (selectedIndex < pointDrawables.size()) {
            Drawable drawable = pointDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            highlightDrawable.setBounds(rect);
        }
        invalidate();
    }

    public void setSelectedIndex(int index) {
        // Unlike the move methods, this stores the index without wrapping.
        selectedIndex = index;
        if (selectedIndex < pointDrawables.size()) {
            Drawable drawable = pointDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            highlightDrawable.setBounds(rect);
        }
        invalidate();
    }

    public void moveToNext() {
        selectedIndex++;
        if (selectedIndex >= pointCount) {
            selectedIndex = 0;
        }
        if (selectedIndex < pointDrawables.size()) {
            Drawable drawable = pointDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            highlightDrawable.setBounds(rect);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pointDrawables.size(); i++) {
            Drawable drawable = pointDrawables.get(i);
            drawable.draw(canvas);
        }

        // Drawn last so it covers the selected dot.
        highlightDrawable.draw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        // Centres the row: for a 100 px wide view with 4 px dots and 6 px gaps, (100 - 16 - 18) /
        // 2 = 33, giving dots at x 33, 43, 53 and 63.
        int startLeft = (width - pointSize * pointCount - pointSpacing * (pointCount - 1)) / 2;
        for (int i = 0; i < pointCount; i++) {
            Drawable drawable = pointDrawables.get(i);
            // Dots sit at the top of the view, with padding and height not taken into account.
            drawable.setBounds(startLeft, 0, startLeft + pointSize, pointSize);
            startLeft = startLeft + pointSize + pointSpacing;
            if (selectedIndex == i) {
                highlightDrawable.setBounds(drawable.getBounds());
            }
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Accepts the dot drawables; any other drawable goes to the superclass check.
        if (pointDrawables.size() > 0) {
            for (Drawable drawable : pointDrawables) {
                if (drawable == who) {
                    return true;
                }
            }
        }
        return super.verifyDrawable(who);
    }
}
