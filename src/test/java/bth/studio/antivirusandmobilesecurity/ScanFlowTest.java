/*
 * Runs a whole scan through the app's own screens and a real ScanVirutService instance. Before
 * each test, storage is seeded with the EICAR test file and a clean file. The tests wait for the
 * worker thread by idling the main looper in a polling loop. They check the foreground path, where
 * the scan screen finishes and hands its result to MainActivity by intent. They also check the
 * background path, where the result ends up in the VX preferences.
 */
package bth.studio.antivirusandmobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import bth.studio.antivirusandmobilesecurity.service.ScanVirutService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The scan as the app runs it: MainActivity, ScanActivity and ScanVirutService over emulated
 * storage holding the EICAR test file and a clean file.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
	private Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test, so each test gets a newly created service and freshly written files.
	 */
	@Before
	public void prepare() throws IOException {
		// Robolectric runs no service itself: the bind gets a created service's binder.
		ScanVirutService service = Robolectric
				.buildService(ScanVirutService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, ScanVirutService.class),
				new ComponentName(app, ScanVirutService.class),
				service.onBind(null));
		// The only file written with a threat is this one, which is why the tests expect a count
		// of 1.
		write("eicar.com", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*");
		write("notes.txt", "nothing to see");
	}

	/**
	 * The text is plain ASCII, so getBytes gives the same bytes in any common default charset.
	 */
	private static void write(String name, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(
				Environment.getExternalStorageDirectory(), name));
		out.write(text.getBytes());
		out.close();
	}

	/**
	 * Tries up to 1000 times, idling the looper and then sleeping 10 ms so the worker can post
	 * more messages. The final assert fails the test if the condition never became true.
	 */
	private static void idleUntil(BooleanSupplier done)
			throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String status(Activity main) {
		return ((TextView) main.findViewById(R.id.status)).getText()
				.toString();
	}

	@Test
	public void scanButtonOpensTheScanScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class)
				.setup().get();
		// Neither an intent result nor a stored result exists here, so the layout's default text
		// shows.
		assertEquals("Not scanned yet", status(main));
		main.findViewById(R.id.scan).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(main)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void foregroundScanEndsInMainActivityShowingTheThreats()
			throws InterruptedException {
		// setup runs the whole lifecycle with no saved state, so ScanActivity starts a new scan.
		final ScanActivity scan = Robolectric.buildActivity(ScanActivity.class)
				.setup().get();
		idleUntil(() -> scan.isFinishing());
		// The stop recorded by the shadow shows that the app stopped the service when the scan
		// ended.
		assertEquals(ScanVirutService.class.getName(), shadowOf(app)
				.getNextStoppedService().getComponent().getClassName());
		// MainActivity is built with the intent the finishing screen started, so it reads
		// SCANRESULT from the extras.
		Intent result = shadowOf(scan).getNextStartedActivity();
		assertEquals("1 threat found", status(Robolectric
				.buildActivity(MainActivity.class, result).setup().get()));
	}

	@Test
	public void backgroundScanLeavesItsResultForMainActivity()
			throws InterruptedException {
		// Left before the service has sent anything
		ActivityController<ScanActivity> scan = Robolectric
				.buildActivity(ScanActivity.class).create().start().resume()
				.pause();
		final SharedPreferences prefs = app.getSharedPreferences("VX", 0);
		idleUntil(() -> prefs.contains("STAT"));
		// STAT false means threats were found, and CNT holds their number, 1 for eicar.com.
		assertFalse(prefs.getBoolean("STAT", true));
		assertEquals(1, prefs.getInt("CNT", 0));
		// In the background the screen stays open, and the result reaches MainActivity only
		// through the preferences.
		assertFalse(scan.get().isFinishing());
		assertEquals("1 threat found", status(Robolectric
				.buildActivity(MainActivity.class).setup().get()));
	}

	@Test
	public void backgroundScanWithoutThreatsIsStoredAsClean()
			throws InterruptedException {
		// Deleting the file written in prepare leaves only notes.txt, so the stored result must be
		// clean and MainActivity shows "No threats found".
		new File(Environment.getExternalStorageDirectory(), "eicar.com")
				.delete();
		Robolectric.buildActivity(ScanActivity.class).create().start().resume()
				.pause();
		final SharedPreferences prefs = app.getSharedPreferences("VX", 0);
		idleUntil(() -> prefs.contains("STAT"));
		assertEquals("No threats found", status(Robolectric
				.buildActivity(MainActivity.class).setup().get()));
	}
}
