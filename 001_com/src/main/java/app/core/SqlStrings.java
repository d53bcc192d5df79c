package app.core;

import android.database.DatabaseUtils;

/** Text put into SQL and byte conversions. */
public class SqlStrings {
    public static final String CHARSET = "UTF-8";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** str as an SQL string literal, quoted, with its quotes doubled; null gives ''. */
    public static String escape(String str) {
        return DatabaseUtils.sqlEscapeString(str == null ? "" : str);
    }
}
