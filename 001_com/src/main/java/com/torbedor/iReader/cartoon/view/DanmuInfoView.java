/*
 * Draws a danmu button by hand. In the active state it paints one centred character and, near the
 * top right, a small shadowed count. In the inactive state it swaps to another background and
 * draws no text. setCount formats and stores the count, setActive swaps the background and
 * redraws, and setPressed dims both paints and the background while the view is pressed.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DanmuInfoView extends View {
    /**
     * One dip in pixels, computed once from the app context when the class loads. It is used as
     * the gap above the count.
     */
    private static final int dipOffset = Util.dipToPixel(APP.getAppContext(),1);

    private boolean active;
    private String countText;
    private Paint countPaint;
    private Paint textPaint;
    private int textY;
    private int textBaseline;
    private String text;

    public DanmuInfoView(Context context) {
        this(context, null);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmuInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        countPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        countPaint.setTextSize(Util.dipToPixel(context, 9));
        textPaint.setTextSize(Util.dipToPixel(context, 13));
        countPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        countPaint.setShadowLayer(1f, 1.5f, 1.5f, Color.parseColor("#D39B9B9B"));
        text = "弹";
        setActive(true);
    }



    /**
     * Zero or negative gives an empty string, so no count is drawn; 150 becomes "99+" and 42
     * becomes "42". While inactive, the text is only stored; it appears later because setActive
     * invalidates.
     */
    public void setCount(int count) {
        if (count <= 0) {
            countText = "";
        } else if (count > 99) {
            countText = "99+";
        } else {
            countText = String.valueOf(count);
        }

        if(!active){
            return;
        }
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        if(active){
            setBackgroundResource(R.drawable.icon_danmu_bg);
        }else{
            setBackgroundResource(R.drawable.icon_publish_danmu);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(active){
            // Centres the text vertically. With height 40, top -12 and bottom 3, the baseline is
            // 20 - (-9 / 2) = 24.5, truncated to 24.
            textY = (int) (getHeight() / 2 - (textPaint.getFontMetrics().bottom + textPaint.getFontMetrics().top) / 2);
            // Puts the count's baseline one dip plus one full font height below the top, so the
            // count hugs the top edge.
            textBaseline = dipOffset + (int) (countPaint.getFontMetrics().bottom - countPaint.getFontMetrics().top);
            if(!TextUtils.isEmpty(countText)){
                // The count is centre-aligned at two thirds of the width, which shifts it to the
                // right of the main character.
                canvas.drawText(countText, getWidth() * 2 / 3, textBaseline, countPaint);
            }
            if(!TextUtils.isEmpty(text)){
                canvas.drawText(text, getWidth() / 2, textY, textPaint);
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed state uses alpha 240 instead of 255. mutate() gives this view its own drawable
        // state, so other users of the same background resource do not fade.
        countPaint.setAlpha(pressed ? 240 : 255);
        textPaint.setAlpha(pressed ? 240 : 255);
        if (getBackground() != null) {
            getBackground().mutate().setAlpha(pressed ? 240 : 255);
        }
    }
}
