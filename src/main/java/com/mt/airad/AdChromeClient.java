/*
 * Chrome client that copies page-load progress, 0 to 100, onto the MultiAD activity's progress
 * bar, doing nothing while that bar is null.
 */
package com.mt.airad;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class AdChromeClient extends WebChromeClient {
  private final MultiAD activity;

  AdChromeClient(MultiAD activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    if (activity.progressBar != null) {
      activity.progressBar.setProgress(newProgress);
    }
  }
}
