package app.core;

import android.view.animation.Interpolator;

/**
 * 自定义缓动插值器
 *
 * <p>使用分段多项式实现的自定义缓动动画效果。
 *
 * @see Interpolator
 */
public final class CustomEaseInterpolator implements Interpolator {
    /**
     * 计算插值
     *
     * @param x 输入值（0-1）
     * @return 插值结果
     */
    @Override
    public final float getInterpolation(float x) {
        // Starts at 0.15, reaches about 1.0 at x=0.667 where the two pieces meet, and falls back
        // to 0 at x=1.
        if (x <= 0.667) {
            return -3.237F * x * x * x + 3.039F * x * x + x * 0.687F + 0.15F;
        } else {
            return -7.897F * x * x + x * 10.162F - 2.265F;
        }
    }
}
