/*
 * Copies every regular file under the folder named by the scan.folder property into the emulated
 * external storage, keeping each file's path relative to that folder. The bind to ScanVirutService
 * is then wired to a created service's binder, before any activity can ask for it. It clicks
 * MainActivity's scan button, builds the ScanActivity that click started, and pumps the main
 * looper one task at a time, printing a line whenever the scanned count changes. The run ends once
 * the finishing scan screen has started its next activity, which is built to print the final
 * status.
 */
package bth.studio.antivirusandmobilesecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import bth.studio.antivirusandmobilesecurity.service.ScanVirutService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, and scans a folder of the user's files:
 * mvn -q test -Dtest=ScanLauncher -Dscan.folder=DIR
 * It does the host's part only: it copies the folder into the emulated external storage, brings
 * up the activities that the app starts, creates the service, hands its binder to the app's bind
 * and ends it when the app stops it, and runs the main looper. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanLauncher {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// System.getProperty returns null when -Dscan.folder is not given, and Paths.get then
		// throws, so the property is required.
		Path folder = Paths.get(System.getProperty("scan.folder"));
		Path storage = Environment.getExternalStorageDirectory().toPath();
		// Files.walk also yields the root and its directories; only regular files pass the filter,
		// and their folders are created when each file is copied below.
		List<Path> files = Files.walk(folder).filter(Files::isRegularFile)
				.collect(Collectors.toList());
		for (Path file : files) {
			// For example DIR/a/b.txt relativizes to a/b.txt and is copied to a/b.txt under the
			// storage root.
			Path copy = storage.resolve(folder.relativize(file).toString());
			Files.createDirectories(copy.getParent());
			// Without copy options this throws FileAlreadyExistsException, so the storage must not
			// already hold a file at the same relative path.
			Files.copy(file, copy);
		}

		// This has to happen before MainActivity and ScanActivity are built, because the scan
		// screen binds while it is being created and the bind is answered from this mapping.
		ServiceController<ScanVirutService> service = Robolectric
				.buildService(ScanVirutService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, ScanVirutService.class),
				new ComponentName(app, ScanVirutService.class),
				service.get().onBind(null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class)
				.setup().get();
		// The click only records the ScanActivity intent in MainActivity's shadow, and
		// getNextStartedActivity hands that intent to the builder.
		main.findViewById(R.id.scan).performClick();
		// Brought up without idling, so that every update is printed as it arrives
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
				shadowOf(main).getNextStartedActivity()).create().start()
				.postCreate(null).resume().get();

		// The icon counts as the placeholder when its constant state is the same object as that of
		// ic_launcher; any other drawable is reported as an app icon.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Drawable.ConstantState placeholder = scan
				.getDrawable(R.drawable.ic_launcher).getConstantState();
		ImageView icon = scan.findViewById(R.id.icon);
		String shown = "";
		Intent started = null;
		while (started == null) {
			// An idle looper can still get messages from the service's worker thread, so the loop
			// sleeps 10 ms and checks again instead of stopping.
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			// Only a change in the subtitle prints a line, so tasks that do not move the scanned
			// count print nothing; the other texts are read at that moment.
			String count = text(scan, R.id.subtitle);
			if (!count.equals(shown)) {
				shown = count;
				Drawable drawable = icon.getDrawable();
				System.out.println("item: " + text(scan, R.id.title)
						+ " | scanned: " + count + " | threats: "
						+ text(scan, R.id.summary) + " | last threat: "
						+ text(scan, R.id.detail) + " | "
						+ (drawable == null ? "no icon" : drawable
								.getConstantState() == placeholder ? "placeholder"
								: "app icon"));
			}
			// getNextStoppedService takes the recorded stop, and destroying the controller runs
			// the service's onDestroy as the system would.
			if (shadowOf(app).getNextStoppedService() != null)
				service.destroy();
			// The scan screen finishes when its completedscan receiver calls finish. The loop
			// keeps running until that screen has also started an activity.
			if (scan.isFinishing())
				started = shadowOf(scan).getNextStartedActivity();
		}
		// Building MainActivity with the started intent lets its onCreate read the result from the
		// intent's extras.
		main = Robolectric.buildActivity(MainActivity.class, started).setup()
				.get();
		System.out.println(text(main, R.id.status));
	}

	/**
	 * This throws ClassCastException if the view is not a TextView, and NullPointerException if
	 * the activity has no view with that id.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
