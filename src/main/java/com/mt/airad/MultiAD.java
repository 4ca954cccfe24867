/*
 * Full-screen portrait activity that shows one ad page in a WebView, laid over with a progress
 * bar, a close button and a logo, and slides the whole view up into place. It takes the ad ID and
 * URL from the launching intent. The web clients, download listener and close listener call back
 * into the static helpers here to show progress, reveal the close button and record loading. Ad
 * events go as numbered messages to the current AirAD's handler, and shown or canceled events go
 * to AdManager. The fields loaded and progressBar together record how far the ad got: the progress
 * bar is set to null once it is hidden or the ad is closed, and loaded marks that the outcome was
 * already settled.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class MultiAD extends Activity {
  String adId = null;
  AdManager adManager;

  WebView webView;
  /**
   * Set by setLoaded and by close; it stops hideProgressBar from reporting the ad as shown and,
   * together with a null progressBar, stops onDestroy from reporting a cancel.
   */
  boolean loaded = false;
  private RelativeLayout container;
  private ImageView logoView;
  private Animation showAnimation;
  private Animation hideAnimation;

  protected ImageButton closeAd;

  ProgressBar progressBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adManager = AdManager.getInstance();
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // ads webview
    webView = new WebView(this);
    Display display = getWindowManager().getDefaultDisplay();

    // progress bar
    RelativeLayout webLayout = new RelativeLayout(this);
    progressBar = new ProgressBar(this);
    // Tries one private field name and, if ReflectUtil reports failure, a second one, so that the
    // setIndeterminate(false) call below can take effect and the bar can show real progress.
    if (!ReflectUtil.setFieldValue(progressBar, "mIndeterminateOnly", false)) {
      ReflectUtil.setFieldValue(progressBar, "mOnlyIndeterminate", false);
    }
    progressBar.setIndeterminate(false);

    progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
    progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
    progressBar.setMinimumHeight(20);
    progressBar.setMax(100);
    progressBar.setVisibility(View.GONE);
    RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(
        2 * display.getWidth() / 3, 10);
    pbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    pbParams.setMargins(display.getWidth() / 6, 0, display.getWidth() / 6, display.getHeight() / 3);
    webLayout.addView(progressBar, pbParams);
    // The progress layout is a child of the WebView itself, so it is drawn over the page.
    webView.addView(webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    webView.setEnabled(false);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setWebViewClient(new AdWebViewClient(this));
    webView.setWebChromeClient(new AdChromeClient(this));
    webView.setDownloadListener(new InstallReporter(this));

    // ADs close button
    closeAd = new ImageButton(this);
    // A fully transparent background leaves only the close bitmap visible once showCloseButton
    // sets it.
    closeAd.setBackgroundColor(Color.argb(0, 0, 0, 0));
    closeAd.setOnClickListener(new CloseClickListener(this));
    // ads container
    container = new RelativeLayout(this);
    ViewGroup.LayoutParams conParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);
    container.setLayoutParams(conParams);
    container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    LayoutParams relParams = new LayoutParams(40, 40);
    relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    relParams.topMargin = 10;
    relParams.rightMargin = 10;
    // INVISIBLE instead of GONE keeps the button's 40x40 slot in the layout until it is revealed.
    closeAd.setVisibility(View.INVISIBLE);
    container.addView(closeAd, relParams);

    // show logo
    RelativeLayout logoLayout = new RelativeLayout(this);
    logoView = new ImageView(this);
    logoView.setImageBitmap(AdState.logoBitmap);
    LayoutParams imgParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    logoLayout.addView(logoView, imgParams);
    // The logo layer is added after the WebView, so it draws on top at the bottom-right.
    container.addView(logoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    container.setVisibility(View.GONE);
    Intent intent = getIntent();
    adId = intent.getStringExtra("adID");
    // Without an ad ID the activity stays open with the container still GONE and no page loaded.
    if (adId == null) {
      return;
    }
    String adURL = intent.getStringExtra("adURL");
    if (adURL == null) {
      finish();
      return;
    }
    // start to display ads
    sendAdMessage(9);

    webView.loadUrl(adURL);

    if (container.getVisibility() == View.GONE) {

      container.setVisibility(View.VISIBLE);
      // The view moves from one full height below its place up to its place over 400 ms.
      showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
          Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
          Animation.RELATIVE_TO_SELF, 0.0f);
      showAnimation.setDuration(400);
      showAnimation.setAnimationListener(new ShowAnimationListener(this));
      container.startAnimation(showAnimation);
    }
    webView.setFocusableInTouchMode(true);
    webView.requestFocus();
  }

  @Override
  protected void onDestroy() {
    // A cancel is reported only when the progress bar has been cleared and loaded was never set.
    if (progressBar == null && !loaded) {
      if (adManager != null) {
        adManager.onAdCanceled(adId);
      }
    }
    if (webView != null) {
      // Kill this Web View...
      webView.clearHistory();
      webView.clearCache(true);
      webView.destroy();
    }
    super.onDestroy();
    if (adManager != null) {
      // The manager is released after the activity has finished its own teardown.
      adManager.release();
    }
  }

  /**
   * 关闭按钮出发事件
   */
  final void close() {
    try {
      // Stopping the load first means no late page callback can reveal the progress bar again.
      webView.stopLoading();
      // Clearing the bar and setting loaded now means hideProgressBar will not report the ad as
      // shown after the user closed it.
      if (progressBar != null) {
        progressBar = null;
        loaded = true;
      }
      closeAd.setClickable(false);
      closeAd.setVisibility(View.GONE);
      // ad closed
      sendAdMessage(12);
      // Kill this Activity, back to main screen
      if (container.getVisibility() == View.VISIBLE) {
        container.setVisibility(View.GONE);
        // This mirrors the show animation, moving the view from its place down by its own height.
        // The listener takes over once the animation ends, and finish is called directly only when
        // nothing is visible to animate.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setDuration(400);
        hideAnimation.setAnimationListener(new HideAnimationListener(this));
        container.startAnimation(hideAnimation);
      }
      else {
        finish();
      }
    }
    catch (Exception ex) {
      // If any step fails, the same state is settled and the activity ends at once.
      if (progressBar != null) {
        progressBar = null;
        loaded = true;
      }
      finish();
    }
  }

  static void showCloseButton(MultiAD activity) {
    // The button is revealed once, and only when a close bitmap exists.
    if (activity.closeAd.getVisibility() != View.VISIBLE && AdState.closeButton != null) {
      activity.closeAd.setImageBitmap(AdState.closeButton);
      activity.closeAd.setVisibility(View.VISIBLE);
    }
  }

  static void sendAdMessage(int action) {
    // A new Message is built on each call because a message that has been sent cannot be sent
    // again.
    Message msg = new Message();
    msg.what = action;
    AirAD currentAd = AdState.getInstance().getCurrentAd();
    // With no current ad, the event is dropped.
    if (currentAd != null) {
      currentAd.handler.sendMessage(msg);
    }
  }

  static boolean setLoaded(MultiAD activity) {
    activity.loaded = true;
    return true;
  }

  static void showProgressBar(MultiAD activity) {
    if (activity.progressBar != null) {
      activity.progressBar.setVisibility(View.VISIBLE);
      Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setDuration(800);
      activity.progressBar.startAnimation(fadeIn);
    }
  }

  /**
   * Runs at most once per activity, because the bar is set to null here and the first check then
   * fails on later calls.
   */
  static void hideProgressBar(MultiAD activity) {
    if (activity.progressBar != null) {
      activity.progressBar.setVisibility(View.GONE);
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setDuration(800);
      activity.progressBar.startAnimation(fadeOut);
      activity.progressBar = null;
      // report the ad as shown once the page has finished loading
      if (!activity.loaded && activity.adManager != null) {
        activity.adManager.onAdShown(activity.adId);
        sendAdMessage(11);
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    switch (keyCode) {
    // Back goes through close so the hide animation and close message still happen.
    case KeyEvent.KEYCODE_BACK: {
      close();
      result = true;
    }
      break;
    case KeyEvent.KEYCODE_MENU: {
      // Menu is consumed and does nothing.
      result = true;
    }
      break;
    default: {
      super.onKeyDown(keyCode, event);
      // Other keys are passed to the superclass, but false is returned whatever it decides.
      result = false;
    }
    }
    return result;
  }
}
