/*
 * Returns the app's private SharedPreferences under one fixed file name, shared by every caller.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("com.mimero.wirelessusg3",
				Context.MODE_PRIVATE);
	}

}
