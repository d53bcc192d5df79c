package app.core;

/** Plane geometry for the pattern lock. */
public class MathUtil {

    /** The angle in degrees, at the adjacent leg, of a right triangle with these legs. */
    public static double angle(double opposite, double adjacent) {
        return Math.toDegrees(Math.atan(opposite / adjacent));
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /** Whether (x, y) lies within radius of the centre (cx, cy). */
    public static boolean isInCircle(float cx, float cy, float radius, float x, float y) {
        return distance(cx, cy, x, y) < radius;
    }
}
