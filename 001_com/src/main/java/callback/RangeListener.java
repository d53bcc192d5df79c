/*
 * Callback pair reporting a value with its min and max, while changing and after change.
 */
package callback;

public interface RangeListener {
   void onSeekChanged(int min, int max, int value);

   void onSeekChanging(int min, int max, int value);
}
