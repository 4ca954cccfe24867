package com.mt.airad;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * A download link in the ad page: the system downloads it, and the install is reported.
 */
final class InstallReporter implements DownloadListener {
  private final MultiAD activity;

  InstallReporter(MultiAD activity) {
    this.activity = activity;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
      long contentLength) {
    // The URL goes to whatever handles ACTION_VIEW; the other download details are unused.
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    // Reported as soon as the download is handed off, without waiting for an install.
    AdManager.report("install?id=" + activity.adId);
  }
}
