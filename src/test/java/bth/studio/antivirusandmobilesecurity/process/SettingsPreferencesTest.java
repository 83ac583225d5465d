/*
 * Checks that SettingsPreferences reads "Unknown" on a fresh application and afterwards returns
 * what setAutoOnOff stored.
 */
package bth.studio.antivirusandmobilesecurity.process;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
	@Test
	public void autoOnOffIsUnknownUntilSet() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new application, so no earlier value is stored here.
		assertEquals("Unknown", SettingsPreferences.getAutoOnOff(context));
		SettingsPreferences.setAutoOnOff(context, "on");
		assertEquals("on", SettingsPreferences.getAutoOnOff(context));
	}
}
