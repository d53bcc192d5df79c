/*
 * Mutable retry and badge state keyed by a string. Equality and hash use only key. mState is -1
 * when idle, 0 after markFirst and 1 for success, and point holds a count.
 */
package app.core;

public class RetryState {
   public static final String STATUS_FIRST = "0";
   public static final String STATUS_SECOND = "2";
   public int point = 0;
   public String key = "";
   public int retryCount = 0;
   public int mState = -1;

   @Override
   public boolean equals(Object o) {
      if (o == null) {
         return false;
      } else {
         String otherKey = ((RetryState)o).key;
         return this.key.equals(otherKey);
      }
   }

   @Override
   public int hashCode() {
      return this.key == null ? 0 : this.key.hashCode();
   }

   public boolean isActive() {
      return this.mState != -1;
   }

   public boolean isSuccess() {
      return this.mState == 1;
   }

   public void markFirst() {
      this.mState = 0;
   }

   /**
    * Clears point and state but keeps key and retryCount, so a reset entry still matches the same
    * key.
    */
   public void reset() {
      this.point = 0;
      this.mState = -1;
   }

   /** A red point with a number (count) rather than a plain dot. */
   public boolean showsCount() {
      return this.point > 0;
   }

   public void setIdle() {
      this.mState = -1;
   }
}
