package app.util;

/**
 * Both methods always throw; they must not be called.
 */
public final class HiddenFunctions {

    /**
     * The argument is never read, so null and non-null calls behave the same.
     */
    public static final void denyFirst(Object any) {
        throw new UnsupportedOperationException("This function can only be used privately");
    }

    public static final void denySecond(Object any) {
        throw new UnsupportedOperationException("This function can only be used privately");
    }
}
