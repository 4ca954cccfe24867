/*
 * Web view client that drives the MultiAD activity from page events: a page start shows the
 * progress bar, and a page finish hides it and then marks the activity loaded.
 */
package com.mt.airad;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient extends WebViewClient {
  private final MultiAD activity;

  AdWebViewClient(MultiAD activity) {
    this.activity = activity;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    MultiAD.showProgressBar(activity);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    MultiAD.hideProgressBar(activity);
    MultiAD.setLoaded(activity);
  }
}
