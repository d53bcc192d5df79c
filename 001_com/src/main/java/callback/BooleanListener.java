/*
 * Single-method callback that passes one boolean flag to setInvalidateBlocked.
 */
package callback;

public interface BooleanListener {
   void setInvalidateBlocked(boolean enabled);
}
