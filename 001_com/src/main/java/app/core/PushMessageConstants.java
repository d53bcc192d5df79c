package app.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Push socket message constants: the text charset and the tag of messages meant for every client. */
public final class PushMessageConstants {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final String DEFAULT_TAG = "default";
}
