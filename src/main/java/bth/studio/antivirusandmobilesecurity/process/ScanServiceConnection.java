/*
 * Callbacks for ScanProgressView's binding: on connect the binder is wrapped in a Messenger and
 * code 1 is sent with the reply messenger so the service can post progress back; on disconnect the
 * messenger is dropped.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class ScanServiceConnection implements ServiceConnection {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ScanProgressView.serviceMessenger = new Messenger(service);
		try {
			Message msg = Message.obtain(null, 1);
			msg.replyTo = ScanProgressView.replyMessenger;
			ScanProgressView.serviceMessenger.send(msg);
		} catch (RemoteException e) {

		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		ScanProgressView.serviceMessenger = null;
	}
}
