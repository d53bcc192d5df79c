/*
 * Has one abstract method, so callers can pass a lambda that takes the boolean.
 */
package app.core;

/* 有bool值的结果回调 */
public interface WebViewScrollCallback {
    public void onResult(boolean result);
}
