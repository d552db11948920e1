/*
 * Reads and writes string values in the app-private preferences file named safeDoor.
 */
package net.rentatix.safeDoor.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings (login name, head picture paths).
 */
public class SharedPreferencesTools {
	private SharedPreferences sp;

	public SharedPreferencesTools(Context context) {
		sp = context.getSharedPreferences("safeDoor", Context.MODE_PRIVATE);
	}

	public void saveSharedPreferences(String key, String value) {
		// commit writes synchronously, so the value is stored by the time the call returns.
		sp.edit().putString(key, value).commit();
	}

	public String readSharedPreferencesString(String key) {
		// A missing key reads as an empty string.
		return sp.getString(key, "");
	}
}
