/*
 * Wraps the private preferences file "nocket" in a lazily built singleton with two access paths.
 * The plain get and put methods go straight to SharedPreferences, through one shared Editor, and
 * notify nobody. The cached methods go through CachedStore, which fills a synchronized map on
 * first read and, after each successful commit, updates that map and calls every registered
 * listener with the old and new values. Plain puts leave the map untouched, so a key already read
 * through the cache keeps returning its cached value.
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.NocketContext;

public class PrefStore {

    private static final String PREFS_NAME = "nocket";

	/**
	 * Read when the singleton is first built, so NocketContext must already hold a context by
	 * then.
	 */
	private Context context = NocketContext.getInstance().getContext();

    private SharedPreferences prefs;

	/**
	 * Shared by the plain put methods and clear2; CachedStore writes open a fresh Editor each
	 * time.
	 */
	private Editor editor;

	private CachedStore cache = new CachedStore();

	@SuppressLint("StaticFieldLeak")
	private static PrefStore instance;

	private List<PrefListener> listeners = new ArrayList<PrefListener>();

	/**
	 * Holds boxed values that the read methods cast back to the requested type, so a key written
	 * as an Integer and read with readLong throws ClassCastException.
	 */
	private Map<String, Object> cacheMap = Collections.synchronizedMap(new HashMap<String, Object>());

	private PrefStore() {	}

	/**
	 * Synchronized so that concurrent first callers all get the same instance.
	 */
	public static synchronized PrefStore getInstance() {
		if (instance == null) {
			instance = new PrefStore();
		}
		return instance;
	}

	private SharedPreferences getSharedPreferences() {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public static void notifyListeners(PrefStore p, String k, Object oldValue, Object newValue) {
		p.dispatch(k, oldValue, newValue);
	}

	/**
	 * Listeners run synchronously on the writing thread while the list lock is held.
	 */
	private void dispatch(String key, Object oldValue, Object newValue) {
		synchronized (listeners) {
			for (PrefListener listener : listeners) {
				listener.onChanged(key, oldValue, newValue);
			}
		}
	}

	private  Editor getEditor() {
		if (editor == null) {
			editor = getSharedPreferences().edit();
		}
		return editor;
	}

	public void addListener(PrefListener listener) {
		synchronized (listeners) {
			// Null listeners and listeners already registered are ignored.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(PrefListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void removeListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public interface PrefListener {
		public void onChanged(String key, Object oldValue, Object newValue);
	}

	public static SharedPreferences prefsOf(PrefStore ps) { return ps.getSharedPreferences(); }

	public static Map valuesOf(PrefStore ps) {
		return ps.cacheMap;
	}

	public class CachedStore {

		/**
		 * The first read caches its result even when that result is only the default, so a later
		 * call with a different default still returns the first value.
		 */
		public long readLong(String key, long defValue) {
			if (valuesOf(PrefStore.this).containsKey(key)) {
				return (long) valuesOf(PrefStore.this).get(key);
			}
			long value = prefsOf(PrefStore.this).getLong(key, defValue);
			valuesOf(PrefStore.this).put(key, value);
			return value;
		}
		public String readString(String key, String defValue) {
			if (valuesOf(PrefStore.this).containsKey(key)) {
				return (String) valuesOf(PrefStore.this).get(key);
			}
			String value = prefsOf(PrefStore.this).getString(key, defValue);
			valuesOf(PrefStore.this).put(key, value);
			return value;
		}

		public boolean writeFloat(String key, float value, float oldValue) {
			Editor editor = prefsOf(PrefStore.this).edit();
			editor.putFloat(key, value);
			// commit writes synchronously. The map and the listeners are touched only when it
			// succeeds, so a failed commit changes neither.
			boolean result = editor.commit();
			if (result) {
				valuesOf(PrefStore.this).put(key, value);
				notifyListeners(PrefStore.this, key, oldValue, value);
			}
			return result;
		}

		public boolean writeBoolean(String key, boolean value, boolean oldValue) {
			Editor editor = prefsOf(PrefStore.this).edit();
			editor.putBoolean(key, value);
			boolean result = editor.commit();
			if (result) {
				valuesOf(PrefStore.this).put(key, value);
				notifyListeners(PrefStore.this, key, Boolean.valueOf(oldValue), value);
			}
			return result;
		}

		public boolean writeInt(String key, int value, int oldValue) {
			Editor editor = prefsOf(PrefStore.this).edit();
			editor.putInt(key, value);
			boolean result = editor.commit();
			if (result) {
				valuesOf(PrefStore.this).put(key, value);
				notifyListeners(PrefStore.this, key, oldValue, value);
			}
			return result;
		}

		public boolean writeLong(String key, long value, long oldValue) {
			Editor editor = prefsOf(PrefStore.this).edit();
			editor.putLong(key, value);
			boolean result = editor.commit();
			if (result) {
				valuesOf(PrefStore.this).put(key, value);
				notifyListeners(PrefStore.this, key, oldValue, value);
			}
			return result;
		}

		public boolean writeString(String key, String value, String oldValue) {
			return writeStringNotify(key, value, oldValue, true);
		}

		/**
		 * With notify false the value is stored and cached, but no listener is called.
		 */
		public boolean writeStringNotify(String key, String value, String oldValue, boolean notify) {
			Editor editor = prefsOf(PrefStore.this).edit();
			editor.putString(key, value);
			boolean result = editor.commit();
			if (result) {
				valuesOf(PrefStore.this).put(key, value);
				if (notify) {
					notifyListeners(PrefStore.this, key, oldValue, value);
				}
			}
			return result;
		}

		public float readFloat(String key, float defValue) {
			if (valuesOf(PrefStore.this).containsKey(key)) {
				return (float) valuesOf(PrefStore.this).get(key);
			}
			float value = prefsOf(PrefStore.this).getFloat(key, defValue);
			valuesOf(PrefStore.this).put(key, value);
			return value;
		}

		public boolean readBoolean(String key, boolean defValue) {
			if (valuesOf(PrefStore.this).containsKey(key)) {
				return (boolean) valuesOf(PrefStore.this).get(key);
			}
			boolean value = prefsOf(PrefStore.this).getBoolean(key, defValue);
			valuesOf(PrefStore.this).put(key, value);
			return value;
		}

		public int readInt(String key, int defValue) {
			if (valuesOf(PrefStore.this).containsKey(key)) {
				return (int) valuesOf(PrefStore.this).get(key);
			}
			int value = prefsOf(PrefStore.this).getInt(key, defValue);
			valuesOf(PrefStore.this).put(key, value);
			return value;
		}
	}

	/**
	 * Empties both the map and the file without notifying listeners.
	 */
	public boolean clear2() {
		cacheMap.clear();
		Editor editor = getEditor();
    	editor.clear();
    	return editor.commit();
    }

    /**
     * The third argument is only the fallback for the old value: on a fresh store,
     * putCachedLong(KEY_HEART_BEAT_PERIOD, 240, 180) reports 180 as old and 240 as new. The lookup
     * also caches the old value before the write replaces it.
     */
    public boolean putCachedBoolean(String key, boolean value, boolean oldValue) {
    	return this.cache.writeBoolean(key, value, this.getCachedBoolean(key, oldValue));
    }

    /**
     * Reads the file directly, neither using nor filling the cache.
     */
    public boolean getBoolean3(String key, boolean defValue) {
    	return this.getSharedPreferences().getBoolean(key, defValue);
    }

    public boolean getCachedBoolean(String key, boolean defValue) {
    	return this.cache.readBoolean(key, defValue);
	}

    public int getCachedInt(String key, int defValue) {
    	return this.cache.readInt(key, defValue);
	}

    public long getCachedLong(String key, long defValue) {
    	return this.cache.readLong(key, defValue);
    }

    public String getCachedString(String key, String defValue) {
    	return this.cache.readString(key, defValue);
    }

    public int getInt2(String key, int defValue) {
    	return getSharedPreferences().getInt(key, defValue);
    }

    public long getLong2(String key, long defValue) {
    	return this.getSharedPreferences().getLong(key, defValue);
    }

    public String getString3(String key, String defValue) {
    	return getSharedPreferences().getString(key, defValue);
	}

    /**
     * Commits through the shared Editor without touching the cache or notifying listeners.
     */
    public boolean putBoolean(String key, boolean boolean1) {
    	Editor editor = getEditor();
    	editor.putBoolean(key, boolean1);
    	return editor.commit();
    }

    public boolean putCachedInt(String key, int value, int oldValue) {
    	return this.cache.writeInt(key, value, this.getCachedInt(key, oldValue));
    }

    public boolean putCachedLong(String key, long value, long oldValue) {
    	return this.cache.writeLong(key, value, this.getCachedLong(key, oldValue));
    }

    public boolean putCachedString(String key, String string, String oldValue) {
    	return this.cache.writeString(key, string, this.getCachedString(key, oldValue));
    }

    public boolean putInt(String key, int int1) {
    	Editor editor = getEditor();
    	editor.putInt(key, int1);
    	return editor.commit();
    }

    public boolean putLong(String key, long long1) {
    	Editor editor = getEditor();
    	editor.putLong(key, long1);
    	return editor.commit();
	}

    public boolean putString(String key, String string) {
    	Editor editor = getEditor();
    	editor.putString(key, string);
    	return editor.commit();
	}

	public static final String KEY_SOCKET_TOKEN = "key_nocket_socket_token";
	public static final String KEY_HEART_BEAT_PERIOD = "key_nocket_heart_beat_period";
	public static final String KEY_MESSID_HISTORY = "key_nocket_messid_history";
}
