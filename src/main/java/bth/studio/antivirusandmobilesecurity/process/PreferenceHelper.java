package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	// The file which stores the setting
	private static String prefsName = "settings";

	/**
	 * Store a string setting in the preferences 
	 * @param ctx 
	 * @param key Setting key
	 * @param value Setting value	 
	 */
	public static void putSetting(Context ctx, String key, String value) {
		SharedPreferences settings = ctx.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// commit() writes synchronously; its success result is ignored.
		editor.putString(key, value);
		editor.commit();
	}

	
	/**
	 * Retrieve a string setting from the preferences 
	 * @param ctx 
	 * @param key Setting key
	 * @param defaultValue Value to return if the key does not exist
	 * @return The setting value	 
	 */
	public static String getSetting(Context ctx, String key, String defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
}
