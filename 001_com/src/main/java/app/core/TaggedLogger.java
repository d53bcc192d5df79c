/*
 * Logging sink that takes a tag and a message per call, with errors adding a Throwable.
 */
package app.core;

public interface TaggedLogger {

    void info(String tag, String msg);

    void error(String tag, String msg, Throwable t);

}
