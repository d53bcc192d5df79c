package app.core;

/** Where the network layer writes its log lines: info and error, each with a tag. */
public interface LogHandler {
    void info(String tag, String message);

    void error(String tag, String message);
}
