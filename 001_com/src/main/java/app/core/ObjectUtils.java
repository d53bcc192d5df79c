/*
 * Null-safe equality check, where two nulls match, plus a shared NULL marker instance.
 */
package app.core;

public class ObjectUtils {
    public static final Null NULL = new Null();

   public static boolean equal(Object a, Object b){
        return a == b || (a != null && a.equals(b));
    }
    public static class Null{}
}
