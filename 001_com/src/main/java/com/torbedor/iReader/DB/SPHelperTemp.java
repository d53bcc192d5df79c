/*
 * Wraps a second SharedPreferences file, separate from the main one because its name ends in
 * ".temp", behind a lazily created singleton. The constructor loads the preferences and one shared
 * Editor, and each accessor ensures they are loaded first. Setters apply asynchronously, and their
 * Sync variants commit and return the result. remove clears several keys in one apply and swallows
 * any error, as setString does for apply failures. getSharedPreferences exposes the loaded
 * instance for direct reads.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.reject.VersionCode;

/**
 * <code>Description:</code>SharedPreferences读写封装
 */
public class SPHelperTemp
{
    // SharedPreferences文件名
    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences.temp";
    /**
     * Created on the first getInstance call with a double null check under the class lock.
     */
    private static SPHelperTemp sInstance = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static SPHelperTemp getInstance()
    {
        if (sInstance == null)
        {
            synchronized (SPHelperTemp.class)
            {
                if (sInstance == null)
                {
                    sInstance = new SPHelperTemp();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取该Application维护的编辑者和读取对象
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePreferences(Context application)
    {
        if (preferences == null)
        {
            // Loaded only once; later calls keep the first instance.
            preferences = application.getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = preferences.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void ensurePreferences()
    {
        if (preferences == null)
        {
            preferences = IreaderApplication.getInstance().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            editor = preferences.edit();
        }
    }

    private SPHelperTemp()
    {
        // Loads eagerly, so a later init(Context) only matters if this left the preferences null.
        ensurePreferences();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        ensurePreferences();
        return preferences.getBoolean(key, defValue);
    }

    public float getFloat(String key, float defValue)
    {
        ensurePreferences();
        return preferences.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        ensurePreferences();
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        ensurePreferences();
        return preferences.getLong(key, defValue);
    }

    public SharedPreferences getSharedPreferences()
    {
        // Returns the field without calling ensurePreferences; it is set once the constructor has
        // run.
        return preferences;
    }

    public String getString(String key, String defValue)
    {
        ensurePreferences();
        return preferences.getString(key, defValue);
    }

    public void init()
    {
        ensurePreferences();
    }

    @VersionCode(14090453)
    public void remove(String... key)
    {
        try
        {
            // A null or empty key list makes no change.
            if (key == null || key.length == 0)
            {
                return;
            }
            ensurePreferences();
            for (int i = 0; i < key.length; i++)
            {
                // All keys are removed through the shared editor and written together by one
                // apply.
                editor.remove(key[i]);
            }
            // Any failure, including one from ensurePreferences, is swallowed, so callers get no
            // sign that the removal failed.
            editor.apply();
        }
        catch (Throwable e)
        {
        }
    }

    public void seFloat(String key, float value)
    {
        ensurePreferences();
        editor.putFloat(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean seFloatSync(String key, float value)
    {
        ensurePreferences();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public void setBoolean(String key, boolean value)
    {
        ensurePreferences();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean setBooleanSync(String key, boolean value)
    {
        ensurePreferences();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public void setInt(String key, int value)
    {
        ensurePreferences();
        editor.putInt(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean setIntSync(String key, int value)
    {
        ensurePreferences();
        editor.putInt(key, value);
        return editor.commit();
    }

    public void setLong(String key, long value)
    {
        ensurePreferences();
        editor.putLong(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean setLongSync(String key, long value)
    {
        ensurePreferences();
        editor.putLong(key, value);
        return editor.commit();
    }

    public void setString(String key, String value)
    {
        ensurePreferences();
        editor.putString(key, value);
        // An exception from apply is swallowed, but the put stays pending on the shared editor
        // until the next apply or commit.
        try
        {
            editor.apply();
        }
        catch (Exception e)
        {
        }
    }

    @VersionCode(14090553)
    public boolean setStringSync(String key, String value)
    {
        ensurePreferences();
        editor.putString(key, value);
        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    public void init(Context context)
    {
        // Uses the given context only if the preferences have not yet been loaded.
        ensurePreferences(context);
    }
}
