package com.torbedor.iReader.app;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Fixed in-memory feature switches kept in a Bundle, read through typed getters.
 */
public class Switchs {
    private static Bundle switches;

    public static String getString(String key) {
        return switches.getString(key);
    }

    public static boolean getBoolean(String key) {
        return switches.getBoolean(key);
    }

    public static Serializable getSerializable(String key) {
        return switches.getSerializable(key);
    }

    public static int getInt(String key) {
        return switches.getInt(key);
    }

    static {
        switches = new Bundle();
        switches.putBoolean("enable_my_e_book", true);
        switches.putInt("api_version", 750);
    }
}
