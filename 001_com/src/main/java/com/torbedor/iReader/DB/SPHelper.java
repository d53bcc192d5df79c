/*
 * Wraps one SharedPreferences file behind an eagerly created singleton. The constructor loads the
 * preferences and a single Editor, and every getter and setter first ensures they are loaded.
 * Plain setters write and apply asynchronously, while the Sync variants commit and return whether
 * the write succeeded. Because every setter shares the one editor, pending puts from one call are
 * written together with the next apply or commit. Named accessors wrap fixed keys for the
 * heartbeat period, message-id history, socket token and an idea switch.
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
public class SPHelper
{
    // SharedPreferences文件名
    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences";
    /**
     * Built during class initialisation, so the application instance must already exist when the
     * class is first used.
     */
    private static final SPHelper instance = new SPHelper();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static SPHelper getInstance()
    {
        return instance;
    }

    /**
     * 获取该Application维护的编辑者和读取对象
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePreferences(Context application)
    {
        if (preferences == null)
        {
            // The preferences are loaded only once; later calls keep the first instance, whatever
            // context they pass.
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

    private SPHelper()
    {
        // Loads the preferences immediately, so init() and init(Context) only take effect if that
        // load left them null.
        ensurePreferences();
    }

    /**
     * 清空并异步提交
     */
    public void clear()
    {
        // This does not call ensurePreferences and relies on the constructor having set the
        // editor.
        editor.clear().apply();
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

    public long getHeartBeatPeriod()
    {
        // Returns 180 when no period has been stored.
        return getLong("key_nocket_heart_beat_period", 3 * 60);// 默认3*60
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

    public String getMessageIdHistoryData()
    {
        // Returns an empty string when no history has been saved.
        return getString("key_nocket_messid_history", "");
    }

    public String getSocketToken()
    {
        // Returns an empty string when no token has been saved.
        return getString("key_nocket_socket_token", "");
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

    /**
     * 启动看法的开关
     */
    public boolean isIdeaSwitchOn()
    {
        return getBoolean("key_idea_switch", false);
    }

    public void saveMessageIdHistoryData(String messageHistoryData)
    {
        setString("key_nocket_messid_history", messageHistoryData);
    }

    public void seFloat(String key, float value)

    {
        ensurePreferences();
        // Applied asynchronously, so a read right after this call sees the new value in memory
        // even before it is written to disk.
        editor.putFloat(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean seFloatSync(String key, float value)
    {
        ensurePreferences();
        editor.putFloat(key, value);
        // commit writes synchronously and returns false if the write fails.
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

    public void setHeartBeatPeriod(long period)
    {
        // Stored under the same key that getHeartBeatPeriod reads.
        setLong("key_nocket_heart_beat_period", period);
    }

    /**
     * 设置启动看法的开关
     */
    public void setIdeaSwitch(boolean isOn)
    {
        setBoolean("key_idea_switch", isOn);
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

    public void setSocketToken(String token)
    {
        // Stored under the same key that getSocketToken reads.
        setString("key_nocket_socket_token", token);
    }

    public void setString(String key, String value)
    {
        ensurePreferences();
        editor.putString(key, value);
        editor.apply();
    }

    @VersionCode(14090553)
    public boolean setStringSync(String key, String value)
    {
        ensurePreferences();
        editor.putString(key, value);
        return editor.commit();
    }

    public void init(Context context)
    {
        // Uses the given context only if the preferences are still null, which the constructor
        // normally prevents.
        ensurePreferences(context);
    }
}
