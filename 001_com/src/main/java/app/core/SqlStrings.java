package app.core;

import android.database.DatabaseUtils;

import java.nio.charset.Charset;

/** Text put into SQL and byte conversions. */
public class SqlStrings {
    public static final Charset CHARSET = Charset.forName("UTF-8");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** str as an SQL string literal, quoted, with its quotes doubled; null gives ''. */
    public static String escape(String str) {
        return DatabaseUtils.sqlEscapeString(str == null ? "" : str);
    }
}
