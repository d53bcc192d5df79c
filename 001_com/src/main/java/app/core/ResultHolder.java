/*
 * Plain container for a status code, a message and a typed value.
 */
package app.core;

public class ResultHolder<T> {
    public int code;
    public String message;
    public T value;
}
