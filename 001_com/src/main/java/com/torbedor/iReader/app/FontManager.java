package com.torbedor.iReader.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed font files by family name, in two groups: type 1 holds the English fonts, any
 * other type the Chinese ones. The group of each font is kept across starts.
 */
public class FontManager {

    public static final int TYPE_EN = 1;
    private static final String PREFS_NAME = "font_type";
    private static final FontManager INSTANCE = new FontManager();

    private final ArrayMap<String, String> cnFonts = new ArrayMap<String, String>();
    private final ArrayMap<String, String> enFonts = new ArrayMap<String, String>();

    public static FontManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ArrayMap<String, String> mapOf(int type) {
        return type == TYPE_EN ? enFonts : cnFonts;
    }

    /** Reads the family names of the files in the font directory. */
    public synchronized void scanFontDir() {
        cnFonts.clear();
        enFonts.clear();
        File[] files = new File(PATH.getFontDir()).listFiles();
        if (files == null) {
            return;
        }
        SharedPreferences prefs = prefs();
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            String name = findFontPath(f.getAbsolutePath());
            if (!TextUtils.isEmpty(name)) {
                mapOf(prefs.getInt(name, 0)).put(name, f.getAbsolutePath());
            }
        }
    }

    /** The family name of a font file: the registered one, else the one read from the file. */
    public synchronized String findFontPath(String filePath) {
        for (ArrayMap<String, String> map : new ArrayMap[]{cnFonts, enFonts}) {
            for (int i = 0; i < map.size(); i++) {
                if (map.valueAt(i).equals(filePath)) {
                    return map.keyAt(i);
                }
            }
        }
        try {
            return new FontNameReader().getFontNameFromPath(filePath);
        } catch (Throwable e) {
            LOG.e(e);
            return null;
        }
    }

    public synchronized boolean hasFont(String name) {
        return name != null && (cnFonts.containsKey(name) || enFonts.containsKey(name));
    }

    public synchronized void addFont(String name, String path, int type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            return;
        }
        cnFonts.remove(name);
        enFonts.remove(name);
        mapOf(type).put(name, path);
        prefs().edit().putInt(name, type == TYPE_EN ? TYPE_EN : 0).apply();
    }

    public void addFontToType(String name, String path, int type) {
        addFont(name, path, type);
    }

    /** A copy of the name to path map of one group. */
    public synchronized ArrayMap<String, String> getFontMap(int type) {
        return new ArrayMap<String, String>(mapOf(type));
    }

    public synchronized List<String> getFontNames() {
        List<String> names = new ArrayList<String>(cnFonts.keySet());
        names.addAll(enFonts.keySet());
        return names;
    }

    /** The typeface of a family, or the default typeface when it is not installed. */
    public Typeface getTypeface(String name) {
        String path;
        synchronized (this) {
            path = TextUtils.isEmpty(name) ? null : (cnFonts.containsKey(name) ? cnFonts.get(name) : enFonts.get(name));
        }
        Typeface typeface = FontCache.getInstance().getTypeface(path);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }
}
