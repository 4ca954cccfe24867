/*
 * One banner view: an ImageView that shows the decoded bitmap and handles its own clicks. A click
 * opens the link in a new task, sends a click report in the background when a report URL is
 * present, and tells the attached ADView.
 */
package com.brarelix.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * 一条广告条：图片、点击链接和报告地址
 */
final class AdItem extends ImageView implements View.OnClickListener {

	private final String link;
	private final String reportUrl;
	/**
	 * Attached later through setAdView. While it is null, a click still opens the link and sends
	 * the report, but no listener is notified.
	 */
	private ADView adView;

	AdItem(Context context, Bitmap bitmap, String link, String reportUrl) {
		super(context);
		setImageBitmap(bitmap);
		this.link = link;
		this.reportUrl = reportUrl;
		setOnClickListener(this);
	}

	void setAdView(ADView adView) {
		this.adView = adView;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// NEW_TASK allows startActivity when the view's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		if (reportUrl != null && reportUrl.length() > 0) {
			AdReporter.report("click", reportUrl);
		}
		if (adView != null) {
			adView.notifyClick();
		}
	}
}
