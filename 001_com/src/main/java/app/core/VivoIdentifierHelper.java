/*
 * Static wrappers over the repackaged identifier class named search. Each method calls
 * search.q(context), or search.h(context) for the host app id and key. If that call returns null,
 * the method returns null, or false for the two boolean checks. Otherwise it returns the result of
 * one call on the returned object. The class keeps no state, so every method does its own lookup.
 */
package app.core;

import android.content.Context;

import org.repackage.com.vivo.identifier.search;

import java.util.List;

public class VivoIdentifierHelper {

    /**
     * Returns null, not an empty list, when the lookup gives no instance. Otherwise it returns the
     * instance's result for the given list unchanged.
     */
    public static List getIdentifiers(Context context, List<String> list) {
        // Each call looks the instance up again; nothing is held between calls in this class.
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.p(list);
    }

    /**
     * A null result can come from the lookup failing or from the instance itself, and callers
     * cannot tell which. This holds for every String getter below.
     */
    public static String getOaid(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.y();
    }

    public static String getVaid(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.C();
    }

    public static String getAaid(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.u();
    }

    public static String getUdid(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.G();
    }

    public static String getSerial(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.J();
    }

    public static String getRegion(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.L();
    }

    public static String getPackageVersion(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.n();
    }

    public static String getUserId(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.N();
    }

    /**
     * Uses search.h instead of search.q, as getHostAppKey does too, so the null check applies to a
     * different lookup.
     */
    public static String getHostAppId(Context context) {
        search identifierService = search.h(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.P();
    }

    public static String getHostAppKey(Context context) {
        search identifierService = search.h(context);
        if (identifierService == null) {
            return null;
        }
        return identifierService.R();
    }

    /**
     * Returns false when the lookup gives no instance. Otherwise the instance decides for the
     * given list.
     */
    public static boolean isSupported(Context context, List<String> list) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return false;
        }
        return identifierService.l(list);
    }

    /**
     * The instance only serves as a null check here. Once it exists, the result comes from the
     * static search.k(), not from the instance.
     */
    public static boolean isAvailable(Context context) {
        search identifierService = search.q(context);
        if (identifierService == null) {
            return false;
        }
        return search.k();
    }
}
