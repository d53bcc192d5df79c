/*
 * Animates two circles that slide in mirror image across a small strip, swapping which one is on
 * top at each bounce. Each draw posts frameRunnable after frameDelayMs. The runnable advances the
 * position by the time since that draw, reflects it off the ends and invalidates, which triggers
 * the next draw, so the motion continues only while the drawable keeps being drawn.
 */
package com.torbedor.iReader.cloud3.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class LoadingDrawable extends Drawable {

    private Paint paint;
    private float speed; // 滚动速度 像素/毫秒
    private float circleX;
    private float rightX;
    private float radius;
    private float centerY;
    private boolean leftToRight = true;
    private long lastFrameTime; //上一帧的绘制时间
    private long frameDelayMs = 20; // 帧间隔时间
    private Handler handler;
    private float totalWidth;
    private float height;

    private int colorStart = Color.parseColor("#eab16e");
    private int colorEnd = Color.parseColor("#eb746e");

    public LoadingDrawable() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        totalWidth = Util.dipToPixel2(APP.getAppContext(), 40);
        height = Util.dipToPixel2(APP.getAppContext(), 9);
        setBounds(0, 0, (int) totalWidth, (int) height);

        radius = height / 2;
        // The centre travels totalWidth - height between the edges, covered twice per 1000 ms;
        // e.g. 40 px by 9 px gives 31 * 2 / 1000 = 0.062 px/ms, about 1.24 px per 20 ms frame.
        speed = (totalWidth - height) * 2 / 1000.0f;
        circleX = radius;
        rightX = totalWidth - radius;
        centerY = radius;
        handler = new Handler();
    }

    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            long dt = SystemClock.elapsedRealtime() - lastFrameTime;
            LOG.I("LoadingDrawable", "dt:" + dt);
            circleX += speed * dt;

            // 触边反射

            if (circleX <= radius) {

                leftToRight = true;
                speed = -speed;
                float tempDistance = radius - circleX;
                circleX = radius + tempDistance;

            } else if (circleX >= totalWidth - radius) {

                // Overshoot is folded back; e.g. with width 40 and radius 4.5 the limit is 35.5,
                // so a step to 36 becomes 35 and speed turns negative.
                leftToRight = false;
                speed = -speed;
                float tempDistance = circleX - (totalWidth - radius);
                circleX = (totalWidth - radius) - tempDistance;

            }

            // The second circle mirrors the first about the strip's centre.
            rightX = (totalWidth - circleX);

            invalidateSelf();
        }
    };

    @Override
    public void draw(Canvas canvas) {

        // The circle drawn second lands on top, so the direction decides which colour overlaps.
        if (leftToRight) {
            paint.setColor(colorStart);
            canvas.drawCircle(circleX, centerY, radius, paint);
            paint.setColor(colorEnd);
            canvas.drawCircle(rightX, centerY, radius, paint);
        } else {
            paint.setColor(colorEnd);
            canvas.drawCircle(rightX, centerY, radius, paint);
            paint.setColor(colorStart);
            canvas.drawCircle(circleX, centerY, radius, paint);
        }

        lastFrameTime = SystemClock.elapsedRealtime();
        // Removing first keeps at most one frame pending when draw runs repeatedly.
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable, frameDelayMs);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
