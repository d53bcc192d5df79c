package com.torbedor.iReader.app;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;

/** Typefaces loaded from font files, one per path. */
public class FontCache {

    private static final FontCache INSTANCE = new FontCache();
    private final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static FontCache getInstance() {
        return INSTANCE;
    }

    /** The typeface of the font file, or null when the file is missing or unreadable. */
    public synchronized Typeface getTypeface(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Typeface typeface = cache.get(path);
        if (typeface == null && new File(path).isFile()) {
            try {
                typeface = Typeface.createFromFile(path);
                cache.put(path, typeface);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return typeface;
    }
}
