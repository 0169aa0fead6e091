/*
 * Wraps one private SharedPreferences file behind a process-wide singleton. The first getInstance
 * call fixes the Context, and later calls, including the getInstance(null) calls elsewhere,
 * receive that same instance.
 */
package com.mimero.imaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Preferences {
	protected static Preferences instance = null;
	protected Context context;
	SharedPreferences prefs;

	/**
	 * The first call must pass a non-null Context; otherwise the constructor throws a
	 * NullPointerException and no instance is stored.
	 */
	public static synchronized Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context);
		}
		return instance;
	}

    protected Preferences(Context context) {
        if (this.context == null) {
			this.context = context;
			prefs = this.context.getSharedPreferences("com.mimero.smartuskit.preferences",
					Context.MODE_PRIVATE);
		}
	}

	public String getString(String fullKey, String defaultValue) {
		return prefs.getString(fullKey, defaultValue);
	}

	public int getInt(String fullKey, int defaultValue) {
		return prefs.getInt(fullKey, defaultValue);
	}

	public boolean getBoolean(String fullKey, boolean defaultValue) {
		return prefs.getBoolean(fullKey, defaultValue);
	}

	public void putString(String fullKey, String value) {
		Editor editor = prefs.edit();
		editor.putString(fullKey, value);
		// commit writes synchronously, and every setter here ignores its boolean success result.
		editor.commit();
	}

	public void putInt(String fullKey, int value) {
		Editor editor = prefs.edit();
		editor.putInt(fullKey, value);
		editor.commit();
	}

	public void putBoolean(String fullKey, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(fullKey, value);
		editor.commit();
	}

	public void putFloat(String fullKey, float value) {
		Editor editor = prefs.edit();
		editor.putFloat(fullKey, value);
		editor.commit();
	}
}
