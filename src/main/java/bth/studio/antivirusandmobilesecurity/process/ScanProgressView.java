/*
 * Drives the scan progress screen through static state shared by every instance. The constructor
 * captures the views and context, startScan hands the patterns to ScanVirutService and binds, and
 * ScanServiceConnection registers replyMessenger with the service. Progress then reaches
 * updateView through ScanMessageHandler, so the constructor must run before any message arrives.
 * saveState and restoreState keep the shown texts in FSPrefs.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import bth.studio.antivirusandmobilesecurity.MainActivity;
import bth.studio.antivirusandmobilesecurity.R;
import bth.studio.antivirusandmobilesecurity.ScanActivity;
import bth.studio.antivirusandmobilesecurity.service.ScanVirutService;

import java.util.List;

public class ScanProgressView {
	private static TextView fileView;
	private static TextView countView;
	private static TextView threatCountView;
	private static TextView lastThreatView;

	private static ImageView iconView;
	private static Context context;
	private static boolean bound;

	/**
	 * Set by ScanServiceConnection once connected and cleared when the service disconnects; while
	 * it is null no message can be sent.
	 */
	static Messenger serviceMessenger = null;

	/**
	 * Makes the looping placeholder animation start only once per screen; the constructor resets
	 * it.
	 */
	private static boolean placeholderShown = false;

	/**
	 * Sent as replyTo so the service's progress messages come back through ScanMessageHandler.
	 */
	static final Messenger replyMessenger = new Messenger(
			new ScanMessageHandler());
	private static ServiceConnection connection = new ScanServiceConnection();

	public ScanProgressView(ScanViews scanViews, Context context) {
		ScanProgressView.fileView = scanViews.getTitleView();
		ScanProgressView.countView = scanViews.getSubtitleView();
		ScanProgressView.threatCountView = scanViews.getSummaryView();
		ScanProgressView.lastThreatView = scanViews.getDetailView();
		ScanProgressView.iconView = scanViews.getIconView();
		placeholderShown = false;
		ScanProgressView.context = context;
	}

	public static void disconnect() {
		// Acts only after bind(); it sends code 2 with the reply messenger before unbinding.
		if (bound) {
			if (serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			context.unbindService(connection);
			bound = false;
		}
	}

	static void updateView(String file, String count, int threats,
			boolean completed, Bitmap icon, String lastThreat) {
		if (!completed) {
			fileView.setText(file);
			countView.setText(count);
			threatCountView.setText(threats + "");
			lastThreatView.setText(lastThreat);
			// A per-file icon pulses once, while the launcher icon shown without one pulses until
			// replaced.
			if (icon != null) {
				iconView.setImageBitmap(icon);
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.pulse1);
				iconView.startAnimation(anim);
			} else {
				if (!placeholderShown) {
					iconView.setImageResource(R.drawable.ic_launcher);
					Animation anim = AnimationUtils.loadAnimation(context,
							R.anim.pulse1);
					anim.setRepeatCount(Animation.INFINITE);
					iconView.startAnimation(anim);
					placeholderShown = true;
				}
			}
		} else {
			// The service is stopped and unbound only when the scan screen is visible; otherwise
			// it keeps running.
			if (ScanActivity.inForeground) {
				disconnect();
				context.stopService(new Intent(context, ScanVirutService.class));
			}
			Intent intent = new Intent(context, MainActivity.class);
			Intent completedIntent = new Intent("completedscan");
			// For example, 3 threats give STAT false, SCANRESULT true and CNT 3, while 0 threats
			// give STAT true and no CNT.
			if (threats > 0) {
				intent.putExtra("STAT", false);
				intent.putExtra("SCANRESULT", true);
				intent.putExtra("CNT", threats);
			} else {
				intent.putExtra("STAT", true);
				intent.putExtra("SCANRESULT", true);
			}
			if (ScanActivity.inForeground) {
				context.sendBroadcast(completedIntent);
				context.startActivity(intent);
			} else {
				// With the screen hidden nothing is launched; the outcome goes to VX instead, with
				// STAT true only for zero threats.
				SharedPreferences appSharedPrefs = context
						.getSharedPreferences("VX", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				prefsEditor.putBoolean("STAT", threats <= 0);
				prefsEditor.putInt("CNT", threats);
				prefsEditor.commit();
			}
		}
	}

	public void bind() {
		context.bindService(new Intent(context, ScanVirutService.class),
				connection, Context.BIND_AUTO_CREATE);
		// Marks the connection so disconnect will send code 2 and unbind.
		bound = true;
	}

	/**
	 * The lists reach the service through its static fields before it starts; crc patterns are set
	 * only when crc scanning is enabled, otherwise the old value stays.
	 */
	public void startScan(List content, List crc) {
		ScanVirutService.contentPatterns = content;
		if (ScanActivity.crcScanEnabled)
			ScanVirutService.crcPatterns = crc;

		context.startService(new Intent(context, ScanVirutService.class));
		bind();
	}

	/**
	 * Missing keys give empty text.
	 */
	public void restoreState() {
		SharedPreferences prefs = context.getSharedPreferences("FSPrefs",
				Context.MODE_PRIVATE);
		fileView.setText(prefs.getString("file", ""));
		countView.setText(prefs.getString("count", ""));
		threatCountView.setText(prefs.getString("in", ""));
		lastThreatView.setText(prefs.getString("threat_a", ""));
	}

	public void saveState() {
		SharedPreferences appSharedPrefs = context.getSharedPreferences(
				"FSPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

		prefsEditor.putString("file", fileView.getText().toString());
		prefsEditor.putString("count", countView.getText().toString());
		prefsEditor.putString("in", threatCountView.getText().toString());
		prefsEditor.putString("threat_a", lastThreatView.getText().toString());

		prefsEditor.commit();
	}
}
