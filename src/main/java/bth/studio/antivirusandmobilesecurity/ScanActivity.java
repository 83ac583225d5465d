/*
 * Builds a ScanProgressView over the title, subtitle, summary, icon and detail views. On a first
 * creation it loads the signatures and starts a scan; on a re-creation it binds to the scan
 * already running. The static inForeground flag tracks resume and pause, and the view saves and
 * restores its state at those same points. A "completedscan" broadcast closes the screen, and
 * onDestroy unregisters the receiver and disconnects.
 */
package bth.studio.antivirusandmobilesecurity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import bth.studio.antivirusandmobilesecurity.process.ScanProgressView;
import bth.studio.antivirusandmobilesecurity.process.ScanViews;
import bth.studio.antivirusandmobilesecurity.process.SignatureLoader;
import bth.studio.antivirusandmobilesecurity.process.VirusScanner;

/**
 * The scan screen: starts a scan in ScanVirutService and shows its progress.
 */
public class ScanActivity extends Activity {
	/**
	 * True from onResume to onPause
	 */
	public static boolean inForeground;

	/**
	 * Nothing turns CRC scanning off
	 */
	public static boolean crcScanEnabled = true;

	/**
	 * Created in onCreate; onResume, onPause and onDestroy all rely on it being set by then.
	 */
	private ScanProgressView scanProgressView;

	// ScanProgressView sends "completedscan" when a scan ends in the foreground.
	private BroadcastReceiver completedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		scanProgressView = new ScanProgressView(new ScanViews(
				findViewById(R.id.title),
				findViewById(R.id.subtitle),
				findViewById(R.id.summary),
				findViewById(R.id.icon),
				findViewById(R.id.detail)), this);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent by this app itself.
		registerReceiver(completedReceiver, new IntentFilter("completedscan"),
				RECEIVER_NOT_EXPORTED);

		// A screen re-created while its scan runs joins that scan instead of starting another.
		if (savedInstanceState == null) {
			// The instance is not kept; FileScanner2Test shows that afterwards
			// VirusScanner.contentPatterns and crcPatterns hold the shipped patterns, which the
			// next line reads, so this must come first.
			new SignatureLoader(this);
			scanProgressView.startScan(VirusScanner.contentPatterns,
					VirusScanner.crcPatterns);
		} else {
			scanProgressView.bind();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inForeground = true;
		// inForeground is set before the view restores its state.
		scanProgressView.restoreState();
	}

	@Override
	protected void onPause() {
		inForeground = false;
		// inForeground is cleared before the view saves its state, and both happen before
		// super.onPause.
		scanProgressView.saveState();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(completedReceiver);
		// The call is static, so it acts on ScanProgressView's shared state and not on this
		// screen's view.
		ScanProgressView.disconnect();
		super.onDestroy();
	}
}
