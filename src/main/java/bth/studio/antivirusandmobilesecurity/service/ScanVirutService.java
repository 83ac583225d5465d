/*
 * Clients register by sending message 1 with a replyTo messenger and leave by sending message 2.
 * The first registration while no scan runs starts a worker thread. The worker publishes the
 * static pattern lists to VirusScanner and opens its database. It then scans each installed
 * package's source file and every file under external storage, counting items and threats. After
 * each item, and once more at the end with "finished", it sends a bundle to every registered
 * client. The handler runs on the main looper, so registrations are handled one at a time.
 */
package bth.studio.antivirusandmobilesecurity.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import bth.studio.antivirusandmobilesecurity.process.FileScanner2;
import bth.studio.antivirusandmobilesecurity.process.VirusScanner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans every installed app's APK and every file on external storage on a worker thread, and
 * sends message 4 to its clients after each item.
 */
public class ScanVirutService extends Service {
	/**
	 * Set by ScanProgressView.startScan
	 */
	public static List contentPatterns;
	public static List crcPatterns;

	/**
	 * The worker iterates this list in send while the main thread adds or removes clients.
	 * Copy-on-write iteration runs over a snapshot, so send can also drop a failing client during
	 * its own loop.
	 */
	private final List<Messenger> clients = new CopyOnWriteArrayList<Messenger>();
	/**
	 * The handler sets this on the main thread and the worker clears it; volatile makes the
	 * worker's write visible to the handler.
	 */
	private volatile boolean scanning;

	private int count;
	private int threats;
	private String lastThreat;

	private final Messenger messenger = new Messenger(new Handler(
			Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				clients.add(msg.replyTo);
				// The scan starts with its first client, so that no update is lost.
				if (!scanning) {
					scanning = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							scan();
						}
					}).start();
				}
				break;
			case 2:
				// Messenger equality compares the underlying binder, so a new Messenger around the
				// same binder removes the client.
				clients.remove(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void scan() {
		// The counters are reset before anything is sent, so a second scan counts from 1 again.
		count = 0;
		threats = 0;
		lastThreat = "";
		VirusScanner.contentPatterns = contentPatterns;
		VirusScanner.crcPatterns = crcPatterns;
		VirusScanner.openDatabase(this);

		PackageManager pm = getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			// Each icon is drawn into a Bitmap so it can travel in the bundle as a Parcelable.
			scanItem(app.sourceDir, pm.getApplicationLabel(app).toString(),
					toBitmap(pm.getApplicationIcon(app)));
		}
		scanFolder(Environment.getExternalStorageDirectory());

		// The final bundle holds only finished and in; it has no f, cnt, threat_a or icon keys.
		Bundle data = new Bundle();
		data.putBoolean("finished", true);
		data.putInt("in", threats);
		send(data);
		VirusScanner.reset();
		// This is cleared after the final send and reset. A client that registers before then is
		// added without starting a second worker.
		scanning = false;
	}

	private void scanFolder(File dir) {
		// listFiles returns null for an unreadable folder or a path that is not a folder, and such
		// a branch is skipped.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				scanFolder(file);
			else
				scanItem(file.getPath(), file.getPath(), null);
		}
	}

	private void scanItem(String path, String name, Bitmap icon) {
		count++;
		// Any result above 0 counts as a threat, and the name is kept as the most recent one.
		if (FileScanner2.scanFile(path) > 0) {
			threats++;
			lastThreat = name;
		}
		Bundle data = new Bundle();
		data.putString("f", name);
		// The count goes as a String but threats as an int, so receivers must read each with the
		// matching getter. A clean third item after one threat sends cnt "3" and in 1.
		data.putString("cnt", String.valueOf(count));
		data.putInt("in", threats);
		data.putString("threat_a", lastThreat);
		// Plain files have no icon, so null is sent for them.
		data.putParcelable("icon", icon);
		send(data);
	}

	private void send(Bundle data) {
		for (Messenger client : clients) {
			// Each client gets its own Message, because a Message cannot be sent twice; the bundle
			// itself is shared.
			Message msg = Message.obtain(null, 4);
			msg.setData(data);
			try {
				client.send(msg);
			} catch (RemoteException e) {
				clients.remove(client);
			}
		}
	}

	private static Bitmap toBitmap(Drawable drawable) {
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
		// so such drawables become 1 by 1 bitmaps.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
