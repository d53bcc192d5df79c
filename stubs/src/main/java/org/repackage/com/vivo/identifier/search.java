// Stand-in for the vivo identifier SDK (org.repackage.com.vivo.identifier, a shrunk class name): reads the vivo id provider, present only on vivo systems.
package org.repackage.com.vivo.identifier;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class search {
    private static final String AUTHORITY = "com.vivo.vms.IdProvider";
    private static volatile boolean supported;
    private final Context context;

    private search(Context context) {
        this.context = context.getApplicationContext();
    }

    /** An instance when the vivo id provider exists on this system, otherwise null. */
    public static search q(Context context) {
        supported = context != null && context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
        return supported ? new search(context) : null;
    }

    /** Same as q, for the host app id and key. */
    public static search h(Context context) {
        return q(context);
    }

    public static boolean k() {
        return supported;
    }

    private String query(String code) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/IdentifierId/" + code), null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex("value");
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String y() {
        return query("OAID");
    }

    public String C() {
        return query("VAID_" + context.getPackageName());
    }

    public String u() {
        return query("AAID_" + context.getPackageName());
    }

    public String G() {
        return query("UDID");
    }

    public String J() {
        return query("SERIAL");
    }

    public String L() {
        return query("REGION");
    }

    public String n() {
        return query("VERSION");
    }

    public String N() {
        return query("USERID");
    }

    public String P() {
        return query("HOSTAPPID");
    }

    public String R() {
        return query("HOSTAPPKEY");
    }

    /** The values of the given id codes, in order (null where the provider has none). */
    public List p(List<String> codes) {
        List<String> values = new ArrayList<>();
        if (codes != null) {
            for (String code : codes) {
                values.add(query(code));
            }
        }
        return values;
    }

    /** True when the provider answers every given id code. */
    public boolean l(List<String> codes) {
        if (codes == null) {
            return false;
        }
        for (String code : codes) {
            if (query(code) == null) {
                return false;
            }
        }
        return true;
    }
}
