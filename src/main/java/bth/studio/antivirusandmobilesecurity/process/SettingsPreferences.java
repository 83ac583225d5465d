/*
 * Reads and writes the auto on/off string under key Autoonoff in the shared settings file,
 * defaulting to the unknown string resource.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;

import bth.studio.antivirusandmobilesecurity.R;

public class SettingsPreferences extends PreferenceHelper {
	public static String autoOnOffKey = "Autoonoff";

	public static String getAutoOnOff(Context ctx) {
		return getSetting(
				ctx,
				autoOnOffKey,
				ctx.getResources()
						.getString(R.string.unknown));
	}

	public static void setAutoOnOff(Context ctx, String on) {
		putSetting(ctx, autoOnOffKey, on);
	}
}
