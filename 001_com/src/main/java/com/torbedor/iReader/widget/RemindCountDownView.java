/*
 * Shows a seconds value as a MM:SS countdown built from digit images instead of text. setText
 * splits the seconds into minute and second digits, looks up a drawable for each, and invalidates.
 * onDraw places the five images (four digits and the divider) in equal-width slots from left to
 * right. Nothing is drawn before the first setText.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbedor.read.edu.R;

public class RemindCountDownView extends View {
    private Drawable minuteTens;
    private Drawable minuteUnits;
    private Drawable divider;
    private Drawable secondTens;
    private Drawable secondUnits;

    public RemindCountDownView(Context context) {
        super(context);
    }

    public RemindCountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RemindCountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Digits 1 to 9 get their own image; any other value, including negatives or values above 9,
     * falls back to the zero image.
     */
    private Drawable getDigitDrawable(int digit) {
        int drawableId = R.drawable.icon_number_0;
        switch (digit) {
            case 1:
                drawableId = R.drawable.icon_number_1;
                break;
            case 2:
                drawableId = R.drawable.icon_number_2;
                break;
            case 3:
                drawableId = R.drawable.icon_number_3;
                break;
            case 4:
                drawableId = R.drawable.icon_number_4;
                break;
            case 5:
                drawableId = R.drawable.icon_number_5;
                break;
            case 6:
                drawableId = R.drawable.icon_number_6;
                break;
            case 7:
                drawableId = R.drawable.icon_number_7;
                break;
            case 8:
                drawableId = R.drawable.icon_number_8;
                break;
            case 9:
                drawableId = R.drawable.icon_number_9;
                break;
            default:
                break;
        }
        return getResources().getDrawable(drawableId);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // setText assigns all five drawables together, so checking one is enough to know they are
        // all set.
        if (minuteTens == null) {
            return;
        }
        // Integer division can leave a few pixels unused at the right; e.g. a width of 103 gives
        // 20px slots ending at 100.
        int singleWidth = getWidth() / 5;
        minuteTens.setBounds(0, 0, singleWidth, getHeight());
        minuteTens.draw(canvas);

        minuteUnits.setBounds(singleWidth * 1, 0, singleWidth * 2, getHeight());
        minuteUnits.draw(canvas);

        divider.setBounds(singleWidth * 2, 0, singleWidth * 3, getHeight());
        divider.draw(canvas);

        secondTens.setBounds(singleWidth * 3, 0, singleWidth * 4, getHeight());
        secondTens.draw(canvas);

        secondUnits.setBounds(singleWidth * 4, 0, singleWidth * 5, getHeight());
        secondUnits.draw(canvas);

    }

    public void setText(int second) {
        // e.g. 125 seconds gives minute 2 and secondNut 5, drawn as 0 2 : 0 5.
        int minute = second / 60;
        int secondNut= second % 60;

        minuteTens = getDigitDrawable(minute / 10);
        minuteUnits = getDigitDrawable(minute % 10);

        divider = getResources().getDrawable(R.drawable.icon_number_divide);

        secondTens = getDigitDrawable(secondNut / 10);
        secondUnits = getDigitDrawable(secondNut % 10);
        // Uses invalidate rather than postInvalidate, so this needs to be called on the UI thread.
        invalidate();
    }
}
