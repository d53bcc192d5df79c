package app.core;

/**
 * Single-method callback that receives a path string.
 */
public interface LoadCallback {

  void onLoad(String path);
}
