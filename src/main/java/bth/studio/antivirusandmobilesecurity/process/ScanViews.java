/*
 * Holds the five progress-screen views so ScanProgressView's constructor takes them in one
 * argument: title shows the current file, subtitle the count, summary the threat count, detail the
 * last threat.
 */
package bth.studio.antivirusandmobilesecurity.process;

import android.widget.ImageView;
import android.widget.TextView;

public class ScanViews {
	private TextView titleView;
	private TextView subtitleView;
	private TextView summaryView;
	private ImageView iconView;
	private TextView detailView;

	public ScanViews(TextView titleView, TextView subtitleView,
			TextView summaryView, ImageView iconView, TextView detailView) {
		this.titleView = titleView;
		this.subtitleView = subtitleView;
		this.summaryView = summaryView;
		this.iconView = iconView;
		this.setDetailView(detailView);
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * The only setter; the other views stay as given to the constructor.
	 */
	public void setDetailView(TextView detailView) {
		this.detailView = detailView;
	}

	public TextView getSubtitleView() {
		return subtitleView;
	}

	public TextView getSummaryView() {
		return summaryView;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public TextView getDetailView() {
		return detailView;
	}
}
