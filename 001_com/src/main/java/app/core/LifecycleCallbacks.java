package app.core;

/**
 * Lifecycle hook contract in which only the start hook returns a result.
 */
public interface LifecycleCallbacks {

  void onPause2();

  void onResume2();

  boolean onStart2();

  void onStop2();
}
