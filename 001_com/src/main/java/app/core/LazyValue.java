/*
 * Creates the value on the first get, under a lock; volatile publishes it to other threads, and a
 * null result is retried on the next get.
 */
package app.core;

public abstract class LazyValue<T extends Object> {
  public volatile T value;

  public final T get(Object ... args) {
    if (value == null) {
      synchronized (this) {
        if (value == null) value = create(args);
      }
    }
    return value;
  }

  public abstract T create(Object ...args);
}
