/*
 * Checks that texts set through ScanProgressView.updateView come back after ScanActivity is
 * re-created. The bind is answered by a messenger whose handler ignores every message, so no
 * service update can overwrite the texts. Re-creation goes through pause and a saved state, so the
 * new screen binds rather than starting a scan.
 */
package bth.studio.antivirusandmobilesecurity.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.TextView;

import bth.studio.antivirusandmobilesecurity.R;
import bth.studio.antivirusandmobilesecurity.ScanActivity;
import bth.studio.antivirusandmobilesecurity.service.ScanVirutService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanProgressViewTest {
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void scanScreenTextsComeBackWhenItIsShownAgain() {
		Application app = RuntimeEnvironment.getApplication();
		// No scan runs: the bind gets a messenger that ignores the screen's messages.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, ScanVirutService.class),
				new ComponentName(app, ScanVirutService.class),
				new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		ActivityController<ScanActivity> scan = Robolectric.buildActivity(
				ScanActivity.class).setup();
		// The assertions below show where each value lands: the name in title, the count in
		// subtitle, threats in summary as "1", and the last threat in detail.
		ScanProgressView.updateView("app.apk", "3", 1, false, null, "bad.apk");
		// recreate pauses this screen, which saves its state, and then creates and resumes a new
		// one, which restores that state.
		scan.recreate();
		assertEquals("app.apk", text(scan.get(), R.id.title));
		assertEquals("3", text(scan.get(), R.id.subtitle));
		assertEquals("1", text(scan.get(), R.id.summary));
		assertEquals("bad.apk", text(scan.get(), R.id.detail));
	}
}
