// Stand-in for the JuDian SDK's device-id helper (not served by any registry).
package com.drarovex.auth;

import java.util.UUID;

/** Distinct device ids for the JuDian services: a new random id each call (callers keep the first). */
public final class JD {

    private JD() {
    }

    public static String genDistinctId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
