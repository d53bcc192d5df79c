/*
 * A row of four tappable style icons with a selection icon drawn over the chosen one, tinted by a
 * night-mode colour filter when night mode was on at construction. onLayout spreads the icons
 * evenly inside the padding; onTouchEvent records which icon a press began on and, on release over
 * that same icon, selects it and notifies the TabClickListener. moveToNext and moveToPrevious
 * cycle the selection and always notify, while setSelectedIndex changes it silently. onDraw
 * recopies the selected icon's bounds and the night filter onto the selection icon before every
 * paint.
 */
package com.torbedor.iReader.Platform.Share;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class ShareTabView extends View {

    private int selectedIndex;
    /**
     * Icon square size, converted from 27 dp once.
     */
    private int tabSize;
    /**
     * Icon under the current press, or null; cleared on release or cancel.
     */
    private Drawable pressedDrawable;
    private Drawable selectedDrawable;
    private Paint overlayPaint;
    /**
     * Read once in initTabs, so a later night-mode switch does not retint this view.
     */
    private boolean nightMode;

    private static final int FIRST_TAB = 0;
    private static final int SECOND_TAB = 1;
    private static final int THIRD_TAB = 2;
    private static final int FOURTH_TAB = 3;

    private List<Drawable> tabDrawables;
    private TabClickListener tabClickListener;

    public interface TabClickListener {

        void onTabClick(int index);

    }

    public ShareTabView(Context context) {
        super(context);
        initTabs();
    }

    public ShareTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabs();
    }

    public ShareTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabs();
    }

    @TargetApi(21)
    public ShareTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTabs();
    }

    private void updateSelectedDrawable(int index) {
        // The modulo 4 matches the four icons built in initTabs.
        Drawable tabDrawable = tabDrawables.get(index % 4);
        selectedDrawable.setBounds(tabDrawable.getBounds());
        ColorMatrixColorFilter colorFilter = Util.getNightModeColorFilter();
        if (nightMode) {
            selectedDrawable.setColorFilter(colorFilter);
        } else {
            selectedDrawable.setColorFilter(null);
        }
    }

    private void handleTouchUp(MotionEvent event) {
        // A tap counts only if the release lands inside the icon the press began on; a press
        // starting outside every icon leaves pressedDrawable null and is ignored.
        if (pressedDrawable != null && pressedDrawable.getBounds().contains((int) event.getX(), (int) event.getY())) {
            // With no listener attached, taps never change the selection.
            if (tabClickListener != null) {
                int index = tabDrawables.indexOf(pressedDrawable);
                // Tapping the already-selected icon does nothing, so the listener fires only on a
                // change.
                if (selectedIndex != index) {
                    selectedIndex = index;
                    tabClickListener.onTabClick(selectedIndex);
                    if (selectedIndex < tabDrawables.size()) {
                        Drawable drawable = tabDrawables.get(selectedIndex);
                        Rect rect = drawable.getBounds();
                        selectedDrawable.setBounds(rect);
                    }
                    invalidate();
                }
            }
        }
    }

    private void initTabs() {
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        tabDrawables = new ArrayList<>();
        // List order is tab order: tab 0 is the style3 icon, then style2, style1 and style4.
        Drawable firstDrawable = getResources().getDrawable(R.drawable.icon_share_style3);
        Drawable secondDrawable = getResources().getDrawable(R.drawable.icon_share_style2);
        Drawable thirdDrawable = getResources().getDrawable(R.drawable.icon_share_style1);
        Drawable fourthDrawable = getResources().getDrawable(R.drawable.icon_share_style4);

        tabDrawables.add(firstDrawable);
        tabDrawables.add(secondDrawable);
        tabDrawables.add(thirdDrawable);
        tabDrawables.add(fourthDrawable);

        selectedDrawable = getResources().getDrawable(R.drawable.icon_share_style_selected);

        // Every icon gets the same night filter, or has any filter cleared in day mode.
        ColorMatrixColorFilter colorFilter = Util.getNightModeColorFilter();
        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawable = tabDrawables.get(i);
            if (nightMode) {
                drawable.setColorFilter(colorFilter);
            } else {
                drawable.setColorFilter(null);
            }
        }
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#99000000"));
        selectedIndex = 0;

        tabSize = Util.dipToPixel(getContext(), 27);
    }

    private void setTouchDownRect(MotionEvent event) {
        if (tabDrawables != null && tabDrawables.size() != 0) {
            for (int i = 0; i < tabDrawables.size(); i++) {
                Drawable drawable = tabDrawables.get(i);
                // The first icon whose bounds contain the touch point is taken.
                if (drawable.getBounds().contains((int) event.getX(), (int) event.getY())) {
                    pressedDrawable = drawable;
                    break;
                }
            }
        }
    }

    public void setSelectedIndex(int index) {
        // Reduced modulo 4 with no listener call; for example 6 selects index 2.
        selectedIndex = index % 4;
        if (selectedIndex < tabDrawables.size()) {
            Drawable drawable = tabDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            selectedDrawable.setBounds(rect);
        }
        invalidate();
    }

    public void moveToPrevious() {
        selectedIndex--;
        if (selectedIndex < 0) {
            // Wraps from index 0 to the last index, 3.
            selectedIndex = tabDrawables.size() - 1;
        }
        if (selectedIndex < tabDrawables.size()) {
            Drawable drawable = tabDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            selectedDrawable.setBounds(rect);
        }
        TabClickListener listener = tabClickListener;
        if (listener != null) {
            // Notifies on every step, while a tap notifies only when the selection changes.
            listener.onTabClick(selectedIndex);
        }
        invalidate();
    }

    public void moveToNext() {
        selectedIndex++;
        // Wraps from the last index back to 0.
        if (selectedIndex > (tabDrawables.size() - 1)) {
            selectedIndex = 0;
        }
        if (selectedIndex < tabDrawables.size()) {
            Drawable drawable = tabDrawables.get(selectedIndex);
            Rect rect = drawable.getBounds();
            selectedDrawable.setBounds(rect);
        }
        TabClickListener listener = tabClickListener;
        if (listener != null) {
            listener.onTabClick(selectedIndex);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Refreshing here keeps the selection icon's bounds and tint in step even when a setter
        // ran before layout.
        updateSelectedDrawable(selectedIndex);
        for (int i = 0; i < tabDrawables.size(); i++) {
            Drawable drawable = tabDrawables.get(i);
            drawable.draw(canvas);
            if (i == selectedIndex) {
                // Drawn right after its tab, so it covers that icon but not the ones painted
                // later.
                selectedDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int count = tabDrawables.size();
        // Integer division drops leftover width; for 400 px with no padding and 81 px icons,
        // tabWidth is 100 and icons start at x 9, 109, 209 and 309.
        int tabWidth = width / count;
        // Centres the icons vertically within the padded height.
        int inTop = (height - tabSize) / 2 + getPaddingTop();
        int inBottom = inTop + tabSize;
        int inLeft = 0;
        for (int i = 0; i < count; i++) {
            Drawable drawable = tabDrawables.get(i);
            // A zero inLeft marks the first icon, which is centred in its slot; each later icon
            // moves one slot to the right.
            if (inLeft == 0) {
                inLeft = (tabWidth - tabSize) / 2 + getPaddingLeft();
            } else {
                inLeft += tabWidth;
            }

            drawable.setBounds(inLeft, inTop, inLeft + tabSize, inBottom);
            if (selectedIndex == i) {
                selectedDrawable.setBounds(drawable.getBounds());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean release = false;
        // Pressed state follows the finger: set on down, kept while the finger stays over the
        // pressed icon, cleared on up or cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setTouchDownRect(event);
                setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                release = true;
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                handleTouchUp(event);
                release = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedDrawable != null && pressedDrawable.getBounds().contains((int) event.getX(), (int) event.getY())) {
                    setPressed(true);
                } else {
                    setPressed(false);
                }
                break;
        }
        if (pressedDrawable != null) {
            pressedDrawable.invalidateSelf();
        }
        // pressedDrawable is cleared only on up or cancel, after the invalidateSelf call above.
        if (release) {
            pressedDrawable = null;
        }
        // Consumes every touch event, so the later move, up and cancel events keep arriving here.
        return true;
    }

    public void setOnTabClickListener(TabClickListener clickListener) {
        this.tabClickListener = clickListener;
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Accepts the tab icons; any other drawable, the selection icon included, goes to the
        // superclass check.
        if (tabDrawables.size() > 0) {
            for (Drawable drawable : tabDrawables) {
                if (drawable == who) {
                    return true;
                }
            }
        }
        return super.verifyDrawable(who);
    }
}
