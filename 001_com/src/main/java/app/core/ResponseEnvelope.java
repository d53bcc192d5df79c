/*
 * Result holder; code starts at -1 and message empty until set.
 */
package app.core;

/**
 * 带返回码和消息的结果。
 */
public class ResponseEnvelope<T> {

    public int code = -1;

    public String message = "";

    public T value;

}
