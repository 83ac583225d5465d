/*
 * Shows the outcome of the last scan in the status text and opens ScanActivity from the scan
 * button. A result carried in the starting intent wins over one stored in the VX preferences. When
 * neither holds a result, the layout's own status text stays.
 */
package bth.studio.antivirusandmobilesecurity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher: shows the result of the last scan and starts a new one.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A scan that ended in the foreground hands its result in the intent; one that ended in
		// the background leaves it in the "VX" preferences.
		Intent intent = getIntent();
		SharedPreferences prefs = getSharedPreferences("VX", MODE_PRIVATE);
		// Only the presence of SCANRESULT is checked. If STAT or CNT is absent they default to
		// false and 0, which shows as threats found with a count of 0.
		if (intent.hasExtra("SCANRESULT")) {
			showResult(intent.getBooleanExtra("STAT", false),
					intent.getIntExtra("CNT", 0));
		} else if (prefs.contains("STAT")) {
			showResult(prefs.getBoolean("STAT", false), prefs.getInt("CNT", 0));
		}

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ScanActivity.class));
			}
		});
	}

	/**
	 * When clean is false, count both picks the plural form and fills it in, so 1 gives "1 threat
	 * found", as ScanFlowTest expects.
	 */
	private void showResult(boolean clean, int count) {
		TextView status = findViewById(R.id.status);
		if (clean) {
			status.setText(R.string.no_threats);
		} else {
			status.setText(getResources().getQuantityString(
					R.plurals.threats_found, count, count));
		}
	}
}
