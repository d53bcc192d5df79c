package app.core;

/**
 * The viscous-fluid curve of android.widget.Scroller: slow start, fast middle, soft stop; 0..1 onto 0..1.
 */
public class ScrollInterpolation {

    private static final float VISCOUS_FLUID_SCALE = 8.0f;
    private static final float VISCOUS_FLUID_NORMALIZE = 1.0f / fluid(1.0f);

    private static float fluid(float x) {
        x *= VISCOUS_FLUID_SCALE;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787944117f; // 1/e == exp(-1)
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        return x;
    }

    public static float viscousFluid(float x) {
        return fluid(x) * VISCOUS_FLUID_NORMALIZE;
    }
}
