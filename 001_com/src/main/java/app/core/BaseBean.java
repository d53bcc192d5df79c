package app.core;

/** The status part of a server reply: the result code (0 is success) and its message. */
public class BaseBean {
    public int code;
    public String msg;
}
