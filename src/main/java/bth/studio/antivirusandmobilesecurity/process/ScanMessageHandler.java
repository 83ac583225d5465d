/*
 * Forwards each code 4 message's bundle to ScanProgressView.updateView on the thread that created
 * the handler; other codes get the default Handler behavior.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class ScanMessageHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 4:
			// The icon may be missing; updateView then shows the pulsing placeholder.
			Bitmap icon = msg.getData().getParcelable("icon");
			ScanProgressView.updateView(msg.getData().getString("f"), msg
					.getData().getString("cnt"), msg.getData().getInt("in"),
					msg.getData().getBoolean("finished"), icon, msg.getData()
							.getString("threat_a"));
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
