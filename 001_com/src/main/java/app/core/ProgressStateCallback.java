/*
 * Callback told of an integer state; constants 1 and 2 are defined.
 */
package app.core;

public interface ProgressStateCallback {
  int STATE_FIRST = 1;
  int STATE_SECOND = 2;

  void onState(int state);
}
